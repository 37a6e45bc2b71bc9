/*
 * Runnable that cancels a purchase in progress: it resets the controller, then reports outcome
 * code 1 with a forced-cancellation message to any pending purchase callback.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.GLog;

public final class CancelPurchaseTask implements Runnable {
    public final BillingClientWrapper controller;

    public CancelPurchaseTask(BillingClientWrapper controller) {
        this.controller = controller;
    }

    public final void run() {
        // For any other current action, or none, the controller is left untouched, so running this
        // after the flow has ended does nothing.
        if (!"launchPurchaseFlow".equals(this.controller.currentAction)) {
            return;
        }
        GLog.i("a0", "Forcibly canceling the current payment.");
        this.controller.reset();
        BillingClientWrapper.PurchaseFlowCallback pendingCallback = this.controller.pendingCallback;
        if (pendingCallback != null) {
            BillingOutcome outcome = new BillingOutcome(1, "Forced cancellation.");
            ((LaunchPurchaseTask.ResultHandler) pendingCallback).onResult(outcome, null);
        }
    }
}
