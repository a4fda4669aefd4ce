/*
 * Runs a keyword video search in two YouTube API steps. A search request returns only video ids
 * plus paging data, then a videos request for those ids returns the title, channel, date,
 * thumbnail, duration and view count. SearchLoader is itself a Thread: starting it runs run(),
 * which starts a second worker thread that calls fetchSearch, and interrupt() reaches both. Each
 * parsed video goes to SearchFragment2.addResult. Each exit path ends in a showSearchResults call
 * with the total count and the next page token.
 */
package com.evdetor.quickyoutubesearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.evdetor.quickyoutubesearch.AppInitializer;
import com.evdetor.quickyoutubesearch.SearchResult;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment2;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SearchLoader extends Thread {
	private SearchFragment2 listener;
	/**
	 * volatile so that the worker reference written by run() on one thread is visible to
	 * interrupt() called from another.
	 */
	private volatile Thread worker;
	private Connection api;

	/**
	 * Read by fetchSearch when it builds the URL. query and extraQuery are concatenated into q
	 * unencoded.
	 */
	public String query = "";
	public String order = "relevance";
	public String timeFrame = "all_time";
	public String extraQuery = "";

    private int totalResults = 0;
    public String pageToken = "";
    public boolean hasPageToken = false;

	public SearchLoader(SearchFragment2 listener){
		this.listener = listener;

		String referrer =  AppInitializer.getReferrerPrefix() + ".videoapp.example";
        if(api == null){
            String part = "id";
            String type = "video";
            int maxResults =  10;
            
            String fields = "nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId";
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

	private void fetchSearch() {
		// Three cases, and timeFrame is matched case-insensitively. With "all_time", q is the
		// query alone. Any other timeFrame with a non-empty extraQuery appends extraQuery directly
		// after query, so query "cats" and extraQuery "+kittens" give q=cats+kittens. Otherwise q
		// is the query alone.
		if("all_time".equalsIgnoreCase(timeFrame)){
			api.url("https://www.googleapis.com/youtube/v3/search?" +
                    "order=" + order +
                    "&part=id" +
                    "&type=video" +
                    "&maxResults=" + 40 +
                    "&fields=nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId" +
                    "&key=YOUR_API_KEY" +
                    "&q=" + query +
                    (hasPageToken ? "&pageToken=" + pageToken : "")
            );
		}else if(!extraQuery.isEmpty()){
			api.url("https://www.googleapis.com/youtube/v3/search?" +
                    "order=" + order +
                    "&part=id" +
                    "&type=video" +
                    "&maxResults=" + 40 +
                    "&fields=nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId" +
                    "&key=YOUR_API_KEY" +
                    "&q=" + query + extraQuery +
                    (hasPageToken ? "&pageToken=" + pageToken : "")
            );
		}else{
            api.url("https://www.googleapis.com/youtube/v3/search?" +
                    "order=" + order +
                    "&part=id" +
                    "&type=video" +
                    "&maxResults=" + 40 +
                    "&fields=nextPageToken%2CpageInfo%2FtotalResults%2Citems%2Fid%2FvideoId" +
                    "&key=YOUR_API_KEY" +
                    "&q=" + query +
                    (hasPageToken ? "&pageToken=" + pageToken : "")
            );
        }

        LinkedHashMap data;

        try {
            data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);

            // Each early return still calls showSearchResults, so the listener gets a closing call
            // for an empty body or an empty item list.
            if(data.isEmpty()){
                listener.showSearchResults(totalResults, pageToken);
                return;
            }

            LinkedHashMap pageInfo = (LinkedHashMap) data.get("pageInfo");
            totalResults = Integer.valueOf(pageInfo.get("totalResults").toString());
            Object pageToken = data.get("nextPageToken");
            // The local pageToken shadows the field. The field becomes the next token, or an empty
            // string on the last page.
            this.pageToken = (pageToken != null) ? pageToken.toString() : "";

            ArrayList items = (ArrayList) data.get("items");
            if(items.isEmpty()){
                listener.showSearchResults(totalResults, this.pageToken);
                return;
            }

            LinkedHashMap item,id;
            // Ids are joined with a trailing comma, which the substring in the next URL removes,
            // so "a,b,c," becomes "a,b,c". items is non-empty here, so the builder holds at least
            // one comma.
            StringBuilder videoIds = new StringBuilder();

            for(int n=0; n < items.size(); n++){
                item = (LinkedHashMap) items.get(n);
                id = (LinkedHashMap) item.get("id");
                videoIds.append(id.get("videoId").toString());
                videoIds.append(",");
            }

            // The same Connection is re-pointed for the details request. fields limits each item
            // to the values read in the loop below plus definition.
            api.url("https://www.googleapis.com/youtube/v3/videos?" +
                    "order=relevance" +
                    "&part=id,snippet,contentDetails,statistics" +
                    "&type=video" +
                    "&maxResults=" + 40 +
                    "&fields=items(id," +
                    "snippet/title," +
                    "snippet/channelTitle," +
                    "snippet/publishedAt," +
                    "snippet/thumbnails/medium/url," +
                    "contentDetails/duration," +
                    "contentDetails/definition," +
                    "statistics/viewCount)" +
                    "&key=YOUR_API_KEY" +
                    "&id=" + videoIds.substring(0, videoIds.length() - 1));

            data = new ObjectMapper().readValue(api.execute().body(), LinkedHashMap.class);

            // Checks for null as well as empty, so a reply body that Jackson reads as null also
            // ends with showSearchResults.
            if(data == null || data.isEmpty()){
                listener.showSearchResults(totalResults, this.pageToken);
                return;
            }

            items = (ArrayList) data.get("items");

            if(items.isEmpty()){
                listener.showSearchResults(totalResults, this.pageToken);
                return;
            }

            LinkedHashMap snippet, contentDetails, statistics;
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
                        sresult.publishedDate = AppInitializer.formatDate(publishedAt.toString());
                    }else{
                        sresult.publishedDate = "";
                    }

                    sresult.thumbnailUrl = ((LinkedHashMap) ((LinkedHashMap) snippet.get("thumbnails")).get("medium")).get("url").toString();

                    contentDetails = (LinkedHashMap) item.get("contentDetails");

                    // The description field carries the formatted duration.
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
                        // -1 marks a missing view count, whether statistics is absent, empty or
                        // lacks viewCount.
                        sresult.viewCount = -1L;
                    }

                    listener.addResult(sresult);
                }catch (Exception e){
                }
            }
        }catch (IOException e) {
            // Network and JSON errors (Jackson's exceptions extend IOException) trigger
            // refreshMainActivity, then fall through to the closing call.
            listener.refreshMainActivity();
        }

        // Reached after a full pass or an IOException. The empty cases have already returned above
        // with their own call.
        listener.showSearchResults(totalResults, this.pageToken);
	}

    @Override
    public void interrupt() {
        // worker is null until run() has been called, and then only this thread is interrupted.
        super.interrupt();
    	if(worker != null) worker.interrupt();
    }

	@Override
	public void run() {
		// run() only starts worker and returns, so this thread ends at once while fetchSearch
		// continues on worker.
		worker = new Thread() {
			@Override
			public void run() {
				fetchSearch();
			}
		};
		worker.start();
	}
}
