package com.elmeto.ipdvhero.me;

import java.util.List;

/**
 * One day of a video list: time is the day's "yyyy-MM-dd" key and videos the day's videos, newest
 * first.
 */
public class TimeVideos {
    private String time;
    private List<VideoFile> videos;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<VideoFile> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoFile> videos) {
        this.videos = videos;
    }
}
