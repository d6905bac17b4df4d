package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixroria.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Encodes camera preview frames (NV21) to H.264 and keeps only the most recent span of encoded
 * frames in memory. saveVideo writes that span to an mp4. Encoding and saving run on the
 * encoder's own thread; results come back through the Callback.
 */
public class CircularEncoder {
    private String TAG = CircularEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "video/avc";
    // Seconds between sync frames, so a saved clip starts at most this much before the span.
    private static final int IFRAME_INTERVAL = 1;

    public interface Callback {
        /**
         * Called on the encoder thread when saveVideo has finished. 0 is success.
         */
        void fileSaveComplete(int status);

        /**
         * Capture time of the frame being handed over, in nanoseconds, or 0 when unknown.
         */
        long getPresentationTime();
    }

    private final int mWidth;
    private final int mHeight;
    private final long mSpanUs;
    private final Callback mCallback;
    private final MediaCodec mEncoder;
    private final boolean mSemiPlanar;
    private final HandlerThread mThread;
    private final Handler mHandler;
    // Buffers free for the next converted frame; each comes back once the encoder has taken it.
    private final ArrayBlockingQueue<byte[]> mFreeFrames = new ArrayBlockingQueue<>(3);
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    // Encoder thread only.
    private final ArrayDeque<Packet> mPackets = new ArrayDeque<>();
    private MediaFormat mEncodedFormat;
    private long mLastPtsNs;
    private long mLastSyncRequestUs = -1;

    private static class Packet {
        byte[] data;
        long ptsUs;
        int flags;

        boolean isKey() {
            return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
    }

