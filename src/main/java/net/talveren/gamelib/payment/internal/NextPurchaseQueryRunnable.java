/*
 * One step of a sequential restore loop. Each run takes the next record from the shared pending
 * queue and commits it through the shop. PurchaseCommitResultListener then adds that record's
 * result and posts the following step. When the queue is empty, the collected results go to the
 * listener.
 */
package net.talveren.gamelib.payment.internal;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public final class NextPurchaseQueryRunnable implements Runnable {
    public final Shop shop;
    /**
     * Shared by every step of one loop; each run removes one record.
     */
    public final LinkedList pending;
    /**
     * Gathers RestoreResult entries across all steps and is handed to the listener once the queue
     * is empty.
     */
    public final List results;
    public final PaymentListener listener;

    public NextPurchaseQueryRunnable(final Shop shop, final LinkedList pending, final List results,
            final PaymentListener listener) {
        this.shop = shop;
        this.pending = pending;
        this.results = results;
        this.listener = listener;
    }

    @Override
    public void run() {
        GLog.i("Shop", "continue to query commit API for the next purchase even error occurred");
        // poll returns null on an empty queue, which ends the loop.
        final PurchaseRecord record = (PurchaseRecord) pending.poll();
        if (record == null) {
            if (listener != null) {
                listener.onSuccess(results);
            }
        } else {
            final NextPurchaseQueryRunnable next = new NextPurchaseQueryRunnable(shop, pending, results,
                    listener);
            // records in purchase state 2 are skipped without a commit request
            if (record.purchaseState == 2) {
                // new Handler() binds to the calling thread's Looper, so the skip is posted as a
                // new step instead of running inside this one.
                new Handler().post(next);
            } else {
                shop.commitPurchase(record, new PurchaseCommitResultListener(shop, record, results, next));
            }
        }
    }
}
