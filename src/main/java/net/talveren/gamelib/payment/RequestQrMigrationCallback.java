/*
 * Bridges a core callback for a QR migration request to a PaymentListener. When GLDev is enabled,
 * each outcome is logged under one transaction name, and then the delegate is notified if one was
 * supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestQrMigrationCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestQrMigrationCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigration").success();
        }

        if (delegate != null) {
            // Null passes the Void cast, but a response of another type throws ClassCastException
            // after success was already logged.
            delegate.onSuccess((Void)response);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestQrMigration").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
