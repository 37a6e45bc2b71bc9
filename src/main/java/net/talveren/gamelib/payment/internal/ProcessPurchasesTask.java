/*
 * Runnable that finishes a purchases query on the main thread. If the manager's handleFailure
 * takes the outcome, nothing else happens. Otherwise the purchases are recorded, each record gets
 * the history id of its local history entry, and the listener receives the converted list. Any
 * exception in these steps goes to the manager's handleException with the same listener.
 */
package net.talveren.gamelib.payment.internal;

import java.util.List;

import net.talveren.gamelib.core.CallbackListener;

public final class ProcessPurchasesTask implements Runnable {
    public final BillingClientWrapper.PurchasesCallback callback;
    public final BillingOutcome error;
    public final List purchases;

    public ProcessPurchasesTask(List purchases, BillingClientWrapper.PurchasesCallback callback, BillingOutcome error) {
        this.callback = callback;
        this.error = error;
        this.purchases = purchases;
    }

    public final void run() {
        if (this.callback != null) {
            QueryPurchasesTask.ResultHandler handler = (QueryPurchasesTask.ResultHandler) this.callback;
            QueryPurchasesTask task = handler.task;
            if (!task.manager.handleFailure(this.error, task.listener)) {
                try {
                    handler.task.manager.recordPurchases(this.purchases);
                    // A record with no history entry keeps its historyId unchanged.
                    for (PurchaseRecord record : (List<PurchaseRecord>) this.purchases) {
                        PaymentRequestManager manager = handler.task.manager;
                        PurchaseHistoryRecord history = manager.historyStore.getRecord(record.purchaseId, record.productId, manager.core.getUuid());
                        if (history != null) {
                            record.historyId = history.historyId;
                        }
                    }
                    QueryPurchasesTask currentTask = handler.task;
                    CallbackListener listener = currentTask.listener;
                    if (listener != null) {
                        // The listener receives the converted list, not the PurchaseRecord objects
                        // updated above.
                        listener.onSuccess(currentTask.manager.convertPurchases(this.purchases));
                    }
                } catch (Exception e) {
                    QueryPurchasesTask currentTask = handler.task;
                    currentTask.manager.handleException(e, currentTask.listener);
                }
            }
        }
    }
}
