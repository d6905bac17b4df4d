// Stand-in for the m4m ImageOverlayEffect the code uses: draws an image scaled to the frame, as an ffmpeg overlay.
package org.m4m.effects;

import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.graphics.IEglUtil;

public class ImageOverlayEffect extends VideoEffect {
    private final String mImagePath;

    /**
     * Ignores angle and eglUtil, which m4m's GL effect uses for drawing.
     */
    public ImageOverlayEffect(int angle, IEglUtil eglUtil, String imagePath) {
        mImagePath = imagePath;
    }

    @Override
    public String getImagePath() {
        return mImagePath;
    }

    @Override
    public String getFilter() {
        return "[1:v][0:v]scale2ref[img][base];[base][img]overlay=0:0" + getEnable() + "[v]";
    }
}
