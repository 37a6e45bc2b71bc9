/*
 * Every cancel runs the same Runnable, and the dialog passed to onCancel is ignored, so the
 * Runnable must not assume it runs only once.
 */
package net.talveren.gamelib.core.internal;

import android.content.DialogInterface;

/**
 * Runs a Runnable when a dialog is cancelled.
 */
public final class RunnableCancelListener implements DialogInterface.OnCancelListener {
    private final Runnable runnable;

    public RunnableCancelListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        runnable.run();
    }
}
