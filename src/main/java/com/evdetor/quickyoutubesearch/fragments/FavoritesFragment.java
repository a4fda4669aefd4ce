/*
 * Shows the user's favorite videos in a grid and lets each one be played, opened externally,
 * shared or removed. Favorites live in a preference as video ids joined by "|"; onStart and
 * reloadFavorites turn that string into a comma-joined id list for a single VideoDetailsTask,
 * which is built once and kept because the instance is retained. addVideoItem and updateFavorites
 * post their adapter changes to the UI thread, and refreshMain hides MainActivity's progress
 * indicator. A long press records the grid position that the context-menu actions read, and a
 * favorites-changed preference flag, also read and cleared by SearchFragment, lets one start skip
 * the reload.
 */
package com.evdetor.quickyoutubesearch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.MainActivity;
import com.evdetor.quickyoutubesearch.PreferenceHelper;
import com.evdetor.quickyoutubesearch.R;
import com.evdetor.quickyoutubesearch.ResultsAdapter;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.search.VideoDetailsTask;

import java.util.List;

public class FavoritesFragment extends Fragment {

    /**
     * Recreated in each onViewCreated, so with the retained instance it matches the current grid;
     * onStart and reloadFavorites call it directly and so rely on the view already existing.
     */
    public ResultsAdapter favoritesAdapter;
    private int           selectedPosition;
    /**
     * Grid position of the last long press; every context-menu action reads the item at this
     * index, and removeFromFavorites also deletes the adapter row here.
     */
    private int           longPressPosition = 0;
    /**
     * The "|"-joined favorites string last loaded; reloadFavorites compares against it to skip a
     * fetch when the stored list has not changed.
     */
    private String        savedIds = "";

    private GridView          favoritesGrid;
    private VideoDetailsTask  favoritesLoader;
    private String pageToken;

