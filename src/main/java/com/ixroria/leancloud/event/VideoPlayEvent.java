/*
 * Wraps the VideoInfo of a video to play, set by its constructor.
 */
package com.ixroria.leancloud.event;

import com.ixroria.entity.VideoInfo;

public class VideoPlayEvent {
    public VideoInfo videoInfo;

    public VideoPlayEvent(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
}
