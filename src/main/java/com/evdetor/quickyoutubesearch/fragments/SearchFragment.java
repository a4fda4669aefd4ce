/*
 * Lets the user pick a category, browse its channels, then flip to a channel's videos to play,
 * open, share or favorite them. The spinner's selection drives the ChannelSearchTask, and a
 * channel click drives the VideoSearchTask after the ViewFlipper moves to the video page; both
 * tasks are built once because the instance is retained. addChannelItem, addVideoItem and the two
 * update methods post results to the UI thread and store the next-page tokens that the
 * endless-scroll listeners hand back to the loaders. Favorites use the same "|"-joined preference
 * as FavoritesFragment, and onStart shares the favorites-changed flag with it.
 */
package com.evdetor.quickyoutubesearch.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.EndlessScrollListener;
import com.evdetor.quickyoutubesearch.MainActivity;
import com.evdetor.quickyoutubesearch.PreferenceHelper;
import com.evdetor.quickyoutubesearch.R;
import com.evdetor.quickyoutubesearch.ResultsAdapter;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.search.ChannelSearchTask;
import com.evdetor.quickyoutubesearch.search.VideoSearchTask;

import java.util.List;

public class SearchFragment extends Fragment {

    /**
     * Next-page tokens stored by the update methods; an empty token means there is no further
     * page, so onLoadMore requests nothing.
     */
    private String channelPageToken = "";
    private String videoPageToken   = "";
    /**
     * Copy of the stored favorites string, refreshed in onStart and addToFavorites, used to hide
     * Add to Favorites for ids already present.
     */
    private String favoriteIds  = "";

    private GridView           channelGrid, videoGrid;
    public ResultsAdapter      channelAdapter, videoAdapter;
    private VideoSearchTask videoLoader;
    private ChannelSearchTask channelLoader;
    private ViewFlipper        flipper;
    private int                selectedPosition;
    /**
     * Video-grid position of the last long press, read by both context-menu methods.
     */
    private int                longPressPosition = 0;

