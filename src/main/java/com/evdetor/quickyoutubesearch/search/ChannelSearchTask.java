/*
 * Fetches YouTube channels and guide categories from the YouTube Data API on background threads,
 * parses each JSON reply with Jackson into nested maps and turns channels into SearchResult
 * objects for a SearchFragment. The constructor prepares one jsoup Connection, and fetchChannels
 * points it at its own URL before each request. Callers set categoryId, pageToken and
 * hasPageToken, then call load(). cancel() works only after load(). loadCategories runs on a
 * separate thread and fills the shared category arrays in AppInitializer.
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

public class ChannelSearchTask {
    private SearchFragment listener;
    private Thread worker;
    private Connection api;

    /**
     * Sent as the categoryId parameter by fetchChannels. totalResults and pageToken are
     * overwritten by each successful reply and then passed to the listener.
     */
    public String categoryId = "";
    private int totalResults = 0;
    /**
     * pageToken goes into the URL only while hasPageToken is true. After a reply it holds the next
     * page's token, or an empty string when the reply names none, so the caller decides whether to
     * set hasPageToken for the next load().
     */
    public String pageToken = "";
    public boolean hasPageToken = false;

    public ChannelSearchTask(SearchFragment listener){
        this.listener = listener;

        // Sent as the HTTP Referer header on every request made through api or a copy of it.
        String referrer =  AppInitializer.getReferrerPrefix() + ".videoapp.example";

        if(api == null){
            String part = "id";
            String type = "video";
            int maxResults =  10;
            String fields = "nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId";
            // Only a base for the Connection: api.url() replaces this search URL before any
            // request runs, and categoryId and hasPageToken still hold their initial values at
            // this point.
            String url =  "https://www.googleapis.com/youtube/v3/search?" +
                    "order=" + categoryId +
                    "&part=" + part +
                    "&type=" + type +
                    "&maxResults=" + maxResults +
                    "&fields=" + fields +
                    "&key=YOUR_API_KEY" +
                    (hasPageToken ? "&pageToken=" + pageToken : "");

            api = Jsoup.connect(url);
            // A reply slower than 7000 ms makes execute() throw an IOException, which the catch
            // blocks below handle.
            api.timeout(7000); // Max timeout in milliseconds
            api.referrer(referrer);
            // Lets jsoup return a JSON body; without it jsoup throws on content types that are not
            // HTML or XML.
            api.ignoreContentType(true);
        }
    }

    /**
     * Set categoryId and the page-token fields before load(). No second lookup is needed, because
     * snippet and statistics are requested here directly.
     */
    private void fetchChannels() {
        // Commas and slashes are already percent-encoded (%2C, %2F) because the strings are
        // concatenated into the URL unchanged. fields trims the reply to the medium thumbnail URL,
        // the title, three counts, the next token and the total.
        String part = "id%2Csnippet%2Cstatistics";
        String fields = "items(id%2Csnippet(thumbnails%2Fmedium%2Furl%2Ctitle)%2Cstatistics(subscriberCount%2CvideoCount%2CviewCount))%2CnextPageToken%2CpageInfo%2FtotalResults";
        int maxResults =  40;

        String url =  "https://www.googleapis.com/youtube/v3/channels?" +
                "part=" + part +
                "&categoryId=" + categoryId +
                "&maxResults=" + maxResults +
                "&fields=" + fields +
                "&key=YOUR_API_KEY" +
                (hasPageToken ? "&pageToken=" + pageToken : "");

        LinkedHashMap data;

        try {
            api.url(url);
            // Parsed untyped: JSON objects become LinkedHashMaps and arrays become ArrayLists,
            // which the casts below rely on.
            data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);
            if(!data.isEmpty()) {
                LinkedHashMap pageInfo = (LinkedHashMap) data.get("pageInfo");
                totalResults = Integer.valueOf(pageInfo.get("totalResults").toString());
                Object pageToken = data.get("nextPageToken");
                // The local pageToken shadows the field, so this. is needed to store the next
                // token. A last page yields an empty string.
                this.pageToken = (pageToken != null) ? pageToken.toString() : "";

                ArrayList items = (ArrayList) data.get("items");
                if(!items.isEmpty()){
                    LinkedHashMap item,snippet, statistics;
                    SearchResult sresult;
                    for(int n=0; n < items.size(); n++){
                        sresult = new SearchResult();

                        item = (LinkedHashMap) items.get(n);
                        // For a channels reply, id is a plain string rather than an object, so it
                        // is read directly and kept in the videoId field.
                        sresult.videoId = item.get("id").toString();

                        snippet = (LinkedHashMap) item.get("snippet");
                        sresult.title = snippet.get("title").toString();
                        sresult.thumbnailUrl = ((LinkedHashMap) ((LinkedHashMap) snippet.get("thumbnails")).get("medium")).get("url").toString();

                        statistics = (LinkedHashMap) item.get("statistics");
                        // Counts are read through toString() and parsed with Long.valueOf, so both
                        // numeric and string JSON values are accepted.
                        sresult.viewCount = Long.valueOf(statistics.get("viewCount").toString());
                        sresult.videoCount = Long.valueOf(statistics.get("videoCount").toString());
                        sresult.subscriberCount = Long.valueOf(statistics.get("subscriberCount").toString());

                        sresult.type = SearchResult.ResultType.Channel;

                        // Each result reaches the listener as soon as it is built, on the worker
                        // thread.
                        listener.addChannelItem(sresult);
                    }
                }
            }
        } catch (IOException e) {
            // Jackson's parse exceptions extend IOException, so both network and JSON failures
            // land here. Control then still reaches updateChannelResults with the previous
            // totalResults and pageToken.
            listener.refreshMain();
        }
        // Runs after a success and after an IOException, so the listener gets its closing call in
        // both cases.
        listener.updateChannelResults(totalResults, pageToken);
    }

    public void cancel() {
        // Requires load() first, because worker is null before then.
        worker.interrupt();
    }

    public void load() {
        // Each load() makes a new thread. worker keeps only the latest one, so cancel() interrupts
        // only the most recent load.
        worker = new Thread() {
            @Override
            public void run() {
                fetchChannels();
            }
        };
        worker.start();
    }

    /**
     * Runs on its own thread rather than worker, so cancel() does not reach it. An IOException is
     * ignored, and the category arrays then keep their earlier contents.
     */
    public void loadCategories(final String regionCode){
        new Thread(){

            @Override
            public void run() {
                try{
                    // A request of its own with the same settings, so that a channel search on
                    // this task can't change its URL. regionCode is appended unchanged.
                    Connection request = api.newRequest();
                    request.url("https://www.googleapis.com/youtube/v3/guideCategories?" +
                            "part=snippet" +
                            "&fields=items(id%2Csnippet%2Ftitle)" +
                            "&key=YOUR_API_KEY" +
                            "&regionCode=" + regionCode
                    );

                    LinkedHashMap data;
                    data = new ObjectMapper().readValue(request.execute().body(), LinkedHashMap.class);
                    if(data != null && !data.isEmpty()) {

                        ArrayList items = (ArrayList) data.get("items");
                        if(!items.isEmpty()){
                            // Both arrays are replaced with new ones sized to the item count and
                            // filled by the same index, so categoryIds[n] and categoryNames[n]
                            // describe one category. Nothing is replaced when items is empty.
                            AppInitializer.categoryIds = new String[items.size()];
                            AppInitializer.categoryNames = new String[items.size()];

                            LinkedHashMap  item, snippet;
                            for(int n=0; n < items.size(); n++){
                                item = (LinkedHashMap) items.get(n);
                                AppInitializer.categoryIds[n] = item.get("id").toString();
                                snippet = (LinkedHashMap) item.get("snippet");
                                AppInitializer.categoryNames[n] = snippet.get("title").toString();
                            }
                        }
                    }

                }catch (final IOException e) {
                }
            }
        }.start();
    }
}
