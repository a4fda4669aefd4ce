/*
 * Lists one channel's videos, newest first, in two YouTube API steps. A search request filtered by
 * channelId returns video ids and paging data, then a videos request for those ids returns title,
 * channel, date, thumbnail, duration and view count. load() runs this on a worker thread. Each
 * parsed video goes to SearchFragment.addVideoItem, and updateVideoResults closes the run with the
 * total and the next token. Callers set channelId and the page-token fields before load().
 */
package com.evdetor.quickyoutubesearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class VideoSearchTask {
    private SearchFragment listener;
    private Thread worker;
    private Connection api;

    public String query = "";
    /**
     * Concatenated into the search URL unencoded.
     */
    public String channelId = "";
    public String order = "relevance";
    private int totalResults = 0;
    public String pageToken = "";
    public boolean hasPageToken = false;
    public String note;
    public String label;

    public VideoSearchTask(SearchFragment listener){
        this.listener = listener;

        String referrer =  AppInitializer.getReferrerPrefix() + ".videoapp.example";

        if(api == null){
            String part = "id";
            String type = "video";
            int maxResults =  10;
            String fields = "nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId";
            // Only a base for the Connection: fetchChannelVideos sets its own URL before
            // executing.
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

    /**
     * Set channelId, and pageToken with hasPageToken for later pages, before load(). Listener
     * methods are called on the worker thread.
     */
    private void fetchChannelVideos() {
        String part = "id";
        String type = "video";
        // This local shadows the field order, so the field does not affect this request, which is
        // always sorted by date.
        String order = "date";

        int maxResults =  40;
        String fields = "nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId";

        String url =  "https://www.googleapis.com/youtube/v3/search?" +
                "channelId=" + channelId +
                "&order=" + order +
                "&part=" + part +
                "&type=" + type +
                "&maxResults=" + maxResults +
                "&fields=" + fields +
                "&key=YOUR_API_KEY" +
                (hasPageToken ? "&pageToken=" + pageToken : "");

        api.url(url);

        LinkedHashMap data;

        try {
            data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);
            if(!data.isEmpty()) {
                LinkedHashMap pageInfo = (LinkedHashMap) data.get("pageInfo");
                // totalResults comes from the first, search reply, not from the details reply.
                totalResults = Integer.valueOf(pageInfo.get("totalResults").toString());
                Object pageToken = data.get("nextPageToken");
                // The field receives the next token, or an empty string on the last page.
                this.pageToken = (pageToken != null) ? pageToken.toString() : "";

                ArrayList items = (ArrayList) data.get("items");
                if(!items.isEmpty()){
                    // Collected ids get a trailing comma, which the substring below removes, so
                    // "x,y," becomes "x,y".
                    StringBuilder videoIds = new StringBuilder();
                    LinkedHashMap item,id;
                    for(int n=0; n < items.size(); n++){
                        item = (LinkedHashMap) items.get(n);
                        id = (LinkedHashMap) item.get("id");
                        videoIds.append(id.get("videoId").toString());
                        videoIds.append(",");
                    }

                    // part, type and fields are reused for the details request. maxResults stays
                    // 40, matching the most ids one search page can return here.
                    part = "id,snippet,contentDetails,statistics";
                    type = "video";
                    fields = "items(id," +
                            "snippet/title," +
                            "snippet/channelTitle," +
                            "snippet/publishedAt," +
                            "snippet/thumbnails/medium/url," +
                            "contentDetails/duration," +
                            "contentDetails/definition," +
                            "statistics/viewCount)";

                    url = "https://www.googleapis.com/youtube/v3/videos?" +
                            "order=relevance" +
                            "&part=" + part +
                            "&type=" + type +
                            "&maxResults=" + maxResults +
                            "&fields=" + fields +
                            "&key=YOUR_API_KEY" +
                            "&id=" + videoIds.substring(0, videoIds.length() - 1);

                    api.url(url);
                    // The same Connection now carries the videos URL. A failure here is caught by
                    // the same IOException handler as the first request.
                    data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);

                    if(!data.isEmpty()){
                        items = (ArrayList) data.get("items");

                        if(!items.isEmpty()){
                            LinkedHashMap  snippet,contentDetails,statistics;
                            SearchResult sresult;
                            for(int n=0; n < items.size(); n++) {
                                sresult = new SearchResult();

                                item = (LinkedHashMap) items.get(n);
                                sresult.videoId = item.get("id").toString();

                                snippet = (LinkedHashMap) item.get("snippet");
                                sresult.title = snippet.get("title").toString();
                                sresult.channelTitle = snippet.get("channelTitle").toString();
                                // Every one of these lookups is required. None is guarded by a
                                // null check, unlike publishedAt in the other tasks.
                                sresult.publishedDate = AppInitializer.formatDate(snippet.get("publishedAt").toString());
                                sresult.thumbnailUrl = ((LinkedHashMap) ((LinkedHashMap) snippet.get("thumbnails")).get("medium")).get("url").toString();

                                contentDetails = (LinkedHashMap) item.get("contentDetails");
                                sresult.description = AppInitializer.formatDuration(contentDetails.get("duration").toString());
                                statistics = (LinkedHashMap) item.get("statistics");
                                // The view count is parsed from its string form with Long.valueOf.
                                sresult.viewCount = Long.valueOf(statistics.get("viewCount").toString());

                                listener.addVideoItem(sresult);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Network and JSON errors trigger refreshMain, then fall through to
            // updateVideoResults.
            listener.refreshMain();
        }
        // Runs after success and after an IOException, with the last stored totals and token.
        listener.updateVideoResults(totalResults, pageToken);
    }

    public void cancel() {
        // load() must run first, because worker is null until then.
        worker.interrupt();
    }

    public void load() {
        // Each load() makes a new thread, and worker keeps only the latest one for cancel().
        worker = new Thread() {
            @Override
            public void run() {
                fetchChannelVideos();
            }
        };
        worker.start();
    }
}
