/*
 * Loads YouTube's most-popular video chart for one region on a background thread and feeds it to a
 * TrendingFragment. The constructor prepares a jsoup Connection. start() spawns a worker that
 * re-points that Connection, parses the JSON reply with Jackson and builds a SearchResult per
 * item, with title, channel, formatted date, thumbnail, formatted duration and view count. The
 * worker ends with updateVideoResults. Callers set regionCode, pageToken and hasPageToken before
 * start(), and cancel() needs a prior start().
 */
package com.evdetor.quickyoutubesearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.fragments.TrendingFragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class PopularVideoTask {
    private TrendingFragment listener;
    private Thread worker;
    private Connection api;

    private int totalResults = 0;
    public String pageToken = "";
    public boolean hasPageToken = false;
    /**
     * Read when the worker builds its URL, so a change takes effect from the next start().
     */
    public String regionCode = "US";

    public PopularVideoTask(TrendingFragment listener){
        this.listener = listener;

        String referrer =  AppInitializer.getReferrerPrefix() + ".videoapp.example";

        if(api == null){
            int maxResults =  10;
            // Only a base for the Connection: the worker's api.url() call replaces it before any
            // request is executed.
            String url =  "https://www.googleapis.com/youtube/v3/videos?" +
                    "chart=mostPopular" +
                    "&part=id" +
                    "&type=video" +
                    "&maxResults=" + maxResults +
                    "&fields=nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId" +
                    "&key=YOUR_API_KEY" +
                    "&regionCode=" + regionCode +
                    (hasPageToken ? "&pageToken=" + pageToken : "");

            api = Jsoup.connect(url);
            // A slower reply throws an IOException inside execute(), which the worker's catch
            // handles.
            api.timeout(7000); // Max timeout in milliseconds
            api.referrer(referrer);
            api.ignoreContentType(true);
        }
    }

    public void cancel() {
        worker.interrupt();
    }

    public void start() {
        worker = new Thread() {
            @Override
            public void run() {
                try{
                    // Requests up to 40 videos with four parts and no fields filter, so full
                    // snippet, contentDetails and statistics objects come back. The commas in part
                    // are sent unencoded.
                    api.url("https://www.googleapis.com/youtube/v3/videos?" +
                            "chart=mostPopular" +
                            "&part=id,snippet,contentDetails,statistics" +
                            "&maxResults=" + 40 +
                            "&key=YOUR_API_KEY" +
                            "&regionCode=" + regionCode +
                            (hasPageToken ? "&pageToken=" + pageToken : "")
                    );

                    LinkedHashMap data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);

                    if(!data.isEmpty()){
                        LinkedHashMap pageInfo = (LinkedHashMap) data.get("pageInfo");
                        totalResults = Integer.valueOf(pageInfo.get("totalResults").toString());
                        Object nextPageToken = data.get("nextPageToken");
                        // Stores the next page's token, or an empty string on the last page, for
                        // the caller's next request.
                        pageToken = (nextPageToken != null) ? nextPageToken.toString() : "";

                        ArrayList items = (ArrayList) data.get("items");

                        if(!items.isEmpty()){
                            LinkedHashMap  snippet,item,contentDetails,statistics;
                            SearchResult sresult;
                            for(int n=0; n < items.size(); n++){
                                // a malformed item is skipped
                                try{
                                    sresult = new SearchResult();

                                    item = (LinkedHashMap) items.get(n);
                                    sresult.videoId = item.get("id").toString();

                                    snippet = (LinkedHashMap) item.get("snippet");
                                    sresult.title = snippet.get("title").toString();
                                    sresult.channelTitle = snippet.get("channelTitle").toString();

                                    Object publishedAt = snippet.get("publishedAt");
                                    if(publishedAt != null){
                                        // Without publishedAt the date becomes an empty string.
                                        sresult.publishedDate = AppInitializer.formatDate(publishedAt.toString());
                                    }else{
                                        sresult.publishedDate = "";
                                    }

                                    sresult.thumbnailUrl = ((LinkedHashMap) ((LinkedHashMap) snippet.get("thumbnails")).get("medium")).get("url").toString();

                                    contentDetails = (LinkedHashMap) item.get("contentDetails");

                                    // The description field carries the formatted video duration.
                                    sresult.description = AppInitializer.formatDuration(contentDetails.get("duration").toString());

                                    statistics = (LinkedHashMap) item.get("statistics");

                                    if(statistics != null && !statistics.isEmpty()){
                                        Object viewCount = statistics.get("viewCount");
                                        if(viewCount != null){
                                            sresult.viewCount = Long.valueOf(viewCount.toString());
                                        }else{
                                            sresult.viewCount = -1L;
                                        }
                                    }else{
                                        sresult.viewCount = -1L;
                                    }

                                    listener.addVideoItem(sresult);
                                }catch (Exception e){
                                }
                            }
                        }
                    }

                }catch (IOException e) {
                    // On a network or JSON error the main view is refreshed. Execution then falls
                    // through to the final update with the earlier totals and token.
                    listener.refreshMain();
                }

                // Reached after success and after an IOException, with totalResults and pageToken
                // from the last good reply.
                listener.updateVideoResults(totalResults, pageToken);
            }
        };

        worker.start();
    }
}
