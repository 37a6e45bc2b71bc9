/*
 * Whichever button is clicked and whichever dialog sends it, the same Runnable runs, so one
 * instance can serve any button it is set on.
 */
package net.talveren.gamelib.core.internal;

import android.content.DialogInterface;

/**
 * Runs a Runnable when a dialog button is clicked.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    private final Runnable runnable;

    public RunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.run();
    }
}
