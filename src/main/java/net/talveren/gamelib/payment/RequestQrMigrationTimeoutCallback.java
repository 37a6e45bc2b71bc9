/*
 * Bridges a core callback for a QR migration timeout request to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestQrMigrationTimeoutCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestQrMigrationTimeoutCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigrationTimeout").success();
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
            GLDev.findTransactionLog("Payment.requestQrMigrationTimeout").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
