// Stand-in for m4m's VideoFormat: mime type, frame size and encoder settings of a video track.
package org.m4m;

import org.m4m.domain.Resolution;

public class VideoFormat {
    private final String mMimeType;
    private final Resolution mFrameSize;
    int mBitRateInKBytes;
    int mFrameRate;
    int mIFrameInterval;

    public VideoFormat(String mimeType, int width, int height) {
        mMimeType = mimeType;
        mFrameSize = new Resolution(width, height);
    }

    public String getMimeType() {
        return mMimeType;
    }

    public Resolution getVideoFrameSize() {
        return mFrameSize;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        mBitRateInKBytes = bitRate;
    }

    public void setVideoFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setVideoIFrameInterval(int seconds) {
        mIFrameInterval = seconds;
    }
}
