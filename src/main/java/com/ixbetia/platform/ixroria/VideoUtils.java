/*
 * Declares four abstract video operations, each reading inputVideoPath, writing outputPath and
 * returning a boolean, which subclasses implement.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("unused")
public abstract class VideoUtils {
    public abstract boolean addWatermark(String inputVideoPath, String watermarkPath, String outputPath);

    public abstract boolean blurVideo(String inputVideoPath, String outputPath);

    public abstract boolean trimVideo(String inputVideoPath, float trimInSeconds, String outputPath);

    public abstract boolean trimVideoWithWatermark(String inputVideoPath, String watermarkPath, float trimInSeconds, float effectStrength, String outputPath);
}
