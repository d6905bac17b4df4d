/*
 * Takes one still frame from a video with ffmpeg and writes it as a PNG in the video's folder,
 * named by the current time in milliseconds. extractFirst asks for time 0. extractLast first reads
 * the video track's length with mp4parser and asks for a point 0.05 s before its end. Each call
 * returns the PNG path it built.
 */
package com.ixbetia.platform.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.util.Date;
import java.util.Locale;

public class FFmpegVideoFrameExtractor {
    static final String TAG = FFmpegVideoFrameExtractor.class.getSimpleName();

    public static String extractImageFromVideo(Context context, String videoFile, float extractTimeSeconds) {
        // Folder part of the path with its trailing slash, so /sdcard/v/a.mp4 gives /sdcard/v/; a
        // path with no slash makes substring throw.
        String saveFolder = videoFile.substring(0, videoFile.lastIndexOf("/"))+"/";


        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, saveFolder, null);

        Long timeStamp = new Date().getTime();
        String savePath = saveFolder + timeStamp + ".png";

        // Locale.US keeps a decimal point in %f, so 2.95 is written 2.950000 in any device locale;
        // -vframes 1 stops after a single frame.
        String command = String.format(Locale.US, "-ss %f -i %s -f image2 -vframes 1 -y %s", extractTimeSeconds, videoFile, savePath);

        ffmpeg.appendCmd(command);
        ffmpeg.invoke();

        return savePath;
    }

    public static String extractFirst(Context context, String videoFile) {
        return extractImageFromVideo(context, videoFile, 0);
    }

    public static String extractLast(Context context, String videoFile) {
        float videoDuration = 0;
        try {
            Movie video = MovieCreator.build(videoFile);
            Track videoTrack = video.getTracks().get(0);
            // The video track need not be the first (addEmptyAudioTrack puts the sound first).
            for (Track track : video.getTracks()) {
                if (track.getHandler().equals("vide")) {
                    videoTrack = track;
                }
            }

            // Duration is counted in timescale units, so 90000 at a timescale of 30000 gives 3.0 s
            // and the frame is taken at 2.95 s; if parsing throws, duration stays 0 and the
            // requested time is -0.05.
            videoDuration = (float) videoTrack.getDuration() / videoTrack.getTrackMetaData().getTimescale();
            Log.d(TAG, "video duration:" + videoDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extractImageFromVideo(context, videoFile,
                videoDuration - 0.05f);
    }
}
