/*
 * Pairs a remote video URL with the path of its locally cached file; DBManager stores a mapping
 * only when both are set and deletes it once the file is gone.
 */
package com.ixroria.data.dao;

public class VideoUrlMapping {
    private String url;
    private String video_file;

    public VideoUrlMapping() {
    }

    public VideoUrlMapping(String url) {
        this.url = url;
    }

    public VideoUrlMapping(String url, String video_file) {
        this.url = url;
        this.video_file = video_file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideo_file() {
        return video_file;
    }

    public void setVideo_file(String video_file) {
        this.video_file = video_file;
    }

}
