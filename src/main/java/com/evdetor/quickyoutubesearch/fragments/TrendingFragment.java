/*
 * Shows the region's popular videos in a grid, loaded by one PopularVideoTask created with the
 * fragment. onViewCreated sets the region and starts the first page. The task calls addVideoItem
 * for each video and updateVideoResults with the next page token. Near the end of the grid the
 * scroll listener starts that same task again with the token. setRetainInstance keeps this
 * fragment object, and with it its task and token, across a re-creation of the activity.
 */
package com.evdetor.quickyoutubesearch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.EndlessScrollListener;
import com.evdetor.quickyoutubesearch.MainActivity;
import com.evdetor.quickyoutubesearch.ResultsAdapter;
import com.evdetor.quickyoutubesearch.R;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.search.PopularVideoTask;

import java.util.Locale;

/**
 * Grid of the most popular videos for the device's region, with further pages on scroll.
 */
public class TrendingFragment extends Fragment {

    /** The next page token from PopularVideoTask; empty on the last page. */
    private String videoPageToken = "";
    private ResultsAdapter videoAdapter;
    private PopularVideoTask videoLoader;

    public TrendingFragment() {
        setRetainInstance(true);
        // The task is created once here rather than once per page, so every page reuses the same
        // object and its region.
        videoLoader = new PopularVideoTask(TrendingFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView videoGrid = view.findViewById(R.id.video_grid);
        // Each new view gets a new adapter, so the grid starts empty and the first page is
        // requested again below.
        videoAdapter = new ResultsAdapter(getActivity(), ((MainActivity) getActivity()).imageOptions);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                VideoPlayer.playInApp(TrendingFragment.this, videoAdapter.getItem(position));
            }
        });
        videoGrid.setOnScrollListener(new EndlessScrollListener(2) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Empty until the first page reports a next token, and empty again after the last
                // page.
                if (!videoPageToken.isEmpty()) {
                    videoLoader.hasPageToken = true;
                    videoLoader.pageToken = videoPageToken;
                    videoLoader.start();
                }
            }
        });

        // getCountry gives the device's region code, such as "US"; it is empty when the locale has
        // no country.
        videoLoader.regionCode = Locale.getDefault().getCountry();
        // The first request carries no token.
        videoLoader.hasPageToken = false;
        videoLoader.pageToken = "";
        videoLoader.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The catch swallows any failure from cancel, so detaching never throws here.
            videoLoader.cancel();
        } catch (Exception e) {
        }
    }

    public void addVideoItem(final SearchResult result) {
        // Called by the task; the add moves to the UI thread, where the adapter and the grid must
        // change.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAdapter.addItem(result);
            }
        });
    }

    /** pageToken is the next page token; an empty one ends the paging. */
    public void updateVideoResults(final int totalResults, final String pageToken) {
        // A detached fragment has no activity, so a late result is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoPageToken = pageToken;
                    // hasMoreItems follows the token and is true while a next page exists.
                    videoAdapter.hasMoreItems = !pageToken.isEmpty();
                    videoAdapter.totalResults = totalResults;
                    videoAdapter.notifyDataSetChanged();
                    refreshMain();
                }
            });
        }
    }

    /**
     * Swallows any exception, such as one from a null activity, so hiding the progress icon never
     * crashes.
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