    public CircularEncoder(int width, int height, int bitRate, int frameRate, int desiredSpanSec,
                           Callback cb) throws IOException {
        mWidth = width;
        mHeight = height;
        mSpanUs = desiredSpanSec * 1000000L;
        mCallback = cb;
        mSemiPlanar = encoderTakesSemiPlanar();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mSemiPlanar ?
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar :
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        LogUtil.d(TAG, "format " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
        for (int i = 0; i < 3; i++) {
            mFreeFrames.add(new byte[width * height * 3 / 2]);
        }

        mThread = new HandlerThread("CircularEncoder");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Semi-planar (NV12) input unless the device's AVC encoder lists only planar (I420).
     */
    private boolean encoderTakesSemiPlanar() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MIME_TYPE)) {
                        boolean planar = false;
                        for (int cf : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                            if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                return true;
                            }
                            planar |= cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                        }
                        return !planar;
                    }
                }
            }
        } catch (RuntimeException e) {
            LogUtil.d(TAG, "codec list unavailable " + e);
        }
        return true;
    }

    /**
     * Hands over one NV21 preview frame. The frame is converted at once, so the caller may reuse
     * the array on return. When the encoder is behind, the frame is dropped.
     */
    public void frameAvailable(byte[] nv21) {
        final byte[] frame = mFreeFrames.poll();
        if (frame == null) {
            LogUtil.d(TAG, "encoder busy, frame dropped");
            return;
        }
        toEncoderLayout(nv21, frame);
        long ptsNs = mCallback.getPresentationTime();
        // The camera texture clock may stand still or be unset (0); then the frame is stamped
        // with the monotonic clock, which never runs behind an earlier frame.
        if (ptsNs <= mLastPtsNs) {
            ptsNs = Math.max(System.nanoTime(), mLastPtsNs + 1000);
        }
        mLastPtsNs = ptsNs;
        final long ptsUs = ptsNs / 1000;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                encode(frame, ptsUs);
                mFreeFrames.offer(frame);
            }
        });
    }

    /**
     * NV21 is Y then interleaved V/U. The encoder takes Y then U/V interleaved (NV12) or Y, all U,
     * all V (I420).
     */
    private void toEncoderLayout(byte[] nv21, byte[] out) {
        int ySize = mWidth * mHeight;
        int quarter = ySize / 4;
        System.arraycopy(nv21, 0, out, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            byte v = nv21[ySize + 2 * i];
            byte u = nv21[ySize + 2 * i + 1];
            if (mSemiPlanar) {
                out[ySize + 2 * i] = u;
                out[ySize + 2 * i + 1] = v;
            } else {
                out[ySize + i] = u;
                out[ySize + quarter + i] = v;
            }
        }
    }

    private void encode(byte[] frame, long ptsUs) {
        try {
            int index = mEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = mEncoder.getInputBuffer(index);
                input.clear();
                input.put(frame);
                int flags = 0;
                // A sync frame is asked for every IFRAME_INTERVAL seconds, so the ring buffer can
                // drop whole groups of pictures and still start at a key frame.
                if (mLastSyncRequestUs < 0 || ptsUs - mLastSyncRequestUs >= IFRAME_INTERVAL * 1000000L) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    mEncoder.setParameters(params);
                    mLastSyncRequestUs = ptsUs;
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                }
                mEncoder.queueInputBuffer(index, 0, frame.length, ptsUs, flags);
            }
            drain();
        } catch (RuntimeException e) {
            LogUtil.d(TAG, "encode failed " + e);
        }
    }

    private void drain() {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mEncodedFormat = mEncoder.getOutputFormat();
                LogUtil.d(TAG, "encoder output format " + mEncodedFormat);
            } else if (index >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(index);
                // Codec config (SPS/PPS) travels in the output format, not as a frame.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    Packet packet = new Packet();
                    packet.data = new byte[mBufferInfo.size];
                    output.position(mBufferInfo.offset);
                    output.get(packet.data);
                    packet.ptsUs = mBufferInfo.presentationTimeUs;
                    packet.flags = mBufferInfo.flags;
                    add(packet);
                }
                mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Keeps the newest span: a leading group of pictures is dropped once the next key frame
     * alone already reaches back far enough.
     */
    private void add(Packet packet) {
        mPackets.addLast(packet);
        long oldestNeeded = packet.ptsUs - mSpanUs;
        while (true) {
            Packet nextKey = null;
            Iterator<Packet> it = mPackets.iterator();
            it.next();
            while (it.hasNext()) {
                Packet p = it.next();
                if (p.isKey()) {
                    nextKey = p;
                    break;
                }
            }
            if (nextKey == null || nextKey.ptsUs > oldestNeeded) {
                return;
            }
            while (mPackets.peekFirst() != nextKey) {
                mPackets.removeFirst();
            }
        }
    }

    /**
     * Writes the buffered span, from its first key frame, to outputFile. The Callback hears the
     * status: 0 saved, 1 nothing to save yet, 2 write error.
     */
    public void saveVideo(final File outputFile) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drain();
                mCallback.fileSaveComplete(save(outputFile));
            }
        });
    }

    private int save(File outputFile) {
        List<Packet> packets = new ArrayList<>();
        for (Packet p : mPackets) {
            if (packets.isEmpty() && !p.isKey()) {
                continue;
            }
            packets.add(p);
        }
        if (packets.isEmpty() || mEncodedFormat == null) {
            LogUtil.d(TAG, "nothing buffered to save");
            return 1;
        }
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(mEncodedFormat);
            muxer.start();
            long firstPts = packets.get(0).ptsUs;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (Packet p : packets) {
                info.set(0, p.data.length, p.ptsUs - firstPts, p.flags);
                muxer.writeSampleData(track, ByteBuffer.wrap(p.data), info);
            }
            muxer.stop();
            LogUtil.d(TAG, "saved " + packets.size() + " frames to " + outputFile);
            return 0;
        } catch (IOException | RuntimeException e) {
            LogUtil.d(TAG, "save failed " + e);
            outputFile.delete();
            return 2;
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    LogUtil.d(TAG, "muxer release " + e);
                }
            }
        }
    }

    /**
     * Stops the encoder and its thread once the frames and saves already handed over are done.
     */
    public void shutdown() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mEncoder.stop();
                } catch (RuntimeException e) {
                    LogUtil.d(TAG, "encoder stop " + e);
                }
                mEncoder.release();
                mThread.quit();
            }
        });
    }
}
