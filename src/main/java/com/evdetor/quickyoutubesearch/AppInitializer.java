package com.evdetor.quickyoutubesearch;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.evdetor.quickyoutubesearch.crash.ExceptionDisplayActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The application class. It holds the state that the screens share, starts the image loader and
 * sends an uncaught error to ExceptionDisplayActivity.
 */
public class AppInitializer extends Application {

    /** Taps and long presses in the grids. */
    public static int clickCount = 0;
    /** The guide categories that ChannelSearchTask.loadCategories fills, index for index. */
    public static String[] categoryIds;
    public static String[] categoryNames;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Intent intent = new Intent(AppInitializer.this, ExceptionDisplayActivity.class);
                intent.putExtra("error", Log.getStackTraceString(error));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The crash screen opens in a new process; this one ends.
                Process.killProcess(Process.myPid());
            }
        });
    }

    /** The tasks send this prefix + ".videoapp.example" as the referrer. */
    public static String getReferrerPrefix() {
        return "https://www";
    }

    /** The API's publishedAt, such as "2024-05-01T10:00:00Z", as "May 1, 2024". */
    public static String formatDate(String publishedAt) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(parser.parse(publishedAt));
        } catch (ParseException e) {
            return publishedAt;
        }
    }

    /** An ISO 8601 duration: "PT1H2M3S" gives "1:02:03" and "PT4M5S" gives "4:05". */
    public static String formatDuration(String isoDuration) {
        try {
            Duration duration = Duration.parse(isoDuration);
            long hours = duration.toHours();
            int minutes = duration.toMinutesPart();
            int seconds = duration.toSecondsPart();
            return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                    : String.format(Locale.US, "%d:%02d", minutes, seconds);
        } catch (DateTimeParseException e) {
            return "";
        }
    }
}
