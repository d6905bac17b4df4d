/*
 * Encodes frames drawn onto an encoder input surface and raw 16-bit PCM audio buffers into an
 * MPEG-4 file, interleaving the two streams by presentation time. setup creates both encoders and
 * the muxer. Each write call feeds one frame or sample and drains what that encoder has ready.
 * finish sends end of stream to audio, then to video, and releases everything. Encoded audio is
 * always copied into a queue and reaches the muxer only from the video drain. Video encoded before
 * the audio track exists is copied into its own queue and flushed once that track is added and the
 * muxer starts.
 */
package com.ixbetia.platform.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Calls must follow setup, then any number of writes, then finish. The write methods throw
 * IllegalStateException before setup, and setup throws while the writer is still open. finish
 * clears the open flag, so setup can run again afterwards.
 */
public class MediaFileWriter {
    private static final String TAG = "MediaFileWriter";
    private static final boolean VERBOSE = false;
    private static final int INVALID_TRACK_INDEX = -1;
    /**
     * Wait in microseconds for each dequeueInputBuffer and dequeueOutputBuffer call, which is 10
     * ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    private String mOutputPath;
    private MediaMuxer mMuxer;
    private boolean mIsOpened;
    /**
     * Encoded audio waiting for a video frame with an equal or later timestamp. drainAudioEncoder
     * fills it and drainVideoEncoder empties it.
     */
    private Queue<SampleCacheItem> mAudioSampleCache;
    /**
     * Encoded video held while the muxer has no audio track. It is emptied when the audio track is
     * added after the video track.
     */
    private Queue<SampleCacheItem> mVideoSampleCache;

    // about video
    private MediaCodec mVideoEncoder;
    private ByteBuffer[] mVideoEncoderOutputBuffer;
    private InputSurface mInputSurface;
    /**
     * Reused for every video dequeue, so its fields hold only until the next dequeueOutputBuffer
     * call. Each held copy gets its own BufferInfo.
     */
    private MediaCodec.BufferInfo mVideoBufferInfo;
    private int mVideoTrackIndex;
    /**
     * Count of frames submitted through the surface. computePresentationTimeUs turns it into the
     * frame's timestamp.
     */
    private int mVideoFrameIndex;
    private int mFrameRate;

    // about audio
    private MediaCodec mAudioEncoder;
    private ByteBuffer[] mAudioEncoderInputBuffer;
    private ByteBuffer[] mAudioEncoderOutputBuffer;
    private int mAudioTrackIndex;
    private int mAudioSampleIndex;
    /**
     * Timestamp for the next audio input buffer. It advances by the duration of each queued
     * sample.
     */
    private long mAudioPresentationTimeUs;
    private int mSampleRate;
    private int mChannelCount;

    /**
     * Only stores the path and creates the queues; no codec or file is touched until setup.
     */
    public MediaFileWriter(String outputPath) {
        mOutputPath = outputPath;
        mAudioSampleCache = new LinkedList<SampleCacheItem>();
        mVideoSampleCache = new LinkedList<SampleCacheItem>();
        mIsOpened = false;
    }

    /**
     * Video is set up before audio, so the input surface's EGL context becomes current on the
     * calling thread. A videoRotation below zero leaves the orientation unset. The formats must
     * contain MIME, frame rate, sample rate and channel count. If a step throws, mIsOpened stays
     * false, but any encoder already created is left for finish to release.
     */
    public void setup(MediaFormat videoOutputFormat, MediaFormat audioOutputFormat, int videoRotation) throws IOException, IllegalStateException {
        if (mIsOpened)
            throw new IllegalStateException("writer is already opened");

        setupVideoEncoder(videoOutputFormat);
        setupAudioEncoder(audioOutputFormat);

        // Creating the muxer opens the output path. Tracks are added later, as each encoder
        // reports its output format.
        mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (videoRotation >= 0)
            mMuxer.setOrientationHint(videoRotation);

        // Track indexes start invalid so the drain loops can tell which track exists and when both
        // exist to start the muxer.
        mVideoTrackIndex = INVALID_TRACK_INDEX;
        mAudioTrackIndex = INVALID_TRACK_INDEX;
        mVideoFrameIndex = 0;
        mAudioSampleIndex = 0;
        mAudioPresentationTimeUs = 0;
        mAudioSampleCache.clear();
        mVideoSampleCache.clear();
        mIsOpened = true;
    }

