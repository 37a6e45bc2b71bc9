/*
 * Posts runnables to one Handler bound to the main looper; they run later on the main thread in
 * the order posted, never inside the caller.
 */
package net.talveren.gamelib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public final class MainThreadInvoker {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runAsync(Runnable runnable) {
        HANDLER.post(runnable);
    }

    /**
     * The delay counts from the post; 0 behaves like runAsync.
     */
    public static void runDelayedAsync(Runnable runnable, int delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }
}
