/*
 * Checks the app's behaviour under Robolectric, using AppStart's waitFor and nextStarted to let
 * background work finish. The cases are the splash filling AppInitializer's static category arrays
 * and moving on, the splash and the channel screen coping when no categories arrive, the default
 * error handler opening the crash screen, the date and duration formats, and the pressed shades of
 * three buttons.
 */
package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.nextStarted;
import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdetor.quickyoutubesearch.crash.ExceptionDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The splash, the crash screen, and the formats that the grids show. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theSplashLoadsTheRegionsCategoriesThenOpensTheMainScreen() {
        // The arrays are static and outlive a single test, so they are reset to make the splash
        // really wait for this load.
        AppInitializer.categoryIds = null;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> nextStarted(splash) != null);
        // The two arrays pair index for index, so "Music" goes with "10".
        assertArrayEquals(new String[]{"Howto & Style", "Music", "Sports"}, AppInitializer.categoryNames);
        assertArrayEquals(new String[]{"26", "10", "17"}, AppInitializer.categoryIds);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void whenTheCategoriesCantBeHadTheSplashStillGoesOnAndTheChannelScreenHidesItsSpinner() {
        AppInitializer.categoryIds = null;
        Locale region = Locale.getDefault();
        // A locale with only a language has an empty country, so the splash asks for categories
        // without a region.
        Locale.setDefault(new Locale("en"));
        try {
            // The stand-in refuses guideCategories without a region, as the API does.
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> nextStarted(splash) != null);
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when the wait
            // fails.
            Locale.setDefault(region);
        }
        // Null shows that the splash went on after its 8000 ms limit rather than after categories
        // arrived.
        assertNull(AppInitializer.categoryIds);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.progressIcon).getVisibility() == View.GONE);
        // The test expects INVISIBLE rather than GONE for the channel screen's spinner.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void anUncaughtErrorOpensTheCrashScreenWhoseCloseFinishesIt() throws InterruptedException {
        // The throw on a new thread reaches the default handler set in AppInitializer.onCreate,
        // which ran when Robolectric created the application.
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        failing.start();
        failing.join();
        // The handler starts the activity from the application context, so the intent is read from
        // the application's shadow rather than from an activity's.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(crash);
        assertEquals(ExceptionDisplayActivity.class.getName(), crash.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ExceptionDisplayActivity.class, crash).setup().get();
        // The stack trace string passed as the "error" extra includes the exception's message.
        assertTrue(((TextView) screen.findViewById(R.id.label_issue)).getText().toString().contains("broken on purpose"));
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void durationsAndDatesAreShownAsAPersonReadsThem() {
        assertEquals("1:02:03", AppInitializer.formatDuration("PT1H2M3S"));
        assertEquals("4:05", AppInitializer.formatDuration("PT4M5S"));
        // Under an hour the hours are dropped and the minutes are not padded, so 45 seconds gives
        // 0:45.
        assertEquals("0:45", AppInitializer.formatDuration("PT45S"));
        // toHours counts whole days as well, so one day and one hour gives 25 hours.
        assertEquals("25:00:00", AppInitializer.formatDuration("P1DT1H"));
        // A duration that cannot be parsed gives an empty string.
        assertEquals("", AppInitializer.formatDuration("unknown"));
        // The parser stops after the seconds, so the trailing "Z" here and the ".000Z" below are
        // ignored.
        assertEquals("May 1, 2024", AppInitializer.formatDate("2024-05-01T10:00:00Z"));
        assertEquals("Dec 31, 2023", AppInitializer.formatDate("2023-12-31T23:59:59.000Z"));
        // Text that cannot be parsed comes back unchanged.
        assertEquals("yesterday", AppInitializer.formatDate("yesterday"));
    }

    @Test
    public void theButtonsAndTheChannelBackShowADarkerShadeWhilePressed() {
        // The layouts are inflated with the app theme so that the theme attributes in them
        // resolve.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        View gdpr = inflater.inflate(R.layout.activity_gdpr, null);
        View channels = inflater.inflate(R.layout.fragment_search_list, null);
        for (View button : new View[]{gdpr.findViewById(R.id.consent_yes), gdpr.findViewById(R.id.consent_no),
                channels.findViewById(R.id.channel_back)}) {
            // getCurrent returns the drawable for the current state, so this reads the resting
            // colour and, after setPressed, the pressed one; both must be ColorDrawables or the
            // cast fails.
            int rest = ((ColorDrawable) button.getBackground().getCurrent()).getColor();
            button.setPressed(true);
            int pressed = ((ColorDrawable) button.getBackground().getCurrent()).getColor();
            // A lower luminance means the pressed colour is the darker one.
            assertTrue(Color.luminance(pressed) < Color.luminance(rest));
        }
    }
}
