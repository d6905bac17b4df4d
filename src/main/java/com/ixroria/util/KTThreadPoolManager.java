/*
 * Runs posted tasks on one shared pool of three threads, created lazily through the holder class
 * on the first getInstance call. Extra tasks wait in the pool's queue until a thread is free.
 */
package com.ixroria.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KTThreadPoolManager {

    private static class Holder {
        public static KTThreadPoolManager sInstance = new KTThreadPoolManager();
    }

    public static KTThreadPoolManager getInstance() {

        return Holder.sInstance;
    }

    private final int POOL_SIZE = 3;
    private ExecutorService mService;

    public KTThreadPoolManager() {
        mService = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public void post(Runnable runnable) {

        mService.execute(runnable);
    }

}
