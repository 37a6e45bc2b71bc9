/*
 * Keeps a name-keyed registry of open transactions that any thread may use under the map's lock.
 * startTransaction registers a TransactionLog and logs the start. The code that finishes the work
 * later finds the log by name and calls success or failure, which removes it and logs the outcome.
 * The enabled flag is only stored and read here; nothing in this class checks it before logging.
 */
package net.talveren.gamelib.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The developer transaction log: each call opens a transaction and later closes it with success or
 * failure, written through GLog. It is off until the host switches it on.
 */
public final class GLDev {
    private static final String TAG = "GLDev";
    /**
     * volatile, so a change made on one thread is seen by others without locking.
     */
    private static volatile boolean sEnabled = false;
    /**
     * Guarded by synchronizing on the map itself; it holds at most one log per name.
     */
    private static final Map<String, TransactionLog> sTransactions = new HashMap<>();

    /**
     * One open transaction, by name.
     */
    public static final class TransactionLog {
        public final String name;

        TransactionLog(String name) {
            this.name = name;
        }

        public void success() {
            // Logs the line with nothing after "success: ".
            success("");
        }

        public void success(String result) {
            close();
            GLog.i(TAG, name + " success: " + result);
        }

        public void failure(int errorCode, String errorMessage) {
            close();
            GLog.w(TAG, name + " failure: " + errorCode + " " + errorMessage);
        }

        private void close() {
            synchronized (sTransactions) {
                // Removes the entry only if it is still this log, so a newer transaction of the
                // same name stays open.
                sTransactions.remove(name, this);
            }
        }
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static TransactionLog startTransaction(String name, String args) {
        return startTransaction(name, args, true);
    }

    /**
     * Opens the transaction under name, replacing an open one of the same name; logArgs writes its
     * arguments to the log.
     */
    public static TransactionLog startTransaction(String name, String args, boolean logArgs) {
        TransactionLog log = new TransactionLog(name);
        synchronized (sTransactions) {
            // Replaces an older log of the same name; that older log can still close, and closing
            // it leaves the newer entry in place.
            sTransactions.put(name, log);
        }
        GLog.i(TAG, name + " start" + (logArgs ? ": " + args : ""));
        return log;
    }

    /**
     * The open transaction of that name; where none is open, a new one, so that its outcome is
     * still written.
     */
    public static TransactionLog findTransactionLog(String name) {
        synchronized (sTransactions) {
            TransactionLog log = sTransactions.get(name);
            // The fresh log is never registered, so closing it removes nothing and only writes the
            // outcome.
            return log != null ? log : new TransactionLog(name);
        }
    }
}