    public FavoritesFragment() {
        // Retaining the instance keeps the loader, savedIds and positions across configuration
        // changes, while the view and adapter are rebuilt.
        setRetainInstance(true);
        // One loader serves every favorites fetch; its paging and id fields are reset before each
        // load call.
        favoritesLoader = new VideoDetailsTask(FavoritesFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        favoritesGrid = view.findViewById(R.id.video_grid);
        // The host must be MainActivity, whose imageOptions are handed to the adapter.
        favoritesAdapter = new ResultsAdapter(getActivity(),
                ((MainActivity)getActivity()).imageOptions);
        favoritesGrid.setAdapter(favoritesAdapter);

        favoritesGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                selectedPosition = position;
                playInApp(favoritesAdapter.getItem(position));
            }
        });

        favoritesGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                longPressPosition = position;
                // Returning false leaves the long press unhandled, so the context menu registered
                // below still opens; the position recorded here tells it which item was pressed.
                return false;
            }

        });
        registerForContextMenu(favoritesGrid);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All four items share the grid's view id, so onContextItemSelected tells them apart by
        // title.
        menu.add(0, v.getId(), 0, "Play");
        menu.add(0, v.getId(), 0, "Play External");
        menu.add(0, v.getId(), 0, "Remove from Favorites");
        menu.add(0, v.getId(), 0, "Share...");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Only these four titles are handled and consumed; any other item returns false and is
        // left to other handlers.
        if (item.getTitle() == "Play" || item.getTitle() == "Play External"
                || item.getTitle() == "Remove from Favorites" || item.getTitle() == "Share...") {
            if (item.getTitle() == "Play") {
                playInApp(favoritesAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Play External") {
                playExternal(favoritesAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Remove from Favorites") {
                removeFromFavorites(favoritesAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Share...") {
                shareVideo(favoritesAdapter.getItem(longPressPosition));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the progress indicator, then cancels any running fetch; a failure while cancelling
        // is ignored.
        refreshMain();
        if (favoritesLoader != null) {
            try {
                favoritesLoader.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String videoIds = PreferenceHelper.getStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), "");
        if (!videoIds.isEmpty()) {
            savedIds = videoIds;
            // When the changed flag is set, this start only clears the flag and leaves the grid as
            // it is; otherwise the grid is emptied and the whole list is fetched again from the
            // first page.
            if (!PreferenceHelper.getBooleanPref(getContext(), getResources().getString(R.string.pref_open_key_favorites_changed), false)) {
                favoritesAdapter.clearItems();
                favoritesLoader.hasPageToken = false;
                favoritesLoader.pageToken = "";
                // The loader takes commas, so "a|b|c" becomes "a,b,c".
                favoritesLoader.videoIds = videoIds.replace("|", ",");
                favoritesLoader.load();
            } else {
                PreferenceHelper.putBooleanPref(getContext(), getResources().getString(R.string.pref_open_key_favorites_changed), false);
            }
        } else {
            // With no favorites there is nothing to load, so only the progress indicator is hidden
            // and the grid keeps its rows.
            refreshMain();
        }
    }

    /**
     * Fetches again only when the stored string differs from savedIds; the same string keeps the
     * current grid. An empty list clears the grid without fetching.
     */
    public void reloadFavorites() {
        String videoIds = PreferenceHelper.getStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), "");
        if (!videoIds.isEmpty()) {
            if (!videoIds.equals(savedIds)) {
                favoritesAdapter.clearItems();
                savedIds = videoIds;
                favoritesLoader.hasPageToken = false;
                favoritesLoader.pageToken = "";
                favoritesLoader.videoIds = videoIds.replace("|", ",");
                favoritesLoader.load();
            } else {
                // Unchanged list: no fetch, but the progress indicator is still hidden.
                refreshMain();
            }
        } else {
            favoritesAdapter.clearItems();
            savedIds = videoIds;
            refreshMain();
        }
    }

    /**
     * Appends one result to the grid, posting to the UI thread so the adapter is changed only
     * there; getActivity() is used directly, so the fragment must be attached.
     */
    public void addVideoItem(final SearchResult result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favoritesAdapter.addItem(result);
            }
        });
    }

    /**
     * pageToken is the next page token, and an empty one turns off hasMoreItems. totalResults
     * is stored in the adapter. Skipped once the fragment is detached.
     */
    public void updateFavorites(final int totalResults, final String pageToken) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FavoritesFragment.this.pageToken = pageToken;
                    if (pageToken.isEmpty()) {
                        favoritesAdapter.hasMoreItems = false;
                    } else {
                        favoritesAdapter.hasMoreItems = true;
                    }
                    favoritesAdapter.totalResults = totalResults;
                    // Redraws only after both adapter fields are set, then hides the progress
                    // indicator.
                    favoritesAdapter.notifyDataSetChanged();
                    refreshMain();
                }
            });
        }
    }

    /**
     * True when at least one installed activity can handle the intent.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo =
                getContext().getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Null results are ignored. The standalone-player intent starts at time 0 with autoplay on and
     * lightbox mode off, and is launched with request code 1 when something can handle it;
     * otherwise the service-missing dialog is shown with request code 2.
     */
    private void playInApp(SearchResult result) {
        if (result != null) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                    "YOUR_YOUTUBE_API_KEY", result.videoId, 0, true, false);
            if (intent != null) {
                if (canResolveIntent(intent)) {
                    startActivityForResult(intent, 1);
                } else {
                    // Could not resolve the intent - must need to install or update the YouTube API service.
                    YouTubeInitializationResult.SERVICE_MISSING
                            .getErrorDialog(getActivity(), 2)
                            .show();
                }
            }
        }
    }

    private void playExternal(SearchResult result) {
        Uri webPage = Uri.parse("http://m.youtube.com/watch?v=" + result.videoId);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        startActivity(intent);
    }

    private void removeFromFavorites(SearchResult result) {
        String favoriteIds = PreferenceHelper.getStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), "");
        // With stored "a|b|c": removing b finds "|b" at 1 and gives "a|c"; removing a finds no
        // "|a", then "a|" at 0, giving "b|c"; removing c gives "a|b". A stored string equal to the
        // id alone, ignoring case, becomes empty.
        if (!favoriteIds.equalsIgnoreCase(result.videoId)) {
            if (favoriteIds.indexOf("|" + result.videoId) > 0) {
                favoriteIds = favoriteIds.replace("|" + result.videoId, "");
            } else if (favoriteIds.indexOf(result.videoId + "|") > -1) {
                favoriteIds = favoriteIds.replace(result.videoId + "|", "");
            }
        } else {
            favoriteIds = "";
        }
        // savedIds is left unchanged, so the next reloadFavorites sees a different string and
        // fetches again.
        PreferenceHelper.putStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), favoriteIds);
        // Removes the row at the long-pressed position, which must still hold the result passed
        // in.
        favoritesAdapter.removeItem(longPressPosition);
        Toast.makeText(getContext(), R.string.removed, Toast.LENGTH_LONG).show();
    }

    private void shareVideo(SearchResult result) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the title, a watch link and a store line, separated by blank lines.
        sendIntent.putExtra(Intent.EXTRA_TEXT, result.title + "\n\nhttp://www.youtube.com/watch?" +
                "v=" + result.videoId + "\n\nvia Video Search for YouTube " +
                "(https://play.google.com/store/apps/details?id=com.evdetor.quickyoutubesearch)");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    /**
     * Posts hideProgress to MainActivity; when the fragment is detached, getActivity() is null,
     * the exception is swallowed and nothing happens.
     */
    public void refreshMain() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).hideProgress();
                }
            });
        } catch (Exception e) {
        }
    }

}
