/*
 * Immutable value holding one overlay image path and integer pixel offsets; its package-private
 * fields are read directly by same-package code.
 */
package com.ixbetia.platform.ixroria;

/**
 * A watermark image and the position of its top left corner on the video, in pixels.
 */
public final class FfmpegWatermark {
    final String imagePath;
    final int x;
    final int y;

    public FfmpegWatermark(
            String imagePath,
            int x,
            int y) {
        this.imagePath = imagePath;
        this.x = x;
        this.y = y;
    }
}
