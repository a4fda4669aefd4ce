package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.idle;
import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opens the main screen against the server stand-in, and works its grids as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected FragmentActivity main;

    @Before
    public void openMain() {
        AppInitializer.categoryIds = null;
        new com.evdetor.quickyoutubesearch.search.ChannelSearchTask(null).loadCategories("US");
        waitFor(() -> AppInitializer.categoryIds != null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(this::loaded);
    }

    protected boolean loaded() {
        return main.findViewById(R.id.progressIcon).getVisibility() != View.VISIBLE;
    }

    protected void show(int button) {
        main.findViewById(button).performClick();
        idle();
        waitFor(this::loaded);
    }

    protected GridView grid(int id) {
        View screen = AppStart.shownScreen(main).getView();
        return screen.findViewById(id);
    }

    protected static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((SearchResult) grid.getItemAtPosition(i)).title);
        }
        return titles;
    }

    protected static void tap(GridView grid, int position) {
        grid.performItemClick(null, position, position);
        idle();
    }

    /**
     * Scrolls to the end, then lets the page that this may load arrive whole before the grid is
     * laid out again, as on a device, where a task's rows are posted together.
     */
    protected static void scrollToEnd(GridView grid) {
        grid.setSelection(grid.getCount() - 1);
        for (int frame = 0; frame < 10 && !tasksRunning(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        long end = System.currentTimeMillis() + 20000;
        while (tasksRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static boolean tasksRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().contains(".search.")));
    }

    /** A long press on a grid item: the titles of the context menu that opens. */
    protected static List<String> longPress(GridView grid, int position) {
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, position) || grid.showContextMenuForChild(item));
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(menu.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Picks a title from the context menu that longPress opened. */
    protected static void choose(String title) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(title)) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }
}
