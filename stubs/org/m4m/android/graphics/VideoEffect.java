// Stand-in for m4m's VideoEffect: an effect a MediaComposer applies to the video, as an ffmpeg filter.
package org.m4m.android.graphics;

import org.m4m.domain.FileSegment;

import java.util.Locale;

/**
 * Effects are ffmpeg filter strings here; m4m's VideoEffect draws with an OpenGL shader program.
 */
public abstract class VideoEffect {
    private FileSegment mSegment = new FileSegment(0, 0);

    public void setSegment(FileSegment segment) {
        mSegment = segment;
    }

    /**
     * An image the effect draws, given to ffmpeg as the second input, or null.
     */
    public String getImagePath() {
        return null;
    }

    /**
     * The ffmpeg filter graph from [0:v] (and the image at [1:v]) to [v].
     */
    public abstract String getFilter();

    /**
     * The timeline option that limits a filter to the segment; empty for the whole stream.
     */
    protected String getEnable() {
        if (mSegment.left == 0 && mSegment.right == 0) {
            return "";
        }
        return String.format(Locale.US, ":enable='between(t,%.3f,%.3f)'", mSegment.left / 1e6, mSegment.right / 1e6);
    }
}
