package com.ixbetia.platform.ixroria;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Image generator implemented in native code. Instances come from createImageGenerator, which
 * needs the zplkantai-native library loaded by BasicCollectionGenerator's static initializer.
 */
public abstract class ManualCollectionImageGenerator {

    public abstract void generatePersonalTitleImage(PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath);

    public abstract void generateTitleImage(TitleImageInfo imageInfo, String backgroundImagePath, String outputPath);

    public abstract void generateEndingLogoImage(String backgroundImagePath, String outputPath);


    public static native ManualCollectionImageGenerator createImageGenerator(ManualCollectionImageGeneratorContext context);

    /**
     * Wraps a native handle. A zero handle is rejected at construction.
     */
    private static final class CppProxy extends ManualCollectionImageGenerator {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes sure the native object is released only once, even when destroy and
         * finalize both run.
         */
        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object if destroy was never called explicitly.
         */
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void generatePersonalTitleImage(PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            // This check runs only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generatePersonalTitleImage(this.nativeRef, imageInfo, backgroundImagePath, outputPath);
        }

        @Override
        public void generateTitleImage(TitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateTitleImage(this.nativeRef, imageInfo, backgroundImagePath, outputPath);
        }

        @Override
        public void generateEndingLogoImage(String backgroundImagePath, String outputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateEndingLogoImage(this.nativeRef, backgroundImagePath, outputPath);
        }

        private native void nativeDestroy(long nativeRef);
        private native void native_generatePersonalTitleImage(long nativeRef, PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath);
        private native void native_generateTitleImage(long nativeRef, TitleImageInfo imageInfo, String backgroundImagePath, String outputPath);
        private native void native_generateEndingLogoImage(long nativeRef, String backgroundImagePath, String outputPath);
    }
}
