package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The favorites screen, and the favorites string that SearchFragment and FavoritesFragment share. */
public class FavoritesScreenTest extends ScreenTest {

    private String favorites() {
        return PreferenceHelper.getStringPref(main, main.getString(R.string.pref_open_key_favorites), "");
    }

    private GridView showFavorites(int count) {
        show(R.id.toolbarFavoritesBtn);
        GridView grid = grid(R.id.video_grid);
        waitFor(() -> grid.getCount() == count);
        return grid;
    }

    @Test
    public void favoritesListTheSavedVideosAndRemoveTakesTheIdOutOfTheString() {
        String saved = "cook0003|cook0002|cook0001";
        List<String> left = Arrays.asList("cook0002|cook0001", "cook0003|cook0001", "cook0003|cook0002");
        for (int position = 0; position < 3; position++) {
            PreferenceHelper.putStringPref(main, main.getString(R.string.pref_open_key_favorites), saved);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            GridView grid = showFavorites(3);
            assertEquals(Arrays.asList("Cooking lesson 3", "Cooking lesson 2", "Cooking lesson 1"), titles(grid));
            assertEquals(Arrays.asList("Play", "Play External", "Remove from Favorites", "Share..."), longPress(grid, position));
            choose("Remove from Favorites");
            assertEquals(left.get(position), favorites());
            assertEquals(2, grid.getCount());
        }
        longPress(showFavorites(2), 0);
        choose("Remove from Favorites");
        longPress(grid(R.id.video_grid), 0);
        choose("Remove from Favorites");
        assertEquals("", favorites());
        assertEquals(Collections.emptyList(), titles(grid(R.id.video_grid)));
    }

    @Test
    public void aFavoriteAddedOnTheChannelScreenShowsWhenFavoritesAreShownAgain() {
        PreferenceHelper.putStringPref(main, main.getString(R.string.pref_open_key_favorites), "cook0002");
        showFavorites(1);
        show(R.id.toolbarCategoryBtn);
        tap(grid(R.id.channel_grid), 0);
        GridView videos = grid(R.id.video_grid);
        waitFor(() -> videos.getCount() > 0);
        longPress(videos, 0);
        choose("Add to Favorites");

        GridView grid = showFavorites(2);
        assertEquals(Arrays.asList("Cooking lesson 1", "Cooking lesson 2"), titles(grid));

        // One removed here and another added there leave the id string as long as before.
        longPress(grid, 1);
        choose("Remove from Favorites");
        show(R.id.toolbarCategoryBtn);
        longPress(videos, 2);
        choose("Add to Favorites");
        assertEquals(Arrays.asList("Cooking lesson 3", "Cooking lesson 1"), titles(showFavorites(2)));
    }
}
