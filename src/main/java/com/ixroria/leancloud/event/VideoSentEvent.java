/*
 * Wraps the VideoInfo of a sent video, set by its constructor.
 */
package com.ixroria.leancloud.event;

import com.ixroria.entity.VideoInfo;

public class VideoSentEvent {
    public VideoInfo videoInfo;

    public VideoSentEvent(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
}
