/*
 * Runs a query search from the search box and two spinners and shows the results page by page in a
 * grid. The button click stores the encoded query, order, time frame and an optional
 * publishedAfter filter in fields, clears the grid and starts a fresh SearchLoader. The loader
 * calls addResult for each item, then showSearchResults with the next page token. Scrolling near
 * the end reuses the stored fields with that token, so the last search's filters hold for every
 * later page.
 */
package com.evdetor.quickyoutubesearch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.EndlessScrollListener;
import com.evdetor.quickyoutubesearch.MainActivity;
import com.evdetor.quickyoutubesearch.R;
import com.evdetor.quickyoutubesearch.ResultsAdapter;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.search.SearchLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Search by query, with a choice of order and of time frame. A Thread starts once, so each search
 * and each further page gets a new SearchLoader.
 */
public class SearchFragment2 extends Fragment {
    /**
     * Both arrays are indexed by the time spinner's position, so their order must match that
     * spinner's entries; the 0 days of all_time adds no filter.
     */
    private static final String[] TIME_FRAMES = {"all_time", "today", "this_week", "this_month"};
    private static final int[] TIME_FRAME_DAYS = {0, 1, 7, 30};

    private String query = "";
    private String order = "relevance";
    private String timeFrame = "all_time";
    /**
     * Extra URL parameters for the loader: empty for all time, otherwise "&publishedAfter="
     * followed by a UTC timestamp.
     */
    private String extraQuery = "";
    /** The next page token from the last search; empty on the last page. */
    private String pageToken = "";

    private ResultsAdapter resultsAdapter;
    private SearchLoader searchLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_query, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText searchBox = view.findViewById(R.id.searchBox);
        final Spinner orderSpinner = view.findViewById(R.id.sort_by_popular_spinner);
        final Spinner timeSpinner = view.findViewById(R.id.sort_by_time_spinner);
        GridView resultsGrid = view.findViewById(R.id.video_grid);

        // The cast ties this screen to MainActivity, whose imageOptions already exist by this
        // point.
        resultsAdapter = new ResultsAdapter(getActivity(), ((MainActivity) getActivity()).imageOptions);
        resultsGrid.setAdapter(resultsAdapter);
        resultsGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInitializer.clickCount++;
                VideoPlayer.playInApp(SearchFragment2.this, resultsAdapter.getItem(position));
            }
        });
        // With a threshold of 2, a grid of 20 items asks for more once the first visible index
        // plus the visible count reaches 18.
        resultsGrid.setOnScrollListener(new EndlessScrollListener(2) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The token is empty before any search and after the last page, and scrolling then
                // starts nothing.
                if (!pageToken.isEmpty()) {
                    search(pageToken);
                }
            }
        });

        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The trimmed text is URL-encoded before it is stored, so "red pasta" becomes
                    // "red+pasta".
                    query = URLEncoder.encode(searchBox.getText().toString().trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // The spinner's position picks from the order_values array, so the two must list
                // their entries in the same order.
                order = getResources().getStringArray(R.array.order_values)[orderSpinner.getSelectedItemPosition()];
                int frame = timeSpinner.getSelectedItemPosition();
                timeFrame = TIME_FRAMES[frame];
                // Position 0 is all time and adds no filter; for this_week the filter is seven
                // days before now.
                extraQuery = frame == 0 ? "" : "&publishedAfter=" + daysAgo(TIME_FRAME_DAYS[frame]);
                // Clearing the grid drops the total item count, which makes the scroll listener
                // start again from its first page.
                resultsAdapter.clearItems();
                search("");
            }
        });
        // Hides the progress icon that MainActivity showed when it added this screen, since
        // nothing loads until a search runs.
        refreshMainActivity();
    }

    private static String daysAgo(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, which is more than an int
        // can hold.
        return format.format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
    }

    /**
     * An empty token asks for the first page and sets hasPageToken to false; any other token asks
     * for that following page.
     */
    private void search(String token) {
        ((MainActivity) getActivity()).showProgress();
        searchLoader = new SearchLoader(SearchFragment2.this);
        searchLoader.query = query;
        searchLoader.order = order;
        searchLoader.timeFrame = timeFrame;
        searchLoader.extraQuery = extraQuery;
        searchLoader.hasPageToken = !token.isEmpty();
        searchLoader.pageToken = token;
        searchLoader.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Before the first search searchLoader is null, and the catch then absorbs the
            // NullPointerException.
            searchLoader.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Called from the loader's thread; the add moves to the UI thread because the adapter and the
     * grid must change there.
     */
    public void addResult(final SearchResult result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultsAdapter.addItem(result);
            }
        });
    }

    /** pageToken is the next page token; an empty one ends the paging. */
    public void showSearchResults(final int totalResults, final String pageToken) {
        // A detached fragment has no activity, and the results are then dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SearchFragment2.this.pageToken = pageToken;
                    resultsAdapter.hasMoreItems = !pageToken.isEmpty();
                    resultsAdapter.totalResults = totalResults;
                    resultsAdapter.notifyDataSetChanged();
                    // Hides the progress icon that search turned on.
                    refreshMainActivity();
                }
            });
        }
    }

    /**
     * Any exception, such as a null activity after the fragment detaches, is swallowed, so a late
     * call cannot crash the app.
     */
    public void refreshMainActivity() {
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
