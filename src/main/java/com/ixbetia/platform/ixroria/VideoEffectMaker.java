package com.ixbetia.platform.ixroria;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public abstract class VideoEffectMaker {
    /**
     * Implemented in native code. The returned instance is a CppProxy bound to a native object.
     */
    public static native VideoEffectMaker createVideoEffectMaker(String utilResDir);

    public abstract boolean addEndingWatermark(String inputVideoPath, String watermarkPath, float strength, String outputPath);

    private static final class CppProxy extends VideoEffectMaker {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle is rejected, so every proxy owns a live native object from construction
         * on.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes the first caller the only one to free the native object. Repeat or
         * concurrent calls, including the one from finalize, do nothing.
         */
        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Fallback release for proxies that were never destroyed explicitly.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public boolean addEndingWatermark(String inputVideoPath, String watermarkPath, float strength, String outputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addEndingWatermark(this.nativeRef, inputVideoPath, watermarkPath, strength, outputPath);
        }

        private native void nativeDestroy(long nativeRef);
        private native boolean native_addEndingWatermark(long nativeRef, String inputVideoPath, String watermarkPath, float strength, String outputPath);
    }
}
