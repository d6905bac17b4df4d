package com.ixbetia.platform.ixroria;

import com.ixroria.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unlike com.ixbetia.platform.ffmpeg.FFmpegProcessor, which runs command lines itself, this class
 * hands each operation to native code (CppProxy) or, without it, to one command line each. Every
 * operation takes input and output file paths and returns no value.
 */
@SuppressWarnings("ALL")
public abstract class FfmpegProcessor {
    /**
     * CppProxy's native code is not part of this tree: this gives CommandLineProcessor.
     */
    public static FfmpegProcessor createFfmpegProcessor() {
        return new CommandLineProcessor();
    }

    public abstract void getImageFromVideo(
            String videoFile,
            float time,
            String imageFile);

    public abstract void generateVideoWithImage(
            String imageFile,
            int duration,
            String videoFile);

    public abstract void addWatermarks(
            String inputFile,
            FfmpegWatermark watermark,
            String outputFile);

    public abstract void generateLoopAudio(
            String inputFile,
            int loopCount,
            String outputFile);

    /**
     * Takes both a loop count and a length in milliseconds. How native code combines the two is
     * not decided here.
     */
    public abstract void generateLoopAudioWithDuration(
            String inputFile,
            int loopCount,
            int durationMs,
            String outputFile);

    public abstract void extractAudioFromVideo(
            String inputFile,
            int vol,
            String outputFile);

    public abstract void mixAudio(
            String inputFile1,
            String inputFile2,
            String outputFile);

    public abstract void generateFadeOutAudio(
            String inputFile,
            int duration,
            int fadeOutTime,
            String outputFile);

    public abstract void muxVideoAndAudio(
            String videoFile,
            String audioFile,
            String outputFile);

    public abstract void moveMoovFlgToBeginning(
            String inputFile,
            String outputFile);

    public abstract void getTs(
            String inputFile,
            String outputFile);

    /**
     * The list is passed to native code as the same ArrayList object, with no copy made.
     */
    public abstract void concatVideos(
            ArrayList<String> inputFiles,
            String outputFile);

    public abstract void generateBlurVideo(
            String inputFile,
            int blurValue,
            String outputFile);

    public abstract void trimVideo(
            String inputFile,
            int duration,
            String outputFile);

    public abstract void makeAudioSilent(
            String inputFile,
            String outputFile);

    /**
     * Runs each operation as one ffmpeg command line through com.ixbetia.platform.ffmpeg's
     * FFmpegProcessor, blocking until it ends. Durations are in milliseconds.
     */
    private static final class CommandLineProcessor extends FfmpegProcessor {

        @Override
        public void getImageFromVideo(String videoFile, float time, String imageFile) {
            run(imageFile, "-ss %.3f -i %s -f image2 -vframes 1 -y %s", time, videoFile, imageFile);
        }

        @Override
        public void generateVideoWithImage(String imageFile, int duration, String videoFile) {
            run(videoFile, "-ar 44100 -ac 1 -f s16le -i /dev/zero -loop 1 -i %s -c:v libx264 -t %.3f -pix_fmt yuv420p -r 30 -strict -2 -y %s",
                    imageFile, duration / 1000f, videoFile);
        }

        @Override
        public void addWatermarks(String inputFile, FfmpegWatermark watermark, String outputFile) {
            run(outputFile, "-i %s -i %s -filter_complex overlay=%d:%d -c:a copy -y %s", inputFile,
                    watermark.getImagePath(), watermark.getX(), watermark.getY(), outputFile);
        }

        @Override
        public void generateLoopAudio(String inputFile, int loopCount, String outputFile) {
            run(outputFile, "-i %s -c copy -y %s", loop(inputFile, loopCount), outputFile);
        }

        @Override
        public void generateLoopAudioWithDuration(String inputFile, int loopCount, int durationMs, String outputFile) {
            run(outputFile, "-i %s -t %.3f -c copy -y %s", loop(inputFile, loopCount), durationMs / 1000f, outputFile);
        }

