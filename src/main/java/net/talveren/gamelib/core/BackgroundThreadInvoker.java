/*
 * Runs submitted work on one shared cached thread pool, so callers such as GeneralRequest return
 * at once.
 */
package net.talveren.gamelib.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public final class BackgroundThreadInvoker {
    /**
     * Threads are created on demand and reused; as daemons they never keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gamelib-background");
        thread.setDaemon(true);
        return thread;
    });

    public static void runAsync(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
