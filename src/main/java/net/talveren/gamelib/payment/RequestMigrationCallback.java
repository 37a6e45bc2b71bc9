/*
 * Bridges a core callback for a migration request to a PaymentListener. When GLDev is enabled,
 * each outcome is logged under one transaction name, and then the delegate is notified if one was
 * supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestMigrationCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestMigrationCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestMigration").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestMigration").success();
        }

        if (delegate != null) {
            // The response is dropped, so a successful migration request always reaches the
            // delegate as null.
            delegate.onSuccess(null);
        }
    }
}
