/*
 * Sends the library's info, warning and error lines to android.util.Log under the tag each caller
 * passes; every library log line goes through these three methods.
 */
package net.talveren.gamelib.core;

import android.util.Log;

/**
 * The library's log, written through android.util.Log.
 */
public final class GLog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
