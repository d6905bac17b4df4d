package com.ixbetia.platform.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.Matrix;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.ixbetia.platform.ffmpeg.FFmpegProcessor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to compose multiple MP4 media files into one single file. Files with the
 * same encoding settings are appended directly; otherwise they are decoded and re-encoded.
 */
public class MediaComposer implements MediaFileReader.MediaFileReaderCallback, Runnable {
	private static final String TAG = "MediaComposer";

	private static final boolean VERBOSE = false;
	private static final String OUTPUT_VIDEO_MIME = "video/avc";
	private static final String OUTPUT_AUDIO_MIME = "audio/mp4a-latm";

	private static final int IFRAME_INTERVAL = 1; // 1 seconds between I-frames

	private List<String> mInputFiles;
	private List<MediaInfoExtractor.MediaInfo> mInputFileInfos;
	private String mOutputFile;
	private MediaInfoExtractor.MediaInfo mOutputFileInfo;

	// use for GL
	private float[] mCurrentMVPMatrix = new float[16];

	// reader, writer and callback
	private MediaFileReader mCurrentReader;
	private MediaFileWriter mWriter;
	private MediaComposerProgressListener mProgressListener;
	private int mCurrentFileIndex;

	// output surface for GL
	private OutputSurface mOutputSurface;

	/**
	 * Set by cancel(), which may run on a thread other than the composer thread; it is read before
	 * each file, to stop re-encoding, and after the writer finishes, to decide whether to report 100.
	 */
	private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
	private Exception mException;

	/**
	 * Interface to mark the progress of compositing.
	 */
	public interface MediaComposerProgressListener {
		void onProgress(int progress);
	}

	/**
	 * The listener is required, and null is rejected with an exception even when assertions are
	 * disabled.
	 */
	public MediaComposer(MediaComposerProgressListener listener) throws NullPointerException {
		assert listener != null;
		if (listener == null) {
			throw new NullPointerException("Progress listener cannot be null");
		}
		mProgressListener = listener;
	}

	@Override
	public void run() {
		try {
			composeFilesInternal();
		} catch (Exception ex) {
			mException = ex;
		}
	}

	/**
	 * This method composes the files on a worker thread and blocks until it is done
	 * @param inputFiles input mp4 file name
	 * @param outputFile target output file name
	 * @throws Exception
	 */
	public void composeFiles(List<String> inputFiles, String outputFile) throws Exception {
		try {
			mInputFiles = inputFiles;
			mOutputFile = outputFile;
			// The work runs on its own thread while the caller blocks in join(); an exception
			// thrown on that thread is stored in mException by run() and rethrown below.
			Thread composerRunner = new Thread(this, "MediaComposerThread");
			composerRunner.start();
			composerRunner.join();
		} catch (InterruptedException interEx) {
			// The caller stops waiting, so composing is canceled and the interrupt is passed on.
			cancel();
			throw interEx;
		}

		if (mException != null) {
			throw mException;
		}
	}

	private void composeFilesInternal() throws IOException {
		List<MediaInfoExtractor.MediaInfo> fileInfos = getVideoMediaInfo(mInputFiles);

		// The fast path needs every file to match the first file's settings; a single mismatch
		// sends all files through decode and re-encode.
		if(canFastComposing(fileInfos)) {
			fastComposing(fileInfos, mOutputFile);
		} else {
			MediaInfoExtractor.MediaInfo outputFileInfo = determineOutputFileInfo(fileInfos);
			outputFileInfo.filePath = mOutputFile;
			reencodingComposing(fileInfos, outputFileInfo);
		}
	}

	private void fastComposing(List<MediaInfoExtractor.MediaInfo> fileInfos, String outFile) throws IOException {
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();
		mProgressListener.onProgress(0);
		for (MediaInfoExtractor.MediaInfo info : fileInfos) {
			Movie m = MovieCreator.build(info.filePath);
			for (Track t : m.getTracks()) {
				// Tracks are grouped by handler type and appended in input order; tracks of any
				// other handler type are left out of the output.
				if (t.getHandler().equals("soun")) {
					audioTracks.add(t);
				}
				if (t.getHandler().equals("vide")) {
					videoTracks.add(t);
				}
			}
		}
		mProgressListener.onProgress(30);


		Movie result = new Movie();

		// A media kind that no input has is omitted instead of being built from an empty track
		// array.
		if (audioTracks.size() > 0) {
			result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
		}



		Container out = new DefaultMp4Builder().build(result);
		// Progress values 0, 30, 70 and 100 are fixed milestones, not measured amounts.
		mProgressListener.onProgress(70);
		FileChannel fc = new RandomAccessFile(outFile, "rw").getChannel();
		try {
			// An earlier, longer file at this path must not leave its tail behind the new one.
			fc.truncate(0);
			out.writeContainer(fc);
		} finally {
			fc.close();
		}
		mProgressListener.onProgress(100);
	}

