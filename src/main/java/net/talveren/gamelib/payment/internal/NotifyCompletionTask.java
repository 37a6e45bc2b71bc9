/*
 * Runnable that delivers a finish-purchase result. It passes the outcome to the finishing task's
 * manager through handleFailure, and only when that returns false does it call the task's listener
 * with onSuccess(null). With no callback it does nothing.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;

public final class NotifyCompletionTask implements Runnable {
    public final BillingClientWrapper.FinishCallback callback;
    public final BillingOutcome error;

    public NotifyCompletionTask(BillingClientWrapper.FinishCallback callback, BillingOutcome error, PurchaseRecord purchase) {
        this.callback = callback;
        this.error = error;
    }

    public final void run() {
        if (this.callback != null) {
            FinishPurchaseTask.ResultHandler handler = (FinishPurchaseTask.ResultHandler) this.callback;
            FinishPurchaseTask task = handler.task;
            if (!task.manager.handleFailure(this.error, task.listener)) {
                CallbackListener listener = handler.task.listener;
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }
        }
    }
}
