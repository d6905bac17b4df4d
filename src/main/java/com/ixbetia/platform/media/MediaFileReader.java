package com.ixbetia.platform.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class takes charge of parsing video and audio raw data from the specified mp4 file. At the
 * beginning, user should successfully call {@link #open(java.lang.String, OutputSurface)} then
 * call {@link #readAVTracks()}. During extracting, {@link MediaFileReader.MediaFileReaderCallback}
 * will receive multiple callback.
 *
 * {@link #close()} should be called before reopening an MediaFileReader instance.
 *
 * All callback are running in the same thread which calls {@link #readAVTracks()}.
 */
public class MediaFileReader {
	private static final String TAG = "MediaFileReader";

	// We assume the size of video sample is less that 256k, if the source file has larger video
	// sample size, we should increase this number
	private static final int MAX_SAMPLE_SIZE = 256 * 1024;
	/**
	 * Each dequeue waits at most 10 ms.
	 */
	private static final int TIMEOUT_USEC = 10000;
	private static final int INVALID_TRACK_INDEX = -1;
	private static final boolean VERBOSE = false;
	private static final String VIDEO_PREFIX_IN_MIME = "video/";
	private static final String AUDIO_PREFIX_IN_MIME = "audio/";

	private MediaFileReaderCallback mCallback;
	private MediaExtractor mExtractor;

	private int mVideoTrackIndex;
	private int mAudioTrackIndex;
	private int mVideoInputSampleCount;
	private int mAudioInputSampleCount;
	private int mDecodedVideoFrameCount;

	private ByteBuffer mReadBuffer;
	private String mAudioMime;
	private String mVideoMime;
	private MediaFormat mVideoFormat;
	private MediaFormat mAudioFormat;
	private MediaCodec mVideoDecoder;
	private ByteBuffer[] mVideoDecoderInputBuffer;
	private MediaCodec.BufferInfo mVideoBufferInfo;
	private MediaCodec mAudioDecoder;
	private ByteBuffer[] mAudioDecoderInputBuffer;
	private ByteBuffer[] mAudioDecoderOutputBuffer;
	private MediaCodec.BufferInfo mAudioBufferInfo;
	private boolean mIsOpened;
	private boolean mIsVideoEOSQueued;
	private boolean mIsAudioEOSQueued;
	private OutputSurface mOutputSurface;

	private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

	/**
	 * Receives the decoded samples and the reading events of a {@link MediaFileReader}.
	 */
	public interface MediaFileReaderCallback {
		/**
		 * Called when a video frame is decoded and is ready for use (output surface is
		 * updated). This function is called in the same thread which calls
		 * {@link #readAVTracks()}.
		 *
		 * @param totalFrameIndex The index of the frame from media file
		 */
		void onVideoFrameReady(int totalFrameIndex);

		/**
		 * Called when a audio frame is decoded and is ready for use. This function is called
		 * in the same thread with {@link #readAVTracks()}.
		 *
		 * @param decodedBuffer the decoded audio data
		 * @param bufferInfo information of the frame
		 */
		void onAudioSampleReady(ByteBuffer decodedBuffer, MediaCodec.BufferInfo bufferInfo);

		/**
		 * Called when there are any error occurred during parsing.
		 */
		void onError();

		/**
		 * Called when the file reading is finished.
		 */
		void onFinished();
	}

	/**
	 * The callback is required, and null is rejected even when assertions are disabled.
	 */
	public MediaFileReader(MediaFileReaderCallback callback) throws NullPointerException {
		assert callback != null;
		if (callback == null) {
			throw new NullPointerException("callback cannot be null");
		}
		this.mCallback = callback;
		mIsOpened = false;
	}

	/**
	 * Fails if already opened; close() must come first. A file without both a video and an audio
	 * track makes prepareExtractor() throw.
	 */
	public void open(String filePath, OutputSurface outputSurface) throws IOException,
		RuntimeException {
		if (mIsOpened) {
			throw new IllegalStateException("reader is already opened");
		}

		assert outputSurface != null;
		if (outputSurface == null) {
			throw new NullPointerException("output surface cannot be null");
		}

		mOutputSurface = outputSurface;
		prepareExtractor(filePath);
		prepareAVDecoder();
		// Reset per open so frame indices reported to the callback restart at 1 for each file.
		mDecodedVideoFrameCount = 0;
		mIsVideoEOSQueued = false;
		mIsAudioEOSQueued = false;
		mIsOpened = true;
	}

	/**
	 * Each resource is released only if it exists, so this also works after an open() that failed
	 * partway. It clears mIsOpened and a cancel so open() and reading can be done again.
	 */
	public void close() {
		if (mVideoDecoder != null) {
			mVideoDecoder.stop();
			mVideoDecoder.release();
			mVideoDecoder = null;
		}

		if (mAudioDecoder != null) {
			mAudioDecoder.stop();
			mAudioDecoder.release();
			mAudioDecoder = null;
		}

		if (mExtractor != null) {
			mExtractor.release();
			mExtractor = null;
		}

		if (mReadBuffer != null) {
			mReadBuffer.clear();
			mReadBuffer = null;
		}

		mIsOpened = false;
		mIsCanceled.set(false);
	}

	public void cancelRead() {
		mIsCanceled.compareAndSet(false, true);
	}

	/**
	 * Parse audio and video samples from the media file. This method calls will continue
	 * extracting samples until it meets EOS
	 */
	public void readAVTracks() throws IOException {
		if (!mIsOpened) {
			throw new IllegalStateException("reader is not ready for reading, open it first");
		}

		boolean outputDone = false;
		boolean inputDone = false;
		boolean isVideoDoneDecoding = false;
		boolean isAudioDoneDecoding = false;

		// Each pass feeds at most one sample and polls each decoder once. The loop ends when both
		// decoders reach end of stream or reading is canceled.
		while (!outputDone && !mIsCanceled.get()) {
			// Feed more data to the decoder.
			if (!inputDone) {
				// A negative size means the selected tracks are exhausted, and end of stream is
				// then sent to each decoder once, on a later pass if it has no free input buffer yet.
				int chunkSize = mExtractor.readSampleData(mReadBuffer, 0);
				if (chunkSize < 0) {
					inputDone = signalAVDecoderEOS();
				} else {
					// The limit and position are set so that put() copies exactly chunkSize bytes
					// into the decoder buffer.
					mReadBuffer.limit(chunkSize);
					mReadBuffer.position(0);

					// Samples from any other selected track are not fed to a decoder but are still
					// advanced past. A sample that found no free decoder input buffer is read again
					// on the next pass.
					boolean isFed = true;
					if (mExtractor.getSampleTrackIndex() == mVideoTrackIndex) {
						isFed = feedVideoDecoder();
					} else if (mExtractor.getSampleTrackIndex() == mAudioTrackIndex) {
						isFed = feedAudioDecoder();
					}
					if (isFed) {
						mExtractor.advance();
					}
				}
			}

			if (!outputDone) {
				if (!isAudioDoneDecoding) {
					// Each drain returns true once its decoder emits end of stream, and that
					// decoder is not polled again.
					isAudioDoneDecoding = drainAudioDecoder();
				}
				if (!isVideoDoneDecoding) {
					isVideoDoneDecoding = drainVideoDecoder();
				}
				if (isAudioDoneDecoding && isVideoDoneDecoding) {
					outputDone = true;
					// Not called when the loop stops because of cancelRead().
					mCallback.onFinished();
				}
			}
		}
	}

	/**
	 * Should only be called once when preparing for extracting raw media data
	 */
	private void prepareExtractor(String filePath) throws IOException, RuntimeException {
		mVideoTrackIndex = INVALID_TRACK_INDEX;
		mAudioTrackIndex = INVALID_TRACK_INDEX;
		mExtractor = new MediaExtractor();
		mExtractor.setDataSource(filePath);
		mReadBuffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);

		int trackCount = mExtractor.getTrackCount();
		// When several tracks of one type exist, the last one's index and format are used.
		for (int i = 0; i < trackCount; i++) {
			MediaFormat format = mExtractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith(VIDEO_PREFIX_IN_MIME)) {
				mVideoTrackIndex = i;
				mExtractor.selectTrack(mVideoTrackIndex);
				mVideoFormat = mExtractor.getTrackFormat(mVideoTrackIndex);
				mVideoMime = mVideoFormat.getString(MediaFormat.KEY_MIME);
			} else if (mime.startsWith(AUDIO_PREFIX_IN_MIME)) {
				mAudioTrackIndex = i;
				mExtractor.selectTrack(mAudioTrackIndex);
				mAudioFormat = mExtractor.getTrackFormat(mAudioTrackIndex);
				mAudioMime = mAudioFormat.getString(MediaFormat.KEY_MIME);
			}
		}

		if (mVideoTrackIndex < 0) {
			throw new RuntimeException("No video track found in " + filePath);
		}
		if (mAudioTrackIndex < 0) {
			throw new RuntimeException("No audio track found in " + filePath);
		}
	}

	private void prepareAVDecoder() throws IOException {
		mVideoDecoder = MediaCodec.createDecoderByType(mVideoMime);
		// Video is decoded straight onto the output surface, while audio output is read as bytes.
		mVideoDecoder.configure(mVideoFormat, mOutputSurface.getSurface(), null, 0);
		mVideoDecoder.start();

		mAudioDecoder = MediaCodec.createDecoderByType(mAudioMime);
		mAudioDecoder.configure(mAudioFormat, null, null, 0);
		mAudioDecoder.start();

		mVideoDecoderInputBuffer = mVideoDecoder.getInputBuffers();
		mAudioDecoderInputBuffer = mAudioDecoder.getInputBuffers();
		mAudioDecoderOutputBuffer = mAudioDecoder.getOutputBuffers();
		mVideoBufferInfo = new MediaCodec.BufferInfo();
		mAudioBufferInfo = new MediaCodec.BufferInfo();
	}

	private boolean feedAudioDecoder() {
		// The time is read before dequeueing because the extractor still points at the sample
		// being fed.
		long presentationTimeUs = mExtractor.getSampleTime();
		int decoderInputIndex = mAudioDecoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (decoderInputIndex >= 0) {
			ByteBuffer inputBuffer = mAudioDecoderInputBuffer[decoderInputIndex];
			inputBuffer.clear();
			inputBuffer.put(mReadBuffer);
			mAudioDecoder.queueInputBuffer(decoderInputIndex, 0, mReadBuffer.limit(),
				presentationTimeUs, 0);
			mAudioInputSampleCount++;
		}
		return decoderInputIndex >= 0;
	}

	private boolean feedVideoDecoder() {
		long presentationTimeUs = mExtractor.getSampleTime();
		int decoderInputIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (decoderInputIndex >= 0) {
			ByteBuffer inputBuffer = mVideoDecoderInputBuffer[decoderInputIndex];
			inputBuffer.clear();
			inputBuffer.put(mReadBuffer);
			mVideoDecoder.queueInputBuffer(decoderInputIndex, 0, mReadBuffer.limit(),
				presentationTimeUs, 0);
			mVideoInputSampleCount++;
		}
		return decoderInputIndex >= 0;
	}

	private boolean drainAudioDecoder() {
		boolean setDone = false;
		// Buffer array indices stay valid only until INFO_OUTPUT_BUFFERS_CHANGED, which refreshes
		// the array below.
		int decoderOutputIndex = mAudioDecoder.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);
		if (decoderOutputIndex >= 0) {
			ByteBuffer decoderOutputBuffer = mAudioDecoderOutputBuffer[decoderOutputIndex];
			// The output buffer is windowed to [offset, offset + size) so the callback sees only
			// valid bytes. The buffer is released after the callback returns, so the data must be
			// consumed inside it.
			decoderOutputBuffer.position(mAudioBufferInfo.offset);
			decoderOutputBuffer.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
			mCallback.onAudioSampleReady(decoderOutputBuffer, mAudioBufferInfo);
			mAudioDecoder.releaseOutputBuffer(decoderOutputIndex, false);
			if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				setDone = true;
			}
		} else if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no output available yet
		} else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			mAudioDecoderOutputBuffer = mAudioDecoder.getOutputBuffers();
		} else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			mAudioDecoder.getOutputFormat();
		} else {
			assert (false);
		}
		return setDone;
	}

	private boolean drainVideoDecoder() {
		boolean doRender = false;
		int decoderOutputIndex = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, TIMEOUT_USEC);
		if (decoderOutputIndex >= 0) {
			if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				return true;
			} else if (mVideoBufferInfo.size != 0) {
				doRender = true;
			}
			mVideoDecoder.releaseOutputBuffer(decoderOutputIndex, doRender);
			if (doRender) {
				// Rendering hands the frame to the surface. awaitNewImage() blocks until it
				// arrives, so the callback draws the current frame.
				mOutputSurface.awaitNewImage(); // wait until gl-surface updated
				mCallback.onVideoFrameReady(++mDecodedVideoFrameCount);
			}
		} else if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no output available yet
		} else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// output goes to the surface, buffers are not accessed
		} else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			mVideoDecoder.getOutputFormat();
		} else {
			assert (false);
		}
		return false;
	}

	private boolean signalAVDecoderEOS() {
		// End of stream is sent as an empty input buffer carrying the end-of-stream flag. A decoder
		// with no free input buffer yet is tried again on the next call; true once both have it.
		int inputBufferId = mIsVideoEOSQueued ? -1 : mVideoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (inputBufferId >= 0) {
			mVideoDecoder.queueInputBuffer(inputBufferId, 0, 0, 0L,
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			mIsVideoEOSQueued = true;
		}
		inputBufferId = mIsAudioEOSQueued ? -1 : mAudioDecoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (inputBufferId >= 0) {
			mAudioDecoder.queueInputBuffer(inputBufferId, 0, 0, 0L,
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			mIsAudioEOSQueued = true;
		}
		return mIsVideoEOSQueued && mIsAudioEOSQueued;
	}
}
