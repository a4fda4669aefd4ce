/*
 * Loads full details for a given list of video ids on a background thread and hands each one to a
 * FavoritesFragment. Callers set videoIds, then call load(). fetchVideos re-points the
 * constructor's jsoup Connection at the videos endpoint, parses the JSON reply into maps, builds a
 * SearchResult per item and finishes with updateFavorites. This class never changes totalResults
 * or pageToken, so updateFavorites receives 0 and whatever pageToken holds.
 */
package com.evdetor.quickyoutubesearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.fragments.FavoritesFragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class VideoDetailsTask {
    private FavoritesFragment listener;
    private Thread worker;
    private Connection api;

    public String query = "";
    /**
     * Sent unchanged as the id parameter, for example "a,b,c" for three videos.
     */
    public String videoIds = "";
    public String order = "relevance";
    private int totalResults = 0;
    public String pageToken = "";
    public boolean hasPageToken = false;

    public VideoDetailsTask(FavoritesFragment listener){
        this.listener = listener;

        String referrer =  AppInitializer.getReferrerPrefix() + ".videoapp.example";

        if(api == null){
            String part = "id";
            String type = "video";
            int maxResults =  10;
            String fields = "nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId";
            // Only a base for the Connection: fetchVideos replaces this URL before executing.
            String url =  "https://www.googleapis.com/youtube/v3/search?" +
                    "order=" + order +
                    "&part=" + part +
                    "&type=" + type +
                    "&maxResults=" + maxResults +
                    "&fields=" + fields +
                    "&key=YOUR_API_KEY" +
                    "&q=" + query +
                    (hasPageToken ? "&pageToken=" + pageToken : "");

            api = Jsoup.connect(url);
            api.timeout(7000); // Max timeout in milliseconds
            api.referrer(referrer);
            api.ignoreContentType(true);
        }
    }

    private void fetchVideos() {
        String part = "id,snippet,contentDetails,statistics";
        String type = "video";
        // Limits the reply to the values read below plus definition. The slashes and commas go
        // into the URL unencoded.
        String fields = "items(id," +
                "snippet/title," +
                "snippet/channelTitle," +
                "snippet/publishedAt," +
                "snippet/thumbnails/medium/url," +
                "contentDetails/duration," +
                "contentDetails/definition," +
                "statistics/viewCount)";

        String url = "https://www.googleapis.com/youtube/v3/videos?" +
                "order=relevance" +
                "&part=" + part +
                "&type=" + type +
                "&fields=" + fields +
                "&key=YOUR_API_KEY" +
                "&id=" + videoIds;

        LinkedHashMap data;
        LinkedHashMap  snippet,item,contentDetails,statistics;
        SearchResult sresult;

        try {
            api.url(url);
            // JSON objects come back as LinkedHashMaps and arrays as ArrayLists, matching the
            // casts that follow.
            data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);

            if(!data.isEmpty()){
                ArrayList items = (ArrayList) data.get("items");

                if(!items.isEmpty()){
                    for(int n=0; n < items.size(); n++){
                        sresult = new SearchResult();

                        item = (LinkedHashMap) items.get(n);
                        sresult.videoId = item.get("id").toString();

                        snippet = (LinkedHashMap) item.get("snippet");
                        sresult.title = snippet.get("title").toString();
                        sresult.channelTitle = snippet.get("channelTitle").toString();

                        Object publishedAt = snippet.get("publishedAt");
                        // Without publishedAt this assignment is skipped, and publishedDate keeps
                        // whatever the new SearchResult holds.
                        if(publishedAt != null){
                            sresult.publishedDate = AppInitializer.formatDate(publishedAt.toString());
                        }

                        sresult.thumbnailUrl = ((LinkedHashMap) ((LinkedHashMap) snippet.get("thumbnails")).get("medium")).get("url").toString();

                        contentDetails = (LinkedHashMap) item.get("contentDetails");
                        // The description field carries the formatted duration.
                        sresult.description = AppInitializer.formatDuration(contentDetails.get("duration").toString());
                        statistics = (LinkedHashMap) item.get("statistics");
                        sresult.viewCount = Long.valueOf(statistics.get("viewCount").toString());

                        // Called on the worker thread once per item, in reply order.
                        listener.addVideoItem(sresult);
                    }
                }
            }
        } catch (IOException e) {
            // Network and JSON errors trigger refreshMain, then still reach updateFavorites.
            listener.refreshMain();
        }
        listener.updateFavorites(totalResults, pageToken);
    }

    public void cancel() {
        // load() must have run first.
        worker.interrupt();
    }

    public void load() {
        // Each load() makes a new thread, and worker keeps only the latest one for cancel().
        worker = new Thread() {
            @Override
            public void run() {
                fetchVideos();
            }
        };
        worker.start();
    }


}
