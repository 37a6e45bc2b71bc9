/*
 * Bridges a core callback for a QR migration approval request to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestQrMigrationApprovalCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestQrMigrationApprovalCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigrationApproval").success();
        }

        if (delegate != null) {
            // The Void cast lets null through but throws ClassCastException for a response of
            // another type. That exception comes after the success entry has already been logged.
            delegate.onSuccess((Void)response);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigrationApproval").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