    /**
     * The frame must already be drawn in the input surface's current context. This stamps it with
     * the next frame time, swaps it into the encoder and drains the output that is ready.
     */
    public void writeOneVideoFrameFromSurface() {
        if (!mIsOpened)
            throw new IllegalStateException("writer is not ready for writing, setup it first");

        writeVideoInternal(false);
    }

    /**
     * Copies the buffer's remaining bytes into one encoder input buffer. Both the queued size and
     * the timestamp step are taken from its limit.
     */
    public void writeOneAudioSample(ByteBuffer audioSample) {
        if (!mIsOpened)
            throw new IllegalStateException("writer is not ready for writing, setup it first");

        writeAudioInternal(audioSample, false);
    }

    /**
     * Audio is drained to end of stream first, so its cache is complete before the final video
     * drain interleaves it. Encoders, input surface and muxer are released even if setup failed
     * partway.
     */
    public void finish() {
        if (mIsOpened) {
            writeAudioInternal(null, true);
            writeVideoInternal(true);
        }

        // Each encoder is nulled after release, so a second finish call skips it.
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mMuxer != null) {
            // Released also when stop() throws because the muxer never started.
            try {
                mMuxer.stop();
            } finally {
                mMuxer.release();
                mMuxer = null;
            }
        }

        mIsOpened = false;
    }

    private void setupVideoEncoder(MediaFormat videoOutputFormat) throws IOException {
        // Used as the divisor in computePresentationTimeUs, so it must be positive.
        mFrameRate = videoOutputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);

        mVideoBufferInfo = new MediaCodec.BufferInfo();
        mVideoEncoder = MediaCodec.createEncoderByType(videoOutputFormat.getString(MediaFormat.KEY_MIME));
        mVideoEncoder.configure(
                videoOutputFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
        );
        // MediaCodec requires the input surface to be created between configure and start. Making
        // it current lets the caller render frames into it.
        mInputSurface = new InputSurface(mVideoEncoder.createInputSurface());
        mInputSurface.makeCurrent();
        mVideoEncoder.start();
        // This array is replaced when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        mVideoEncoderOutputBuffer = mVideoEncoder.getOutputBuffers();
    }

    private void setupAudioEncoder(MediaFormat audioOutputFormat) throws IOException, RuntimeException {
        mSampleRate = audioOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannelCount = audioOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        mAudioEncoder = MediaCodec.createEncoderByType(audioOutputFormat.getString(MediaFormat.KEY_MIME));
        mAudioEncoder.configure(
                audioOutputFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
        );
        mAudioEncoder.start();
        // Both arrays are fetched after start. Indexes from dequeueInputBuffer address the input
        // array.
        mAudioEncoderInputBuffer = mAudioEncoder.getInputBuffers();
        mAudioEncoderOutputBuffer = mAudioEncoder.getOutputBuffers();
    }

    /**
     * Walks the codec list and returns the first encoder whose name begins with OMX. and that
     * lists mimeType, compared ignoring case. Returns null when none matches.
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = android.media.MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = android.media.MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            if (!(codecInfo.getName().startsWith("OMX."))) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Feeding comes first, so the drain that follows can collect output for it. With isEOS, that
     * drain runs until the end-of-stream buffer appears.
     */
    private void writeAudioInternal(ByteBuffer audioSample, boolean isEOS) {
        feedAudioEncoder(audioSample, isEOS);
        drainAudioEncoder(isEOS);
    }

    private void feedAudioEncoder(ByteBuffer audioSample, boolean isEOS) {
        // Until an input buffer frees up, the encoder's output is drained, so no sample (nor the
        // end of stream) is skipped.
        int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
        while (inputBufferIndex < 0) {
            drainAudioEncoder(false);
            inputBufferIndex = mAudioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
        }
        if (inputBufferIndex >= 0) {
            if (isEOS) {
                // The end-of-stream buffer carries no data and takes the timestamp that follows
                // the last sample.
                mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, mAudioPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer inputBuffer = mAudioEncoderInputBuffer[inputBufferIndex];
                // clear resets the position so the sample lands at the buffer's start. put throws
                // BufferOverflowException if the sample is larger than the input buffer.
                inputBuffer.clear();
                inputBuffer.put(audioSample);
                mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, audioSample.limit(), mAudioPresentationTimeUs, 0);
                // Advances by limit/(2*channels) 16-bit frames at mSampleRate. For example, 4096
                // bytes of mono at 44100 Hz is 2048 frames, so 1000000*2048/44100 = 46439 us.
                mAudioPresentationTimeUs += 1000000L * (audioSample.limit() / (2 * mChannelCount)) / mSampleRate;
            }
        }
    }

    /**
     * Without EOS this returns after one output buffer or when none is ready. With EOS it loops
     * until the end-of-stream flag appears.
     */
    private void drainAudioEncoder(boolean isEOS) throws RuntimeException {
        while (true) {
            // A fresh BufferInfo on each pass, because the cached item keeps this object itself
            // rather than a copy.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int audioEncoderStatus = mAudioEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (audioEncoderStatus >= 0) {
                ByteBuffer encodedData = mAudioEncoderOutputBuffer[audioEncoderStatus];

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not queued as a sample. The muxer receives it through
                    // the output format added as a track.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    SampleCacheItem cacheItem = new SampleCacheItem();
                    cacheItem.bufferInfo = bufferInfo;
                    // The bytes are copied out because the codec takes its buffer back on
                    // releaseOutputBuffer.
                    cacheItem.buffer = ByteBuffer.allocate(encodedData.limit());
                    cacheItem.buffer.put(encodedData);
                    mAudioSampleCache.add(cacheItem);

                    mAudioSampleIndex++;
                }
                mAudioEncoder.releaseOutputBuffer(audioEncoderStatus, false);
                if (isEOS) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                        continue;
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.w(TAG, "reached end of audio stream unexpectedly");
                }
                break;

            } else if (audioEncoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (audioEncoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    assert mAudioTrackIndex == INVALID_TRACK_INDEX;
                    if (mAudioTrackIndex == INVALID_TRACK_INDEX) {
                        MediaFormat audioOutputFormat = mAudioEncoder.getOutputFormat();
                        mAudioTrackIndex = mMuxer.addTrack(audioOutputFormat);
                        // The muxer starts only when both tracks exist. Audio is only cached here,
                        // and video that came before the audio track was held, so it is written now.
                        if (mVideoTrackIndex != INVALID_TRACK_INDEX && mAudioTrackIndex != INVALID_TRACK_INDEX) {
                            mMuxer.start();
                            while (!mVideoSampleCache.isEmpty()) {
                                SampleCacheItem cacheItem = mVideoSampleCache.poll();
                                mMuxer.writeSampleData(mVideoTrackIndex, cacheItem.buffer, cacheItem.bufferInfo);
                            }
                        }

                        Log.d(TAG, "audio encoder output format changed " + audioOutputFormat);
                        // A format change carries no sample, so the loop keeps draining.
                        continue;
                    }

                    throw new RuntimeException("audio encoder output format changed twice");
                }
                else if (audioEncoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indexes returned after this status refer to the new array.
                    mAudioEncoderOutputBuffer = mAudioEncoder.getOutputBuffers();

                } else { assert false; }

            } else if (!isEOS) {
                // no output available yet; at end of stream the loop waits for the rest
                return;
            }
        }
    }

    private void writeVideoInternal(boolean isEOS) {
        feedVideoEncoder(isEOS);
        drainVideoEncoder(isEOS);
    }

    private void feedVideoEncoder(boolean isEOS) {
        if (isEOS) {
            // A surface-fed encoder takes no input buffers, so end of stream is signalled on the
            // codec itself.
            mVideoEncoder.signalEndOfInputStream();
        } else {
            // Post-increment gives the first frame index 0 and time 0. The EGL time is in
            // nanoseconds: at 30 fps, frame 3 is 1000000*3/30 = 100000 us, so 100000000 ns.
            long presentationTimeNs = 1000L * computePresentationTimeUs(mVideoFrameIndex++);
            mInputSurface.setPresentationTime(presentationTimeNs);
            // swapBuffers submits the drawn frame to the encoder through the surface.
            mInputSurface.swapBuffers();
        }
    }

    private void drainVideoEncoder(boolean isEOS) throws RuntimeException {
        while (true) {
            // Unlike the audio drain, this fills the shared mVideoBufferInfo in place, so any copy
            // must be made before the buffer is released.
            int videoEncoderStatus = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, TIMEOUT_USEC);
            if (videoEncoderStatus >= 0) {
                ByteBuffer encodedData = mVideoEncoderOutputBuffer[videoEncoderStatus];

                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mVideoBufferInfo.size = 0;
                }
                if (mVideoBufferInfo.size != 0) {

                    // 写之前，先写入该时间戳之前的音频帧
                    while (!mAudioSampleCache.isEmpty()) {
                        SampleCacheItem cacheItem = mAudioSampleCache.peek();
                        // Audio stamped equal to the frame goes first, and later audio waits for a
                        // following frame. For example, with audio at 0, 23219 and 46439 us and a
                        // frame at 33333 us, the first two are written and 46439 stays queued.
                        if (cacheItem.bufferInfo.presentationTimeUs > mVideoBufferInfo.presentationTimeUs)
                            break;
                        mAudioSampleCache.poll();
                        mMuxer.writeSampleData(mAudioTrackIndex, cacheItem.buffer, cacheItem.bufferInfo);
                    }

                    // Narrows the codec buffer to this frame's bytes before it is written or
                    // copied.
                    encodedData.position(mVideoBufferInfo.offset);
                    encodedData.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                    if (mAudioTrackIndex != INVALID_TRACK_INDEX) {
                        mMuxer.writeSampleData(mVideoTrackIndex, encodedData, mVideoBufferInfo);
                    } else {
                        // Without the audio track the muxer has not started: a copy is held until
                        // the audio track is added.
                        SampleCacheItem cacheItem = new SampleCacheItem();
                        cacheItem.bufferInfo = new MediaCodec.BufferInfo();
                        // The copy starts at index 0, so the held BufferInfo uses offset 0 rather
                        // than the codec's offset.
                        cacheItem.bufferInfo.set(0, mVideoBufferInfo.size, mVideoBufferInfo.presentationTimeUs, mVideoBufferInfo.flags);
                        cacheItem.buffer = ByteBuffer.allocate(mVideoBufferInfo.size);
                        cacheItem.buffer.put(encodedData);
                        mVideoSampleCache.add(cacheItem);
                    }
                }
                mVideoEncoder.releaseOutputBuffer(videoEncoderStatus, false);

                if (isEOS) {
                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                        continue;

                } else if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    Log.w(TAG, "reached end of video stream unexpectedly");

                break;
            }

            // Any negative status other than try-again is a buffer or format change. After it is
            // handled, the loop dequeues again.
            if (videoEncoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (videoEncoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mVideoEncoderOutputBuffer = mVideoEncoder.getOutputBuffers();
                }
                else if (videoEncoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    assert mVideoTrackIndex == INVALID_TRACK_INDEX;
                    if (mVideoTrackIndex == INVALID_TRACK_INDEX) {
                        MediaFormat videoOutputFormat = mVideoEncoder.getOutputFormat();
                        mVideoTrackIndex = mMuxer.addTrack(videoOutputFormat);
                        if (mVideoTrackIndex != INVALID_TRACK_INDEX && mAudioTrackIndex != INVALID_TRACK_INDEX) {
                            // This starts the muxer only when audio's track was added first. In
                            // that case no video was held, since video is cached only while the
                            // audio track is missing.
                            mMuxer.start();
                        }
                        continue;
                    }

                    throw new RuntimeException("video encoder output format changed twice");
                }
                else { assert false; }
            } else if (!isEOS) {
                // no output available yet; at end of stream the loop waits for the rest
                return;
            }
        }
    }

    private long computePresentationTimeUs(int frameIndex) {
        // Multiplying before dividing keeps precision. At 30 fps, frame 1 is 1000000/30 = 33333 us
        // after truncation.
        return (1000000L * frameIndex) / mFrameRate;
    }

    /**
     * Holds a private copy of the encoded audio (or of video held until the muxer starts) and the
     * BufferInfo that came with it.
     */
    private class SampleCacheItem {
        public MediaCodec.BufferInfo bufferInfo;
        public ByteBuffer buffer;
    }
}
