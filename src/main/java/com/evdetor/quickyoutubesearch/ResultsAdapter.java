/*
 * Holds the grid's results in memory in arrival order and draws each one into a reused cell. Every
 * add, remove or clear calls notifyDataSetChanged, so the grid redraws after each change.
 */
package com.evdetor.quickyoutubesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over SearchResult: the thumbnail, the title and a line of details.
 */
public class ResultsAdapter extends BaseAdapter {

    /** Whether the task reported a further page. */
    public boolean hasMoreItems = false;
    /** The total number of results that the task reported. */
    public int totalResults = 0;

    private final List<SearchResult> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final DisplayImageOptions imageOptions;

    public ResultsAdapter(Context context, DisplayImageOptions imageOptions) {
        this.inflater = LayoutInflater.from(context);
        this.imageOptions = imageOptions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Null outside the list. */
    @Override
    public SearchResult getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so after removeItem every later item takes a new id.
        return position;
    }

    public void addItem(SearchResult result) {
        items.add(result);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException here, whereas getItem
        // returns null.
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; each field below is set again, so nothing from its
        // previous item remains.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_result, parent, false);
        SearchResult result = items.get(position);
        // The image loads asynchronously; with the options MainActivity builds, the placeholder
        // shows while loading, for an empty URL and on failure.
        ImageLoader.getInstance().displayImage(result.thumbnailUrl,
                (ImageView) view.findViewById(R.id.gridItemThumbnail), imageOptions);
        ((TextView) view.findViewById(R.id.gridItemTitle)).setText(result.title);
        ((TextView) view.findViewById(R.id.gridItemInfo)).setText(details(result));
        return view;
    }

    /**
     * Channels show their counts. Videos join the channel, the views when known, the date and the
     * description, which holds the duration. For example, a video by Chef with 1200 views gives
     * "Chef · 1200 views · May 1, 2024 · 4:05"; with a viewCount of -1 the views part is dropped.
     */
    private static String details(SearchResult result) {
        if (result.type == SearchResult.ResultType.Channel) {
            return result.subscriberCount + " subscribers · " + result.videoCount + " videos";
        }
        StringBuilder details = new StringBuilder(result.channelTitle);
        if (result.viewCount >= 0) {
            details.append(" · ").append(result.viewCount).append(" views");
        }
        return details.append(" · ").append(result.publishedDate).append(" · ").append(result.description).toString();
    }
}
