/*
 * Bridges a core callback for cancelling a QR migration to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestQrMigrationCancelCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestQrMigrationCancelCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigrationCancel").success();
        }

        if (delegate != null) {
            // The Void cast passes null and throws ClassCastException for any other response type.
            // By then the success entry is already written.
            delegate.onSuccess((Void)response);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigrationCancel").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