    public SearchFragment() {
        // Retained, so the loaders, tokens and favorites copy survive configuration changes while
        // views and adapters are rebuilt.
        setRetainInstance(true);
        channelLoader = new ChannelSearchTask(SearchFragment.this);
        videoLoader = new VideoSearchTask(SearchFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Spinner spinner = view.findViewById(R.id.spinner);

        // Without category ids the spinner is hidden and no channels are requested here, so only
        // the progress indicator is hidden.
        if (AppInitializer.categoryIds != null && AppInitializer.categoryIds.length > 0) {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, AppInitializer.categoryNames);

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                // The spinner also reports its initial selection, after channelAdapter below is
                // assigned, so the first category loads without a tap. Each selection empties the
                // channel grid and requests page one of that category.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    channelAdapter.clearItems();
                    // categoryNames and categoryIds are parallel: the position chosen among the
                    // names indexes the ids.
                    channelLoader.categoryId = AppInitializer.categoryIds[position];
                    channelLoader.hasPageToken = false;
                    channelLoader.pageToken = "";
                    channelLoader.load();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            spinner.setVisibility(View.INVISIBLE);
            refreshMain();
        }

        channelGrid = view.findViewById(R.id.channel_grid);
        // The host must be MainActivity, whose imageOptions both adapters receive.
        channelAdapter = new ResultsAdapter(getActivity(),
                ((MainActivity)getActivity()).imageOptions);
        channelGrid.setAdapter(channelAdapter);
        channelGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                selectedPosition = position;
                // Channel clicks open the channel's video page or offer its web page instead of
                // playing anything.
                openResult(channelAdapter.getItem(position));
            }
        });
        channelGrid.setOnScrollListener(new EndlessScrollListener(2) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // An empty token means the last page was reached, so nothing is requested;
                // otherwise the stored token is passed to the loader with hasPageToken set.
                if (!channelPageToken.isEmpty()) {
                    channelLoader.hasPageToken = true;
                    channelLoader.pageToken = channelPageToken;
                    channelLoader.load();
                }
            }
        });

        videoGrid = view.findViewById(R.id.video_grid);
        videoAdapter = new ResultsAdapter(getActivity(),
                ((MainActivity)getActivity()).imageOptions);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                selectedPosition = position;
                playInApp(videoAdapter.getItem(position));
            }
        });
        videoGrid.setOnScrollListener(new EndlessScrollListener(2) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Same paging as the channel grid, using the video token and whatever channelId
                // the loader currently holds.
                if (!videoPageToken.isEmpty()) {
                    videoLoader.hasPageToken = true;
                    videoLoader.pageToken = videoPageToken;
                    videoLoader.load();
                }
            }
        });
        videoGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                longPressPosition = position;
                // Returning false lets the context menu registered on this grid open for the
                // recorded position; the channel grid has no such menu.
                return false;
            }

        });
        registerForContextMenu(videoGrid);

        flipper = view.findViewById(R.id.video_flipper);
        flipper.setInAnimation(getActivity(), R.anim.in_right);
        flipper.setOutAnimation(getActivity(), R.anim.out_left);

        ImageView back = view.findViewById(R.id.channel_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video loader drops its channel, and the animation pair is reversed before
                // flipping back; openResult sets the forward pair again before flipping next.
                videoLoader.channelId = "";
                flipper.setInAnimation(getActivity(), R.anim.in_left);
                flipper.setOutAnimation(getActivity(), R.anim.out_right);
                flipper.showPrevious();

            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item is read before the menu is built, so longPressPosition must already hold the
        // pressed row, which the long-click listener sets first.
        SearchResult result = videoAdapter.getItem(longPressPosition);
        menu.add(0, v.getId(), 0, "Play");
        menu.add(0, v.getId(), 0, "Play External");
        // Add to Favorites appears only when the id is not found in the stored favorites string.
        if (favoriteIds.indexOf(result.videoId) < 0) {
            menu.add(0, v.getId(), 0, "Add to Favorites");
        }
        menu.add(0, v.getId(), 0, "Share...");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only these four titles are consumed; any other item returns false and is left to other
        // handlers.
        if (item.getTitle() == "Play" || item.getTitle() == "Play External"
        || item.getTitle() == "Add to Favorites" || item.getTitle() == "Share...") {
            if (item.getTitle() == "Play") {
                playInApp(videoAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Play External") {
                playExternal(videoAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Add to Favorites") {
                addToFavorites(videoAdapter.getItem(longPressPosition));
            } else if (item.getTitle() == "Share...") {
                shareVideo(videoAdapter.getItem(longPressPosition));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides progress, then cancels both loaders; failures while cancelling are ignored.
        refreshMain();
        if (channelLoader != null) {
            try {
                channelLoader.cancel();
            } catch (Exception e) {
            }
        }
        if (videoLoader != null) {
            try {
                videoLoader.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed each start, since FavoritesFragment may have removed ids from the stored
        // string.
        favoriteIds = PreferenceHelper.getStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), "");

        // Same flag as FavoritesFragment: when it is set, this start keeps both grids and clears
        // the flag; otherwise both grids are emptied.
        if (!PreferenceHelper.getBooleanPref(getContext(), getResources().getString(R.string.pref_open_key_favorites_changed), false)) {
            channelAdapter.clearItems();
            videoAdapter.clearItems();
        } else {
            PreferenceHelper.putBooleanPref(getContext(), getResources().getString(R.string.pref_open_key_favorites_changed), false);
        }
        // Either way, the channel loader is reset to request the first page.
        channelLoader.hasPageToken = false;
        channelLoader.pageToken = "";
    }

    private void openResult(final SearchResult result) {
        // A positive videoCount lists the channel's videos; zero or less asks whether to open the
        // channel in a browser instead.
        if (result.videoCount > 0) {
            ((MainActivity) getActivity()).showProgress();
            videoAdapter.clearItems();
            // Puts the channel title in the video page's header before flipping to it.
            TextView channelTitle = getView().findViewById(R.id.channel_title);
            channelTitle.setText(result.title);
            flipper.setInAnimation(getActivity(), R.anim.in_right);
            flipper.setOutAnimation(getActivity(), R.anim.out_left);
            flipper.showNext();
            // The load is posted 500 ms after the flip starts. The result's videoId field carries
            // the channel id, and label, note and paging are reset so that page one of this
            // channel is requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoLoader.channelId = result.videoId;
                    videoLoader.hasPageToken = false;
                    videoLoader.label = "";
                    videoLoader.note = "";
                    videoLoader.pageToken = "";
                    videoLoader.load();
                }
            }, 500);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.non_uploaders_list);
            alert.setMessage(R.string.alert_title);
            // Not cancelable, so the dialog closes only through Yes or No.
            alert.setCancelable(false);
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri webPage = Uri.parse("https://m.youtube.com/channel/" + result.videoId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Appends a channel result on the UI thread; getActivity() is used directly, so the fragment
     * must be attached.
     */
    public void addChannelItem(final SearchResult result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelAdapter.addItem(result);
            }
        });
    }

    /**
     * Video counterpart of addChannelItem, with the same UI-thread posting and attachment rule.
     */
    public void addVideoItem(final SearchResult result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAdapter.addItem(result);
            }
        });
    }

    private void addToFavorites(SearchResult result) {
        // Rereads the stored string so ids removed elsewhere are not restored. New ids go first:
        // stored "b|c" plus a gives "a|b|c", and an empty store gives just "a".
        favoriteIds = PreferenceHelper.getStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), "");
        if (favoriteIds.isEmpty()) {
            favoriteIds = result.videoId;
        } else {
            favoriteIds = result.videoId + "|" + favoriteIds;
        }
        // Only the string is saved; the favorites-changed flag is not set here. The updated
        // favoriteIds copy now hides Add to Favorites for this id.
        PreferenceHelper.putStringPref(getContext(), getResources().getString(R.string.pref_open_key_favorites), favoriteIds);
        Toast.makeText(getContext(), R.string.added, Toast.LENGTH_LONG).show();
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
     * lightbox mode off, and is launched with request code 1 when resolvable; otherwise the
     * service-missing dialog uses request code 2.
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
        // Opens the mobile watch page for the id in whichever app handles the view intent.
        Uri webPage = Uri.parse("http://m.youtube.com/watch?v=" + result.videoId);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        startActivity(intent);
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

    /**
     * pageToken is the next page token from the channel task. An empty token marks the last page
     * and turns off hasMoreItems. The whole update is skipped once the fragment is detached.
     */
    public void updateChannelResults(final int totalResults, final String pageToken) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channelPageToken = pageToken;
                    if (pageToken.isEmpty()) {
                        channelAdapter.hasMoreItems = false;
                    } else {
                        channelAdapter.hasMoreItems = true;
                    }
                    // totalResults is stored in the adapter before the redraw.
                    channelAdapter.totalResults = totalResults;
                    channelAdapter.notifyDataSetChanged();
                    // Hides MainActivity's progress indicator after the channel grid is redrawn.
                    refreshMain();
                }
            });
        }
    }

    /**
     * Video counterpart of updateChannelResults: on the UI thread it stores the next video token,
     * where an empty one ends paging, sets totalResults and redraws; it does nothing once the
     * fragment is detached.
     */
    public void updateVideoResults(final int totalResults, final String pageToken) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoPageToken = pageToken;
                    if (pageToken.isEmpty()) {
                        videoAdapter.hasMoreItems = false;
                    } else {
                        videoAdapter.hasMoreItems = true;
                    }
                    videoAdapter.totalResults = totalResults;
                    videoAdapter.notifyDataSetChanged();
                    refreshMain();
                }
            });
        }
    }

}
