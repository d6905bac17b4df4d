/*
 * Runs video edits (watermark overlay, blur, trimming, or trim plus watermark) by transcoding
 * through an m4m MediaComposer and blocking the caller until it finishes. Each public method
 * builds an optional effect and time range and passes them to transcode. transcode reads the
 * source's formats and sets the target formats. Video keeps the source MIME and frame size with
 * fixed bitrate, 30 fps and a 1 s key-frame interval. Audio keeps the source MIME at 44100 Hz mono
 * with the AAC-LC profile. It then starts the composer and waits on its listener. The result is
 * false when the composer reports an error or any step throws.
 */
package com.ixbetia.platform.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ixbetia.platform.ixroria.VideoUtils;

import java.io.IOException;

import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFile;
import org.m4m.MediaFileInfo;
import org.m4m.Uri;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.FileSegment;
import org.m4m.domain.Pair;
import org.m4m.effects.BlurEffectRS;
import org.m4m.effects.ImageOverlayEffect;

public class VideoUtilsImpl extends VideoUtils {

    protected Context mContext;
    protected AndroidMediaObjectFactory mFactory;

    protected String TAG = "VideoUtilsImpl";

    protected final String videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Passed to setVideoBitRateInKBytes. It is the only encoder setting here that is not final.
     */
    protected int videoBitRateInKBytes = 2000;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;

    protected final String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    protected final int audioSampleRate = 44100;
    protected final int audioChannelCount = 1;
    /**
     * 96 * 1024 = 98304, passed to setAudioBitrateInBytes.
     */
    protected final int audioBitRate = 96 * 1024;

    /**
     * Seconds-to-microseconds factor: 2.5 s becomes 2500000 us after the long cast.
     */
    private final long SEC_TO_MICROSEC = 1000000;