	private List<MediaInfoExtractor.MediaInfo> getVideoMediaInfo(List<String> inputFiles) throws IOException {
		List<MediaInfoExtractor.MediaInfo> fileInfos = new ArrayList<MediaInfoExtractor.MediaInfo>();
		for (String filePath : inputFiles) {
			MediaInfoExtractor.MediaInfo fileInfo = MediaInfoExtractor.extract(filePath);
			fileInfos.add(fileInfo);
		}

		return fileInfos;
	}

	/**
	 * The first file is the reference, so one file always passes. An empty list fails at get(0)
	 * when assertions are disabled.
	 */
	private boolean canFastComposing(List<MediaInfoExtractor.MediaInfo> fileInfos) {
		assert fileInfos.size() > 0;
		MediaInfoExtractor.MediaInfo targetMediaInfo = fileInfos.get(0);

		for(int i = 1; i < fileInfos.size(); i++) {
			if (!hasSameEncodingSetting(fileInfos.get(i), targetMediaInfo)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only rotation, MIME types, codec specific data, sample rate and channel count are compared.
	 * Resolution and bit rates are not compared directly.
	 */
	private boolean hasSameEncodingSetting(MediaInfoExtractor.MediaInfo source,
										   MediaInfoExtractor.MediaInfo target) {
		return (source.degree == target.degree) &&
			(source.videoMime.equals(target.videoMime)) &&
			Arrays.equals(source.videoCsd0, target.videoCsd0) &&
			Arrays.equals(source.videoCsd1, target.videoCsd1) &&
			(source.audioMime.equals(target.audioMime)) &&
			Arrays.equals(source.audioCsd0, target.audioCsd0) &&
			(source.sampleRate == target.sampleRate) &&
			(source.channelCount == target.channelCount);
	}

	/**
	 * Output uses the largest pixel area and highest video bit rate of all inputs. For example,
	 * inputs of 1280x720 at 4 Mbps and 1920x1080 at 2 Mbps give 1920x1080 at 4 Mbps.
	 */
	private MediaInfoExtractor.MediaInfo determineOutputFileInfo(
		List<MediaInfoExtractor.MediaInfo> fileInfos) {
		MediaInfoExtractor.MediaInfo outputFileInfo = new MediaInfoExtractor.MediaInfo();
		// Inputs of 90 and 270 keep the first file's 90, but any input at 0 or 180 sets the output
		// to 0.
		outputFileInfo.degree = fileInfos.get(0).degree;
		for (MediaInfoExtractor.MediaInfo fileInfo : fileInfos) {
			// if input files have horizontal and vertical video, the output file should be
			// horizontal and the degree should be 0
			if (fileInfo.degree == 0 || fileInfo.degree == 180) {
				outputFileInfo.degree = 0;
			}
			if (fileInfo.width * fileInfo.height > outputFileInfo.width * outputFileInfo.height) {
				outputFileInfo.width = fileInfo.width;
				outputFileInfo.height = fileInfo.height;
			}

			if (fileInfo.videoBitRate > outputFileInfo.videoBitRate) {
				outputFileInfo.videoBitRate = fileInfo.videoBitRate;
			}
		}

		// always use horizontal output
		if (outputFileInfo.width < outputFileInfo.height) {
			// For example, 720x1280 becomes 1280x720.
			int tmp = outputFileInfo.width;
			outputFileInfo.width = outputFileInfo.height;
			outputFileInfo.height = tmp;
		}

		// Frame rate and audio sample rate are fixed whatever the inputs use.
		outputFileInfo.frameRate = 30;

		// audio is encoded at 64 kbps, mono
		outputFileInfo.audioBitRate = 64 * 1000;
		outputFileInfo.channelCount = 1;

		outputFileInfo.sampleRate = 44100;

		return outputFileInfo;
	}

	private void reencodingComposing(List<MediaInfoExtractor.MediaInfo> fileInfos,
									 MediaInfoExtractor.MediaInfo outputFileInfo) throws IOException {
		mWriter = new MediaFileWriter(outputFileInfo.filePath);

		MediaFormat outputVideoFormat =
			MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME, outputFileInfo.width,
				outputFileInfo.height);
		// The encoder takes its frames from an input surface drawn with GL, not from byte buffers.
		outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFileInfo.videoBitRate);
		outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFileInfo.frameRate);
		outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		MediaFormat outputAudioFormat =
			MediaFormat.createAudioFormat(OUTPUT_AUDIO_MIME, outputFileInfo.sampleRate,
				outputFileInfo.channelCount);
		outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
			MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFileInfo.audioBitRate);

		mWriter.setup(outputVideoFormat, outputAudioFormat, outputFileInfo.degree);

		// Kept in fields because the reader callbacks read them while readAVTracks() runs.
		mInputFileInfos = fileInfos;
		mOutputFileInfo = outputFileInfo;

