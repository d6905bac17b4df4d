// Stand-in for m4m's MediaComposer: transcodes (trim, effects, target formats) by running ffmpeg on a worker thread.
package org.m4m;

import android.media.MediaCodecInfo;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses the first source file, its first segment (if any) and its first video effect (if any).
 * start() returns at once; the listener hears onMediaStart, onMediaProgress and then onMediaDone
 * or onError from the worker thread.
 */
public class MediaComposer {
    private final IProgressListener mProgressListener;
    private final List<MediaFile> mSourceFiles = new ArrayList<>();
    private final List<VideoEffect> mVideoEffects = new ArrayList<>();
    private String mTargetFile;
    private VideoFormat mVideoFormat;
    private AudioFormat mAudioFormat;
    private long mDuration;

    /**
     * The factory is ignored, where m4m builds its codec pipeline from it; the work is done by an
     * ffmpeg process instead.
     */
    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    public void addSourceFile(String fileName) {
        mSourceFiles.add(new MediaFile(fileName));
    }

    public List<MediaFile> getSourceFiles() {
        return mSourceFiles;
    }

    public void setTargetFile(String fileName) {
        mTargetFile = fileName;
    }

    public void setTargetVideoFormat(VideoFormat format) {
        mVideoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormat format) {
        mAudioFormat = format;
    }

    public void addVideoEffect(VideoEffect effect) {
        mVideoEffects.add(effect);
    }

    /**
     * onMediaPause and onMediaStop are never called here, unlike m4m, whose pause() and stop()
     * report them.
     */
    public void start() {
        final List<String> args = buildCommand();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mProgressListener.onMediaStart();
                try {
                    // Needs an ffmpeg executable on the PATH; m4m encodes with the device's
                    // MediaCodec instead.
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        // -progress prints the output time; progress is the share of the duration
                        if (line.startsWith("out_time_us=") && mDuration > 0) {
                            try {
                                mProgressListener.onMediaProgress(Math.min(1f, Long.parseLong(line.substring(12)) / (float) mDuration));
                            } catch (NumberFormatException e) {
                                // "N/A" before the first frame
                            }
                        }
                    }
                    if (process.waitFor() != 0) {
                        throw new IOException("ffmpeg failed: " + args + "\n" + output);
                    }
                    mProgressListener.onMediaProgress(1f);
                    mProgressListener.onMediaDone();
                } catch (Exception e) {
                    mProgressListener.onError(e);
                }
            }
        }, "m4m-MediaComposer").start();
    }

    private List<String> buildCommand() {
        MediaFile source = mSourceFiles.get(0);
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-y");
        if (!source.mSegments.isEmpty()) {
            Pair<Long, Long> segment = source.mSegments.get(0);
            mDuration = segment.right - segment.left;
            args.add("-ss");
            args.add(seconds(segment.left));
            args.add("-t");
            args.add(seconds(mDuration));
        }
        args.add("-i");
        args.add(source.mPath);
        VideoEffect effect = mVideoEffects.isEmpty() ? null : mVideoEffects.get(0);
        if (effect != null && effect.getImagePath() != null) {
            args.add("-i");
            args.add(effect.getImagePath());
        }
        args.add("-map");
        if (effect != null) {
            args.add("[v]");
            args.add("-filter_complex");
            args.add(effect.getFilter());
        } else {
            args.add("0:v");
        }
        args.add("-map");
        args.add("0:a?");
        if (mVideoFormat != null) {
            args.add("-c:v");
            args.add("video/avc".equals(mVideoFormat.getMimeType()) ? "libx264" : "mpeg4");
            args.add("-pix_fmt");
            args.add("yuv420p");
            if (mVideoFormat.mBitRateInKBytes > 0) {
                args.add("-b:v");
                args.add(mVideoFormat.mBitRateInKBytes * 8 + "k");
            }
            if (mVideoFormat.mFrameRate > 0) {
                args.add("-r");
                args.add(String.valueOf(mVideoFormat.mFrameRate));
                args.add("-g");
                args.add(String.valueOf(mVideoFormat.mFrameRate * Math.max(1, mVideoFormat.mIFrameInterval)));
            }
        }
        if (mAudioFormat != null) {
            args.add("-c:a");
            args.add("aac");
            if (mAudioFormat.mProfile == MediaCodecInfo.CodecProfileLevel.AACObjectLC) {
                args.add("-profile:a");
                args.add("aac_low");
            }
            args.add("-ar");
            args.add(String.valueOf(mAudioFormat.mSampleRate));
            args.add("-ac");
            args.add(String.valueOf(mAudioFormat.mChannelCount));
            if (mAudioFormat.mBitRateInBytes > 0) {
                args.add("-b:a");
                args.add(String.valueOf(mAudioFormat.mBitRateInBytes));
            }
        }
        args.add("-progress");
        args.add("pipe:1");
        args.add("-nostats");
        args.add(mTargetFile);
        return args;
    }

    private static String seconds(long microSec) {
        return String.format(Locale.US, "%.6f", microSec / 1e6);
    }
}
