/*
 * Holds one video URL string in a public field, set by the constructor.
 */
package com.ixroria.leancloud.event;

/**
 * 正在播放的视频地址
 */

public class VideoPlayingEvent {
    public String mVideoUrl;

    public VideoPlayingEvent(String videoUrl) {
        mVideoUrl = videoUrl;
    }
}
