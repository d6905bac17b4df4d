/*
 * Offers one operation, appending a watermarked ending to a video, behind an abstract class with a
 * static factory. The factory always builds FFmpegEffectMaker, which chains ffmpeg steps from the
 * last frame of the input to a fast-started output and tracks every intermediate file so it can
 * delete them at the end. CppProxy instead forwards the same call to a native handle, and it frees
 * that handle at most once through destroy or finalization.
 */
package com.ixbetia.platform.ixroria;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.ixbetia.platform.ffmpeg.FFmpegVideoFrameExtractor;
import com.ixbetia.platform.ffmpeg.FFmpegVideoGenerator;
import com.ixbetia.platform.media.MediaComposer;
import com.ixroria.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public abstract class VideoEffectMaker {
    /**
     * CppProxy's native code is not part of this tree: this gives FFmpegEffectMaker, which works
     * with the Java ffmpeg pipeline.
     */
    public static VideoEffectMaker createVideoEffectMaker(String utilResDir) {
        return new FFmpegEffectMaker(utilResDir);
    }

    /**
     * In FFmpegEffectMaker, true means a regular file exists at outputPath once the pipeline has
     * run, and any exception along the way yields false.
     */
    public abstract boolean addEndingWatermark(String inputVideoPath, String watermarkPath, float strength, String outputPath);

    /**
     * Appends an ending to the video: its last frame, blurred up to the strength, with the
     * watermark in the middle and a silent sound track. The whole is fast-started into outputPath;
     * the temporary files, made next to the input, are removed.
     */
    private static final class FFmpegEffectMaker extends VideoEffectMaker {
        private static final String TAG = FFmpegEffectMaker.class.getSimpleName();
        /**
         * This sets the length of the appended ending, so the output is one second longer than the
         * input, give or take what the encoder rounds.
         */
        private static final int ENDING_DURATION_MS = 1000;
        // generateBlurVideoWithImage's frame size
        private static final int ENDING_WIDTH = 854;
        private static final int ENDING_HEIGHT = 480;

        /**
         * This directory is used only by the final fast-start step.
         */
        private final String mUtilResDir;

        FFmpegEffectMaker(String utilResDir) {
            mUtilResDir = utilResDir;
        }

        @Override
        public boolean addEndingWatermark(String inputVideoPath, String watermarkPath, float strength, String outputPath) {
            // The context comes from App's static field rather than from the caller, so App.ctx
            // must be set before this runs.
            Context context = App.ctx;
            // Each path is added right after its step returns, so the finally block deletes
            // exactly the files made so far, even when a later step throws.
            List<String> tmpFiles = new ArrayList<>();
            try {
                String lastFrame = FFmpegVideoFrameExtractor.extractLast(context, inputVideoPath);
                tmpFiles.add(lastFrame);
                String blurVideo = FFmpegVideoGenerator.generateBlurVideoWithImage(context, lastFrame, strength, ENDING_DURATION_MS);
                tmpFiles.add(blurVideo);

                // Setting inJustDecodeBounds reads only the image size without allocating pixels.
                // The watermark is then centred on an 854x480 frame: a 200x100 image lands at
                // ((854-200)/2, (480-100)/2) = (327, 190), and integer division drops any half
                // pixel.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(watermarkPath, options);
                Point position = new Point((ENDING_WIDTH - options.outWidth) / 2, (ENDING_HEIGHT - options.outHeight) / 2);
                String ending = FFmpegVideoGenerator.generateVideoWithWatermark(context, blurVideo,
                        Collections.singletonList(new FFmpegVideoGenerator.Watermark(watermarkPath, position)));
                tmpFiles.add(ending);
                // A silent track gives the ending an audio stream before it is joined to the
                // input.
                String endingWithSound = FFmpegVideoGenerator.addEmptyAudioTrack(context, ending);
                tmpFiles.add(endingWithSound);

                // The order of the list is the playback order, input first and ending second; both
                // are converted with getTS before concatVideos joins them.
                List<String> tsVideos = new ArrayList<>();
                tsVideos.add(FFmpegVideoGenerator.getTS(context, inputVideoPath));
                tsVideos.add(FFmpegVideoGenerator.getTS(context, endingWithSound));
                tmpFiles.addAll(tsVideos);
                String concatVideo = FFmpegVideoGenerator.concatVideos(context, tsVideos);
                tmpFiles.add(concatVideo);

                // The listener only logs progress, and the fast-start call writes the final file
                // to outputPath.
                new MediaComposer(new MediaComposer.MediaComposerProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        Log.d(TAG, "fast start progress:" + progress);
                    }
                }).ffmpegFastStart(context, mUtilResDir, concatVideo, outputPath);
                // Success is judged by the presence of the output file, not by any result from the
                // composer.
                return new File(outputPath).isFile();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // outputPath and inputVideoPath are never in tmpFiles, so only intermediates are
                // removed. The result of delete is ignored, so a file that cannot be removed is
                // left behind without notice.
                for (String path : tmpFiles) {
                    new File(path).delete();
                }
            }
        }
    }

    /**
     * Wraps a native object handle, and the constructor rejects a zero handle.
     */
    private static final class CppProxy extends VideoEffectMaker {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet lets only the first caller see false, so nativeDestroy runs once even if
            // destroy is called again, from another thread, or later by finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Finalization frees the native handle when destroy was never called explicitly.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public boolean addEndingWatermark(String inputVideoPath, String watermarkPath, float strength, String outputPath) {
            // This check runs only when assertions are enabled; otherwise the call goes straight
            // through to the native method.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addEndingWatermark(this.nativeRef, inputVideoPath, watermarkPath, strength, outputPath);
        }

        private native void nativeDestroy(long nativeRef);
        private native boolean native_addEndingWatermark(long nativeRef, String inputVideoPath, String watermarkPath, float strength, String outputPath);
    }
}
