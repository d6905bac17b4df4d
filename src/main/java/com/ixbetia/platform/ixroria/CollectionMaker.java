/*
 * Declares one operation for each kind of collection video. Each takes its own template
 * parameters, a CollectionTemplateConfig and an output path, and cancel() stops work. The factory
 * builds the generator from the application context App.ctx and the working directory of the maker
 * context. It also wraps the caller's progress listener so that each generator progress value
 * reaches progressUpdate. CppProxy wraps a native handle, forwards each call with that handle, and
 * releases it at most once through destroy or finalization.
 */
package com.ixbetia.platform.ixroria;

import com.ixroria.App;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the collection videos. CppProxy forwards every call to native code, which is not part of
 * this tree; createCollectionMaker gives the Java ffmpeg pipeline, BasicCollectionGenerator.
 */
@SuppressWarnings("ALL")
public abstract class CollectionMaker {
    /**
     * The listener is called without a null check whenever progress is reported, so a non-null
     * listener is required. collectionMakerContext must also be non-null for its working directory
     * to be read.
     */
    public static CollectionMaker createCollectionMaker(
            CollectionMakerContext collectionMakerContext,
            CollectionVideoComposer collectionVideoComposer,
            VideoUtils videoUtils,
            final CollectionMakerProgressListener collectionMakerProgressListener) {
        // The anonymous adapter passes each progress int through unchanged.
        return new BasicCollectionGenerator(App.ctx, new BasicCollectionGenerator.CollectionGeneratorProgressListener() {
            @Override
            public void onProgress(int progress) {
                collectionMakerProgressListener.progressUpdate(progress);
            }
        }, collectionMakerContext.getWorkingDir());
    }

    /**
     * Each make method returns whether that collection was made. Only
     * makeGameRecapCollection also takes a CollectionSportType.
     */
    public abstract boolean makeGameRecapCollection(
            GameRecapTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath,
            CollectionSportType sportType);

    public abstract boolean makePersonalHighlightCollection(
            PersonalHighlightTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    public abstract boolean makeSoccerTeamCollection(
            SoccerTeamTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    public abstract boolean makeSoccerPlayerCollection(
            SoccerPlayerTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    public abstract boolean makeSoccerManualGameCollection(
            SoccerManualGameTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    public abstract boolean makeSoccerManualPersonalCollection(
            SoccerManualPersonalTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    /**
     * Unlike makeGameRecapCollection, this takes no CollectionSportType, because its params type
     * is already specific to badminton.
     */
    public abstract boolean makeBadmintonTeamCollection(
            BadmintonGameTemplateParams templateParams,
            CollectionTemplateConfig config,
            String collectionOutputPath);

    /**
     * Returns nothing; in CppProxy it goes straight to native_cancel with the handle.
     */
    public abstract void cancel();

    /**
     * Wraps one native object identified by nativeRef; the private constructor rejects a zero
     * handle, so every proxy carries a non-zero reference.
     */
    private static final class CppProxy extends CollectionMaker {
        private final long nativeRef;
        /**
         * Atomic, so destroy() and the finalizer releasing the handle at the same time still call
         * nativeDestroy only once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet returns the earlier value, so only the first caller sees false and frees
            // the native object; later calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Frees the native object if destroy() was never called, through the same once-only path.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public boolean makeGameRecapCollection(
                GameRecapTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath, CollectionSportType sportType) {
            // The assert runs only when assertions are enabled; otherwise the call goes ahead with
            // the stored nativeRef.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeGameRecapCollection(this.nativeRef, templateParams, config, collectionOutputPath, sportType);
        }

        /**
         * Each native method takes the handle first, which is how the native side finds the object
         * this proxy wraps.
         */
        private native boolean native_makeGameRecapCollection(long _nativeRef, GameRecapTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath, CollectionSportType sportType);

        @Override
        public boolean makePersonalHighlightCollection(
                PersonalHighlightTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makePersonalHighlightCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makePersonalHighlightCollection(long _nativeRef, PersonalHighlightTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public boolean makeSoccerTeamCollection(
                SoccerTeamTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeSoccerTeamCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makeSoccerTeamCollection(long _nativeRef, SoccerTeamTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public boolean makeSoccerPlayerCollection(
                SoccerPlayerTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeSoccerPlayerCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makeSoccerPlayerCollection(long _nativeRef, SoccerPlayerTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public boolean makeSoccerManualGameCollection(
                SoccerManualGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeSoccerManualGameCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makeSoccerManualGameCollection(long _nativeRef, SoccerManualGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public boolean makeSoccerManualPersonalCollection(
                SoccerManualPersonalTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeSoccerManualPersonalCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makeSoccerManualPersonalCollection(long _nativeRef, SoccerManualPersonalTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public boolean makeBadmintonTeamCollection(
                BadmintonGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_makeBadmintonTeamCollection(this.nativeRef, templateParams, config, collectionOutputPath);
        }

        private native boolean native_makeBadmintonTeamCollection(long _nativeRef, BadmintonGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath);

        @Override
        public void cancel() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_cancel(this.nativeRef);
        }

        private native void native_cancel(long _nativeRef);

        /**
         * Called only from destroy(), behind the destroyed flag.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
