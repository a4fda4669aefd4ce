/*
 * Drives one full run of the app under Robolectric. Each activity is built from the intent its
 * predecessor started, peeked from Robolectric's shadow. Between steps, waitFor advances the main
 * looper's clock while background threads answer. The consent steps run only when the consent
 * activity shows its flipper without having started another activity. For every toolbar button,
 * the run clicks, waits for the progress icon to leave and prints the text of the visible
 * fragment's view tree.
 */
package com.evdetor.quickyoutubesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start: the launcher under Robolectric, against the server stand-in (stubs/serve.sh).
 * It does only the host's part: it builds each activity that the app starts, follows the app as
 * a person would (accept on the consent screen, then each of the four screens, a query of
 * "-Dquery=..." on the search screen) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity gdpr = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        // Either the flipper appears or the consent activity has already started the next one.
        waitFor(() -> gdpr.findViewById(R.id.flipper) != null || nextStarted(gdpr) != null);
        if (nextStarted(gdpr) == null) {
            print("Consent", gdpr.findViewById(R.id.flipper));
            gdpr.findViewById(R.id.consent_yes).performClick();
            idle();
            print("Consent answered", gdpr.findViewById(R.id.flipper));
            gdpr.findViewById(R.id.continueLayout).performClick();
        }
        // The splash is built from the intent the consent activity started, so any extras it
        // carries reach the splash.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, nextStarted(gdpr)).setup().get();
        print("Splash", splash.getWindow().getDecorView());
        // The splash waits at most 8000 ms of looper time for the categories, which is 80 of
        // waitFor's 100 ms steps.
        waitFor(() -> nextStarted(splash) != null);

        FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
        // The category screen is clicked first even though MainActivity already shows it, so its
        // output is printed before the others load.
        for (int button : new int[]{R.id.toolbarCategoryBtn, R.id.toolbarSearchBtn, R.id.toolbarTopChartsBtn, R.id.toolbarFavoritesBtn}) {
            main.findViewById(button).performClick();
            idle();
            if (button == R.id.toolbarSearchBtn) {
                ((EditText) main.findViewById(R.id.searchBox)).setText(System.getProperty("query", "cooking"));
                main.findViewById(R.id.search_button).performClick();
            }
            // A screen is done once hideProgress has run; a screen that shows no progress passes
            // at once.
            waitFor(() -> main.findViewById(R.id.progressIcon).getVisibility() != View.VISIBLE);
            print(((TextView) main.findViewById(button)).getText().toString(), shownScreen(main).getView());
        }
    }

    public static Fragment shownScreen(FragmentActivity main) {
        for (Fragment screen : main.getSupportFragmentManager().getFragments()) {
            // MainActivity hides every screen but one, so the first one not hidden is the current
            // screen; the result is null before any screen is added.
            if (!screen.isHidden()) {
                return screen;
            }
        }
        return null;
    }

    public static Intent nextStarted(Activity activity) {
        // peekNextStartedActivity leaves the intent in place, so later calls return the same one.
        return shadowOf(activity).peekNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, moving its clock on, while the app's threads work, until done. */
    public static void waitFor(BooleanSupplier done) {
        // The limit is 20 seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The screen did not get there in time");
            }
            // Moving the looper on by 100 ms runs delayed posts such as the splash's 200 ms
            // retries, and the 20 ms sleep gives worker threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last step posted before the caller reads the views.
        idle();
    }

    private static void print(String screen, View view) {
        StringBuilder out = new StringBuilder("\n== " + screen + " ==\n");
        describe(view, out);
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        // Gone and invisible views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print too; an empty TextView, or a view that is
        // neither a TextView nor a group, prints nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
            if (view instanceof GridView) {
                out.append("  (").append(((GridView) view).getCount()).append(" in the grid)\n");
            }
        }
    }
}
