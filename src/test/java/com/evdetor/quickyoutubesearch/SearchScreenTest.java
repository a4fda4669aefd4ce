package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.shownScreen;
import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.evdetor.quickyoutubesearch.fragments.FavoritesFragment;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment2;
import com.evdetor.quickyoutubesearch.fragments.TrendingFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The main screen, search by query and popular videos. */
public class SearchScreenTest extends ScreenTest {

    private GridView search(String query, int order, int timeFrame) {
        ((EditText) main.findViewById(R.id.searchBox)).setText(query);
        ((Spinner) main.findViewById(R.id.sort_by_popular_spinner)).setSelection(order, false);
        ((Spinner) main.findViewById(R.id.sort_by_time_spinner)).setSelection(timeFrame, false);
        main.findViewById(R.id.search_button).performClick();
        waitFor(this::loaded);
        return grid(R.id.video_grid);
    }

    @Test
    public void theMainScreenShowsOneScreenAtATimeWithProgressWhileItLoads() {
        int[] buttons = {R.id.toolbarSearchBtn, R.id.toolbarTopChartsBtn, R.id.toolbarFavoritesBtn, R.id.toolbarCategoryBtn};
        List<Class<?>> screens = Arrays.asList(SearchFragment2.class, TrendingFragment.class, FavoritesFragment.class, SearchFragment.class);
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // The channel screen shows from the start, and only a screen that loads shows progress.
            assertEquals(i < 3, main.findViewById(R.id.progressIcon).getVisibility() == View.VISIBLE);
            waitFor(this::loaded);
            assertEquals(screens.get(i), shownScreen(main).getClass());
            assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        }
    }

    @Test
    public void aQueryFindsVideosByOrderAndTimeFrameAndDropsAMalformedOne() {
        show(R.id.toolbarSearchBtn);
        // "Lesson from a closed channel" is the newest match, and it has no channel title.
        assertEquals(Arrays.asList("Cooking lesson 1"), titles(search("lesson", 1, 1)));
        assertEquals(Arrays.asList("Cooking lesson 1", "Cooking lesson 2", "Cooking lesson 3", "Cooking lesson 4",
                "Cooking lesson 5", "Cooking lesson 6", "Cooking lesson 7", "Sonata lesson", "Cooking lesson 8"),
                titles(search("lesson", 1, 2)));
        assertEquals(Arrays.asList("Nocturne in the evening"), titles(search("nocturne evening", 0, 0)));
    }

    @Test
    public void aQueryHasMoreOnScrollUntilTheLastPage() {
        show(R.id.toolbarSearchBtn);
        GridView results = search("lesson", 0, 0);
        assertEquals(40, results.getCount());
        scrollToEnd(results);
        assertEquals(45, results.getCount());
        scrollToEnd(results);
        assertEquals(45, results.getCount());
    }

    @Test
    public void popularVideosAreTheRegionsMostViewedWithMoreOnScroll() {
        show(R.id.toolbarTopChartsBtn);
        GridView popular = grid(R.id.video_grid);
        assertEquals(40, popular.getCount());
        assertEquals("Cooking lesson 44", titles(popular).get(0));
        scrollToEnd(popular);
        scrollToEnd(popular);
        assertEquals(92, popular.getCount());
        assertFalse(titles(popular).contains("Sonata lesson"));
        scrollToEnd(popular);
        assertEquals(92, popular.getCount());
    }
}
