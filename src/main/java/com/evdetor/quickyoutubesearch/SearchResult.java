package com.evdetor.quickyoutubesearch;

/**
 * One grid entry: a video, or a channel whose id is held in videoId. For videos, description holds
 * the formatted duration, and a viewCount of -1 means the count is unknown.
 */
public class SearchResult {

    public enum ResultType { Video, Channel }

    public String videoId = "";
    public String title = "";
    public String channelTitle = "";
    public String publishedDate = "";
    public String thumbnailUrl = "";
    public String description = "";
    public long viewCount;
    public long videoCount;
    public long subscriberCount;
    public ResultType type = ResultType.Video;
}
