/*
 * Owns one background HandlerThread and a handler on the main looper; callers post Runnables to
 * either one with a delay. There is a single worker, so tasks posted to it run one at a time, in
 * post order for equal delays.
 */
package com.melbevia.module;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One worker thread for the business and network work, and the main thread for the UI.
 */
public class ThreadManager {
    static ThreadManager sIns;

    public static ThreadManager getInstance() {
        if (sIns == null) {
            synchronized (ThreadManager.class) {
                if (sIns == null) {
                    sIns = new ThreadManager();
                }
            }
        }
        return sIns;
    }

    private final HandlerThread mWorker;
    private final Handler mWorkerHandler;
    private final Handler mUiHandler;

    /**
     * The worker is started here and never stopped by this class, so it runs for as long as the
     * process.
     */
    private ThreadManager() {
        mWorker = new HandlerThread("worker");
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public Looper getWorkerLooper() {
        return mWorker.getLooper();
    }

    public void runOnWorkerThread(Runnable runnable, long delayMs) {
        // Even with a delay of 0 the runnable is queued, not run inline, including when this is
        // called from the worker thread.
        mWorkerHandler.postDelayed(runnable, delayMs);
    }

    public void runOnUiThread(Runnable runnable, long delayMs) {
        mUiHandler.postDelayed(runnable, delayMs);
    }
}
