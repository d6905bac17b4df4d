/*
 * Media operations such as frame grab, image-to-video, watermarking, audio looping, mixing,
 * fading, muxing, concatenation, blur, trimming and muting. Each is implemented by native code
 * behind CppProxy. Every public call on the proxy asserts that the object has not been destroyed.
 * It then passes nativeRef with its arguments unchanged to the native method of the same name. No
 * result comes back through a return value, so the output file is the only product visible from
 * Java. Callers own the lifetime of the proxy: destroy() frees the native object, and finalization
 * frees it if destroy() was never called.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unlike com.ixbetia.platform.ffmpeg.FFmpegProcessor, which runs command lines itself, this class
 * hands each operation to native code. Every operation takes input and output file paths and
 * returns no value.
 */
@SuppressWarnings("ALL")
public abstract class FfmpegProcessor {
    /**
     * The native side builds the instance, since CppProxy's constructor is private to this class.
     */
    public static native FfmpegProcessor createFfmpegProcessor();

    /**
     * time is the only float argument among these operations; it is passed as is, with no range
     * check on this side.
     */
    public abstract void getImageFromVideo(
            String videoFile,
            float time,
            String imageFile);

    /**
     * Opposite in direction to getImageFromVideo: the image is the input and videoFile is the
     * output.
     */
    public abstract void generateVideoWithImage(
            String imageFile,
            int duration,
            String videoFile);

    /**
     * The whole FfmpegWatermark object is passed to native code, which reads its contents there.
     */
    public abstract void addWatermarks(
            String inputFile,
            FfmpegWatermark watermark,
            String outputFile);

    /**
     * Repeats the input loopCount times; the variant below also takes a durationMs.
     */
    public abstract void generateLoopAudio(
            String inputFile,
            int loopCount,
            String outputFile);

    /**
     * The same as generateLoopAudio with an extra durationMs, the only argument here whose name
     * gives a unit.
     */
    public abstract void generateLoopAudioWithDuration(
            String inputFile,
            int loopCount,
            int durationMs,
            String outputFile);

    /**
     * vol is an int passed through unchanged; its scale is set by the native side.
     */
    public abstract void extractAudioFromVideo(
            String inputFile,
            int vol,
            String outputFile);

    /**
     * Takes exactly two inputs; mixing more needs repeated calls that feed one output in as the
     * next input.
     */
    public abstract void mixAudio(
            String inputFile1,
            String inputFile2,
            String outputFile);

    /**
     * Takes both a total duration and a fadeOutTime as ints, with no check here that one fits
     * inside the other.
     */
    public abstract void generateFadeOutAudio(
            String inputFile,
            int duration,
            int fadeOutTime,
            String outputFile);

    /**
     * Takes the video and audio as separate files and writes one combined output.
     */
    public abstract void muxVideoAndAudio(
            String videoFile,
            String audioFile,
            String outputFile);

    /**
     * Takes only two paths and no options, as do getTs and makeAudioSilent.
     */
    public abstract void moveMoovFlgToBeginning(
            String inputFile,
            String outputFile);

    public abstract void getTs(
            String inputFile,
            String outputFile);

    /**
     * The list is handed to native code as is; the ArrayList type is required, not any List.
     */
    public abstract void concatVideos(
            ArrayList<String> inputFiles,
            String outputFile);

    /**
     * blurValue is passed unchecked; zero or negative values reach native code unchanged.
     */
    public abstract void generateBlurVideo(
            String inputFile,
            int blurValue,
            String outputFile);

    /**
     * duration is an int with no lower bound enforced on this side.
     */
    public abstract void trimVideo(
            String inputFile,
            int duration,
            String outputFile);

    /**
     * Writes its result to a separate outputFile rather than changing inputFile.
     */
    public abstract void makeAudioSilent(
            String inputFile,
            String outputFile);

    /**
     * Follows the same handle pattern as CollectionMaker's proxy: a non-zero native reference, an
     * atomic destroyed flag, and once-only release.
     */
    private static final class CppProxy extends FfmpegProcessor {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle fails fast here, before any native call can be made with it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // Only the first caller sees false from getAndSet and frees the native object; later
            // calls return without doing anything.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Frees the native object for proxies that were never destroyed explicitly, using the same
         * once-only path.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void getImageFromVideo(
                String videoFile, float time, String imageFile) {
            // The assert runs only with assertions enabled; otherwise the stored nativeRef goes to
            // native code even after destroy().
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_getImageFromVideo(this.nativeRef, videoFile, time, imageFile);
        }

        /**
         * Native entry points take the handle first, followed by the public method's arguments in
         * the same order.
         */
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

        /**
         * Its signature also uses ArrayList, so the list passes to native code without conversion.
         */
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

        /**
         * Called only from destroy(), behind the destroyed flag.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