        @Override
        public void extractAudioFromVideo(String inputFile, int vol, String outputFile) {
            run(outputFile, "-i %s -vn -af volume=%d/256 -strict experimental -y %s", inputFile, vol, outputFile);
        }

        @Override
        public void mixAudio(String inputFile1, String inputFile2, String outputFile) {
            run(outputFile, "-i %s -i %s -filter_complex [0:a][1:a]amerge=inputs=2[aout] -map [aout] -strict experimental -y %s",
                    inputFile1, inputFile2, outputFile);
        }

        @Override
        public void generateFadeOutAudio(String inputFile, int duration, int fadeOutTime, String outputFile) {
            run(outputFile, "-i %s -af afade=t=out:st=%.3f:d=%.3f -strict experimental -ac 1 -y %s", inputFile,
                    (duration - fadeOutTime) / 1000f, fadeOutTime / 1000f, outputFile);
        }

        @Override
        public void muxVideoAndAudio(String videoFile, String audioFile, String outputFile) {
            run(outputFile, "-i %s -i %s -c:v copy -c:a aac -map 0:v -map 1:a -strict experimental -y %s",
                    videoFile, audioFile, outputFile);
        }

        @Override
        public void moveMoovFlgToBeginning(String inputFile, String outputFile) {
            run(outputFile, "-i %s -codec copy -map 0 -movflags +faststart -y %s", inputFile, outputFile);
        }

        @Override
        public void getTs(String inputFile, String outputFile) {
            run(outputFile, "-i %s -c copy -bsf:v h264_mp4toannexb -f mpegts -y %s", inputFile, outputFile);
        }

        @Override
        public void concatVideos(ArrayList<String> inputFiles, String outputFile) {
            run(outputFile, "-i concat:%s -c:v copy -c:a copy -bsf:a aac_adtstoasc -y %s",
                    android.text.TextUtils.join("|", inputFiles), outputFile);
        }

        @Override
        public void generateBlurVideo(String inputFile, int blurValue, String outputFile) {
            run(outputFile, "-i %s -vf boxblur=%d -c:a copy -y %s", inputFile, blurValue, outputFile);
        }

        @Override
        public void trimVideo(String inputFile, int duration, String outputFile) {
            run(outputFile, "-i %s -t %.3f -y %s", inputFile, duration / 1000f, outputFile);
        }

        @Override
        public void makeAudioSilent(String inputFile, String outputFile) {
            run(outputFile, "-ar 44100 -ac 1 -f s16le -i /dev/zero -i %s -c:v copy -map 1:v -map 0:a -shortest -strict -2 -y %s",
                    inputFile, outputFile);
        }

        private static String loop(String inputFile, int loopCount) {
            String input = "concat:" + inputFile;
            for (int i = 1; i < loopCount; i++) {
                input += "|" + inputFile;
            }
            return input;
        }

        private static void run(String outputFile, String format, Object... args) {
            com.ixbetia.platform.ffmpeg.FFmpegProcessor ffmpeg = new com.ixbetia.platform.ffmpeg.FFmpegProcessor(
                    App.ctx, new File(outputFile).getParent(), null);
            ffmpeg.appendCmd(String.format(Locale.US, format, args));
            ffmpeg.invoke();
        }
    }

    /**
     * Wraps a native object handle. A zero handle is rejected at construction, so nativeRef is
     * always nonzero.
     */
    private static final class CppProxy extends FfmpegProcessor {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes the native object be released at most once, no matter how many threads
         * call this or whether finalize calls it again.
         */
        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object when destroy() was never called explicitly.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void getImageFromVideo(
                String videoFile, float time, String imageFile) {
            // Using the object after destroy() is not allowed. This assert, like the ones in the
            // other overrides, runs only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_getImageFromVideo(this.nativeRef, videoFile, time, imageFile);
        }

        private native void native_getImageFromVideo(long _nativeRef, String videoFile, float time, String imageFile);

