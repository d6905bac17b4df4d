package com.ixbetia.platform.ixroria;

/**
 * A watermark image and where it goes (no caller builds one).
 */
public final class FfmpegWatermark {
}