		// start
		mOutputSurface = new OutputSurface();
		mProgressListener.onProgress(0);
		mCurrentFileIndex = 0;
		boolean filesDone = false;
		try {
			for (MediaInfoExtractor.MediaInfo fileInfo : fileInfos) {
				// A cancel stops composing before the next file is opened.
				if (mIsCanceled.get()) {
					break;
				}
				// The matrix must be set before reading starts, because every frame callback draws
				// with it.
				updateMVPMatrix(fileInfo);
				mCurrentReader = new MediaFileReader(this);
				try {
					mCurrentReader.open(fileInfo.filePath, mOutputSurface);
					mCurrentReader.readAVTracks();
				} finally {
					// Closed also when the file fails to open or read, so its decoders are released.
					mCurrentReader.close();
					// Cleared so that cancel() no longer forwards to a reader that has been closed.
					mCurrentReader = null;
				}
				mCurrentFileIndex++;
				// Dividing by count + 1 keeps the loop below 100. For example, 3 files report 25, 50
				// and 75.
				mProgressListener.onProgress(mCurrentFileIndex * 100 / (fileInfos.size() + 1));
			}
			filesDone = true;
		} finally {
			// close the writer and release the output surface, also when a file fails or the
			// writer can't finish; a failed file keeps its own error, as a muxer that never
			// started can't stop
			try {
				mWriter.finish();
			} catch (RuntimeException ex) {
				if (filesDone) {
					throw ex;
				}
			} finally {
				mWriter = null;
				mOutputSurface.release();
				mOutputSurface = null;
			}
		}
		if (!mIsCanceled.get()) {
			mProgressListener.onProgress(100);
		}

		mInputFileInfos = null;
		mInputFiles = null;
	}

	public void cancel() {
		mIsCanceled.compareAndSet(false, true);
		// Read once: the composer thread may clear the field at any time.
		MediaFileReader reader = mCurrentReader;
		if (reader != null) {
			reader.cancelRead();
		}
	}

	/**
	 * Builds the matrix used to draw each frame of this file. For a portrait input in a landscape
	 * output, x is scaled by (height / output width) squared. For example, 720 / 1280 = 0.5625,
	 * squared is about 0.316. The matrix is then rotated by the output degree about z.
	 */
	private void updateMVPMatrix(MediaInfoExtractor.MediaInfo fileInfo) {
		float xRatio = 1.0f;
		// if input-portrait, output-landscape
		if ((fileInfo.degree == 90 || fileInfo.degree == 270)
			&& (mOutputFileInfo.degree == 0 || mOutputFileInfo.degree == 180)) {
			xRatio = ((float)fileInfo.height) / mOutputFileInfo.width;
			xRatio *= xRatio;
		}
		Matrix.setIdentityM(mCurrentMVPMatrix, 0);
		Matrix.scaleM(mCurrentMVPMatrix, 0, xRatio, 1.0f, 1.0f);
		Matrix.rotateM(mCurrentMVPMatrix, 0, mOutputFileInfo.degree, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * This method will run an FFmpeg command that copies the input streams without re-encoding
	 * and moves the moov atom to the front of the output file
	 * @param context context
	 * @param libPath path passed to the FFmpeg processor
	 * @param inPath inPath
	 * @param outPath outpath
	 * @throws Exception never in practice: a failed FFmpeg command is only logged
	 */
	public void ffmpegFastStart(Context context, String libPath, String inPath, String outPath) throws
		Exception {
		// FFmpeg progress is reported to the same listener as composing.
		FFmpegProcessor processor = new FFmpegProcessor(context, libPath, mProgressListener);
		// -map 0 keeps every stream of the input, not only one stream of each type.
		String ffmpegCmd = String.format("-i %s -codec copy -map 0 -movflags +faststart -y %s", inPath,
			outPath);
		processor.appendCmd(ffmpegCmd);
		processor.invoke();
	}

	@Override
	public void onVideoFrameReady(int totalFrameIndex) {
		// The frame index restarts at 1 for each file, and mCurrentFileIndex selects that file's
		// info.
		MediaInfoExtractor.MediaInfo currentFileInfo = mInputFileInfos.get(mCurrentFileIndex);
		assert(totalFrameIndex <= currentFileInfo.totalFrames);
		if (totalFrameIndex <= currentFileInfo.totalFrames) {
			// fade in over the first 10 frames of every file but the first, and fade out over
			// the last 10 frames of every file but the last
			float alpha = 1.0f;
			// Fade in runs 0.1 at frame 1 up to 1.0 at frame 10. With 300 frames, fade out gives
			// 0.5 at frame 295 and 0 at frame 300. In a file of 20 frames or fewer, fade in wins
			// where both ranges overlap.
			if (totalFrameIndex <= 10 && mCurrentFileIndex != 0) {
				alpha = Math.min(1.0f, totalFrameIndex * 0.1f);
			} else if (currentFileInfo.totalFrames - totalFrameIndex <= 10 &&
				mCurrentFileIndex < mInputFileInfos.size() - 1) {
				alpha = Math.min(1.0f, (currentFileInfo.totalFrames - totalFrameIndex) * 0.1f);
			}
			mOutputSurface.drawImage(mCurrentMVPMatrix, alpha);
			// Draw first: the encoder takes whatever the surface holds when the frame is written.
			mWriter.writeOneVideoFrameFromSurface();
		}
	}

	@Override
	public void onAudioSampleReady(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		// Only the decoded bytes are passed on; the buffer info is not forwarded.
		mWriter.writeOneAudioSample(buffer);
	}

	@Override
	public void onError() {

	}

	@Override
	public void onFinished() {

	}
}
