// Stand-in for m4m's BlurEffectRS (a RenderScript blur): an ffmpeg box blur of the given radius.
package org.m4m.effects;

import android.content.Context;

import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.graphics.IEglUtil;

public class BlurEffectRS extends VideoEffect {
    private final int mRadius;

    /**
     * Ignores angle, context and eglUtil, which m4m's RenderScript version needs for rendering.
     */
    public BlurEffectRS(int angle, Context context, IEglUtil eglUtil, int radius) {
        mRadius = radius;
    }

    @Override
    public String getFilter() {
        return "[0:v]boxblur=" + mRadius + getEnable() + "[v]";
    }
}