        @Override
        public void generateVideoWithImage(
                String imageFile, int duration, String videoFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateVideoWithImage(this.nativeRef, imageFile, duration, videoFile);
        }

        private native void native_generateVideoWithImage(long _nativeRef, String imageFile, int duration, String videoFile);

        @Override
        public void addWatermarks(
                String inputFile, FfmpegWatermark watermark, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addWatermarks(this.nativeRef, inputFile, watermark, outputFile);
        }

        private native void native_addWatermarks(long _nativeRef, String inputFile, FfmpegWatermark watermark, String outputFile);

        @Override
        public void generateLoopAudio(
                String inputFile, int loopCount, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateLoopAudio(this.nativeRef, inputFile, loopCount, outputFile);
        }

        private native void native_generateLoopAudio(long _nativeRef, String inputFile, int loopCount, String outputFile);

        @Override
        public void generateLoopAudioWithDuration(
                String inputFile, int loopCount, int durationMs, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateLoopAudioWithDuration(this.nativeRef, inputFile, loopCount, durationMs, outputFile);
        }

        private native void native_generateLoopAudioWithDuration(long _nativeRef, String inputFile, int loopCount, int durationMs, String outputFile);

        @Override
        public void extractAudioFromVideo(
                String inputFile, int vol, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_extractAudioFromVideo(this.nativeRef, inputFile, vol, outputFile);
        }

        private native void native_extractAudioFromVideo(long _nativeRef, String inputFile, int vol, String outputFile);

        @Override
        public void mixAudio(
                String inputFile1, String inputFile2, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_mixAudio(this.nativeRef, inputFile1, inputFile2, outputFile);
        }

        private native void native_mixAudio(long _nativeRef, String inputFile1, String inputFile2, String outputFile);

        @Override
        public void generateFadeOutAudio(
                String inputFile, int duration, int fadeOutTime, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateFadeOutAudio(this.nativeRef, inputFile, duration, fadeOutTime, outputFile);
        }

        private native void native_generateFadeOutAudio(long _nativeRef, String inputFile, int duration, int fadeOutTime, String outputFile);

        @Override
        public void muxVideoAndAudio(
                String videoFile, String audioFile, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_muxVideoAndAudio(this.nativeRef, videoFile, audioFile, outputFile);
        }

        private native void native_muxVideoAndAudio(long _nativeRef, String videoFile, String audioFile, String outputFile);

        @Override
        public void moveMoovFlgToBeginning(
                String inputFile, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_moveMoovFlgToBeginning(this.nativeRef, inputFile, outputFile);
        }

        private native void native_moveMoovFlgToBeginning(long _nativeRef, String inputFile, String outputFile);

        @Override
        public void getTs(
                String inputFile, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_getTs(this.nativeRef, inputFile, outputFile);
        }

        private native void native_getTs(long _nativeRef, String inputFile, String outputFile);

        @Override
        public void concatVideos(
                ArrayList<String> inputFiles, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_concatVideos(this.nativeRef, inputFiles, outputFile);
        }

        private native void native_concatVideos(long _nativeRef, ArrayList<String> inputFiles, String outputFile);

        @Override
        public void generateBlurVideo(
                String inputFile, int blurValue, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateBlurVideo(this.nativeRef, inputFile, blurValue, outputFile);
        }

        private native void native_generateBlurVideo(long _nativeRef, String inputFile, int blurValue, String outputFile);

        @Override
        public void trimVideo(
                String inputFile, int duration, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_trimVideo(this.nativeRef, inputFile, duration, outputFile);
        }

        private native void native_trimVideo(long _nativeRef, String inputFile, int duration, String outputFile);

        @Override
        public void makeAudioSilent(
                String inputFile, String outputFile) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_makeAudioSilent(this.nativeRef, inputFile, outputFile);
        }

        private native void native_makeAudioSilent(long _nativeRef, String inputFile, String outputFile);

        private native void nativeDestroy(long nativeRef);
    }
}
