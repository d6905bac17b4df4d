/*
 * Builds ffmpeg command lines for video jobs and runs them through a new FFmpegProcessor rooted at
 * the input's folder. Each static method takes the folder from the input path, names its output
 * from the current time in milliseconds, appends one or more commands, invokes the processor and
 * returns the output path it chose. Outputs are plain files in the input's folder, so one method's
 * result can be passed to another.
 */
package com.ixbetia.platform.ffmpeg;

import android.content.Context;
import android.graphics.Point;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FFmpegVideoGenerator {

    private FFmpegProcessor ffmpeg;

    public FFmpegVideoGenerator(Context context) {
    }

    public static String generateVideoWithImage(Context context, String displayImagePath, int duration) {
        String basePath = displayImagePath.substring(0, displayImagePath.lastIndexOf("/"))+"/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".mp4";

        // A stream of zero bytes read as 16-bit mono PCM at 44100 Hz is silent audio, and -loop 1
        // repeats the image; -t takes whole seconds, so a duration of 2500 ms becomes 2 after
        // integer division.
        String command = String.format("-ar 44100 -ac 1 -f s16le -i /dev/zero -loop 1 -i %s -c:v libx264 -t %d -pix_fmt yuv420p -r 30 -strict -2 -y %s", displayImagePath, duration / 1000, savePath);
        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    public static String generateBlurVideoWithImage(Context context, String displayImagePath, float maxBlurSize, int duration) {
        String basePath = displayImagePath.substring(0, displayImagePath.lastIndexOf("/"))+"/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".mp4";

        int fps = 60;
        // The milliseconds are cut to whole seconds before multiplying, so 3500 ms gives 3 × 60 =
        // 180 frames, and anything under 1000 ms gives 0, so no frame commands are queued.
        int imageCount = duration / 1000 * fps;
        // Blur grows linearly from 0 to just under maxBlurSize: size 10 over 120 frames steps
        // about 0.083 per frame.
        float blurOffset = maxBlurSize / imageCount;
        for (int i = 0; i < imageCount; i++) {
            // Frame i goes to tmp_ffmpeg_blur_image followed by i and .png in the same folder,
            // numbered from 0 without padding, which matches the %d pattern the final command
            // reads back in order.
            String path = basePath + "tmp_ffmpeg_blur_image" + i + ".png";
            String command = String.format(Locale.US, "-i %s -vf boxblur=%f -y %s", displayImagePath, i * blurOffset, path);

            ffmpeg.appendCmd(command);
        }

        // Frames are read at 60 per second and written at 30 per second, so the clip lasts the
        // whole seconds the frame count stands for; the picture is scaled to 854x480.
        String command = String.format("-r 60 -i %s -c:v libx264 -pix_fmt yuv420p -r 30 -aspect 854:480 -vf scale=854:480 -y %s", basePath + "tmp_ffmpeg_blur_image%d.png", savePath);
        ffmpeg.appendCmd(command);

        ffmpeg.invoke();

        return savePath;
    }

    public static String generateVideoWithWatermark(Context context, String videoPath, List<Watermark> watermarks) {
        String basePath = videoPath.substring(0, videoPath.lastIndexOf("/"))+"/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".mp4";

        String inputFiles = "";
        String watermarkFiles = "";
        for (int i = 0; i < watermarks.size(); i++) {
            Watermark watermark = watermarks.get(i);
            // Each watermark adds one input and one overlay step at its point, the steps joined by
            // commas: marks at (10,20) and (30,40) give overlay=10:20,overlay=30:40.
            inputFiles += " -i " + watermark.path;
            watermarkFiles += "overlay=" + watermark.position.x + ":" + watermark.position.y;
            if (i < watermarks.size() - 1) {
                watermarkFiles += ",";
            }
        }

        // The filter graph re-encodes the video, while -c:a copy passes the source audio through
        // unchanged.
        String command = String.format("-i %s %s -filter_complex %s -c:a copy -y %s", videoPath, inputFiles, watermarkFiles, savePath);
        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    public static String addEmptyAudioTrack(Context context, String videoPath) {
        String basePath = videoPath.substring(0, videoPath.lastIndexOf("/"))+"/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".mp4";

        // Silence is input 0 and the video input 1; the maps put the silent audio first and the
        // video second, the video is copied without re-encoding, and -shortest ends the output
        // with the video because the silence never ends.
        String command = String.format("-ar 44100 -ac 1 -f s16le -i /dev/zero -i %s -c:v copy -map 0:a -map 1:v -shortest -strict -2 -y %s", videoPath, savePath);
        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    public static String getTS(Context context, String videoPath) {
        String basePath = videoPath.substring(0, videoPath.lastIndexOf("/"))+"/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".ts";

        // Remuxes without re-encoding; the bitstream filter turns the MP4-style H.264 stream into
        // the Annex B form that MPEG-TS carries.
        String command = String.format("-i %s -c copy -bsf:v h264_mp4toannexb -f mpegts -y %s", videoPath, savePath);
        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    public static String concatVideos(Context context, List<String> videos) {
        // An empty list runs nothing and returns an empty path; otherwise the result lands in the
        // first video's folder.
        if (videos.size() == 0) return "";

        String basePath = videos.get(0).substring(0, videos.get(0).lastIndexOf("/")) + "/";

        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, basePath, null);

        Long timeStamp = new Date().getTime();
        String savePath = basePath + timeStamp + ".mp4";

        // The concat protocol reads the inputs as one joined byte stream, for example
        // concat:a.ts|b.ts, which suits transport streams such as getTS writes.
        String inputFiles = "concat:";
        for (int i = 0; i < videos.size(); i++) {
            inputFiles += videos.get(i);
            if (i < videos.size() - 1) {
                inputFiles += "|";
            }
        }

        // Both streams are copied; aac_adtstoasc rewrites the ADTS AAC framing of the joined
        // stream into the form the MP4 container stores.
        String command = String.format("-i %s -c:v copy -c:a copy -bsf:a aac_adtstoasc -y %s", inputFiles, savePath);
        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    /**
     * One overlay: the image file path and the top-left point, in video pixels, where ffmpeg draws
     * it.
     */
    public static class Watermark {
        public String path;
        public Point position;

        public Watermark(String path, Point position) {
            this.path = path;
            this.position = position;
        }
    }
}