    public VideoUtilsImpl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        mContext = context;
        mFactory = new AndroidMediaObjectFactory(mContext);
    }

    public boolean addWatermark(String inputVideoPath, String watermarkPath, String outputVideoPath){
        // Duration 0 makes transcode add no source segment, so the whole file is transcoded.
        VideoEffect videoEffect = new ImageOverlayEffect(0, mFactory.getEglUtil(), watermarkPath);
        videoEffect.setSegment(new FileSegment(0, 0));
        return transcode(inputVideoPath, outputVideoPath, videoEffect, 0, 0);
    }

    public boolean blurVideo(String inputVideoPath, String outputVideoPath){
        // Same whole-file transcode as addWatermark, with the blur effect in place of the overlay.
        VideoEffect blurEffectRS = new BlurEffectRS(0, mContext, mFactory.getEglUtil(), 10);
        blurEffectRS.setSegment(new FileSegment(0, 0));
        return transcode(inputVideoPath, outputVideoPath, blurEffectRS, 0, 0);
    }

    public boolean trimVideo(String inputVideoPath, float duration, String outputVideoPath) {
        // The cast truncates toward zero. A duration of 2.5 gives 2500000 us, while zero, a
        // negative value or anything under 1 us leaves the file untrimmed, because transcode skips
        // the segment.
        long lDuration = (long)(duration * SEC_TO_MICROSEC);
        return transcode(inputVideoPath, outputVideoPath, null, 0, lDuration);
    }

    public boolean trimVideoWithWatermark(String inputVideoPath, String watermarkPath, float offset, float duration, String outputVideoPath) {
        long lOffset = (long)(offset * SEC_TO_MICROSEC);
        long lDuration = (long)(duration * SEC_TO_MICROSEC);

        VideoEffect videoEffect = new ImageOverlayEffect(0, mFactory.getEglUtil(), watermarkPath);
        // For offset 1.5 and duration 3, the effect segment is (0, 3000000) and transcode's source
        // segment runs from 1500000 to 4500000 us.
        videoEffect.setSegment(new FileSegment(0, lDuration));
        return transcode(inputVideoPath, outputVideoPath, videoEffect, lOffset, lDuration);
    }

    protected boolean transcode(String inputVideoPath, String outputVideoPath, VideoEffect videoEffect, long offsetInMicroSec, long durationInMicroSec) {
        try {
            // One-element arrays let the anonymous listener change values that the waiting method
            // reads afterwards.
            final boolean[] result = {true};
            // Set under the listener's lock, so a compose that ends before the wait is not missed.
            final boolean[] done = {false};
            IProgressListener progressListener = new IProgressListener() {
                @Override
                public void onMediaStart() {
                }

                @Override
                public void onMediaProgress(float progress) {
                }

                @Override
                public void onMediaDone() {
                    // notify wakes the transcode thread waiting on this same listener object.
                    synchronized (this) {
                        done[0] = true;
                        this.notify();
                    }
                }

                @Override
                public void onMediaPause() {
                }

                @Override
                public void onMediaStop() {
                }

                @Override
                public void onError(Exception exception) {
                    // Set before the lock is taken. The synchronized hand-off makes it visible to
                    // the waiter once done is seen.
                    result[0] = false;
                    synchronized (this) {
                        done[0] = true;
                        this.notify();
                    }
                }
            };
            MediaComposer mediaComposer = new MediaComposer(mFactory, progressListener);
            mediaComposer.addSourceFile(inputVideoPath);
            mediaComposer.setTargetFile(outputVideoPath);

            // getFileInfo throws when audio or video format info is missing, which lands in the
            // catch and returns false.
            MediaFileInfo inputFileInfo = getFileInfo(inputVideoPath);
            VideoFormat videoFormat = (VideoFormat) inputFileInfo.getVideoFormat();
            AudioFormat audioFormat = (AudioFormat) inputFileInfo.getAudioFormat();
            configureVideoEncoder(mediaComposer, videoFormat);
            configureAudioEncoder(mediaComposer, audioFormat);

            // A segment is added only for a positive duration, running from offsetInMicroSec for
            // durationInMicroSec; the segment is given as its (start, end).
            if (durationInMicroSec > 0) {
                // The file added above is the only source, at index 0.
                MediaFile source = mediaComposer.getSourceFiles().get(0);
                source.addSegment(new Pair<Long, Long>(offsetInMicroSec, offsetInMicroSec + durationInMicroSec));
            }

            if (videoEffect != null) {
                mediaComposer.addVideoEffect(videoEffect);
            }

            mediaComposer.start();
            // Blocks until onMediaDone or onError has marked the compose done.
            synchronized (progressListener) {
                while (!done[0]) {
                    // wait sits in a loop, so a spurious wakeup rechecks done before continuing.
                    progressListener.wait();
                }
            }

            return result[0];
        } catch (Exception e) {
            // Any exception, including an interrupted wait, is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    protected void configureVideoEncoder(MediaComposer mediaComposer, VideoFormat videoFormat) {

        // MIME and frame size come from the source. Bitrate, frame rate and key-frame interval
        // come from this class's fields.
        VideoFormatAndroid videoFormatAndroid = new VideoFormatAndroid(videoFormat.getMimeType(), videoFormat.getVideoFrameSize().width(), videoFormat.getVideoFrameSize().height());
        videoFormatAndroid.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormatAndroid.setVideoFrameRate(videoFrameRate);
        videoFormatAndroid.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormatAndroid);
    }

    protected void configureAudioEncoder(MediaComposer mediaComposer, AudioFormat audioFormat) {

        // Sample rate and channel count are always 44100 Hz mono, whatever the source has.
        AudioFormatAndroid audioFormatAndroid = new AudioFormatAndroid(audioFormat.getMimeType(), audioSampleRate, audioChannelCount);
        audioFormatAndroid.setAudioBitrateInBytes(audioBitRate);
        audioFormatAndroid.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormatAndroid);
    }

    protected MediaFileInfo getFileInfo(String mediaPath) throws IOException, RuntimeException {
        // Uses a new object factory for this lookup instead of mFactory.
        MediaFileInfo mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(mContext));
        Uri sourceUri = new Uri(mediaPath);
        mediaFileInfo.setUri(sourceUri);
        mediaFileInfo.getDurationInMicroSec();
        AudioFormat aformat = (AudioFormat) mediaFileInfo.getAudioFormat();
        if (aformat == null) {
            throw new RuntimeException("Audio format info unavailable");
        }
        VideoFormat vformat = (VideoFormat) mediaFileInfo.getVideoFormat();
        if (vformat == null) {
            throw new RuntimeException("Video format info unavailable");
        }
        return mediaFileInfo;
    }
}
