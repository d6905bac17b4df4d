/*
 * Loads a native library when the class is loaded and makes sure each video in a list has an audio
 * track. checkVideos asks hasAudioTrackOfVideoFile about every path, and for a video without audio
 * it writes a copy with a silent track next to the source and returns that copy's path in the
 * original's place.
 */
package com.ixbetia.platform.ixroria;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class VideoProcessingHelper {
    static {
        // Loading happens in a static initialiser, so the first use of this class fails with
        // UnsatisfiedLinkError if the library is absent.
        System.loadLibrary("zplkantai-native");
    }

    private Context m_context;

    final static String TAG = VideoProcessingHelper.class.getSimpleName();

    public VideoProcessingHelper(Context context) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        m_context = context;
    }

    /**
     * A null or empty list is returned as the same object; otherwise a new list comes back with
     * the same size and order, each entry either the original path or its silent-audio copy.
     */
    public List<String> checkVideos(List<String> inputVideos) {
        if(inputVideos == null || inputVideos.size() == 0)
            return inputVideos;

        List<String> result = new ArrayList<>();
        // One processor is created per call and reused for every video in the list.
        FfmpegProcessor processor = FfmpegProcessor.createFfmpegProcessor();
        for(String inputVideo : inputVideos) {
            String currentInputVideo = inputVideo;

            boolean hasAudioTrack = hasAudioTrackOfVideoFile(inputVideo);
            if(!hasAudioTrack) {
                // Re-encode next to the source with a silent audio track, named by timestamp
                String path = inputVideo.substring(0, inputVideo.lastIndexOf("/")) + "/";
                Long timeStamp = new Date().getTime();
                String outputVideoPath = path + timeStamp + ".mp4";
                processor.makeAudioSilent(inputVideo, outputVideoPath);
                currentInputVideo = outputVideoPath;
                Log.i(TAG, "Add empty audio track, source file = " + inputVideo + ", desc file = " + currentInputVideo);
            }

            result.add(currentInputVideo);
        }

        return result;
    }

    @TargetApi(10)
    public boolean hasAudioTrackOfVideoFile(String filePath) {
        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        try {
            retrieverSrc.setDataSource(filePath);
            String hasAudio = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // A null value or "no" counts as no audio, and any other string counts as audio.
            return hasAudio != null && !hasAudio.equals("no");
        } catch (Exception e) {
            e.printStackTrace();
            // Reporting true when the file cannot be read makes checkVideos keep the original path
            // instead of trying to re-encode it.
            return true;
        } finally {
            try {
                // The retriever is released on every path, including after an exception, and a
                // failure in release is only printed.
                retrieverSrc.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
