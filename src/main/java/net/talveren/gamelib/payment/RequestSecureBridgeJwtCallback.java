/*
 * Bridges a core callback that yields a secure bridge JWT to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestSecureBridgeJwtCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestSecureBridgeJwtCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestSecureBridgeJWT").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {

        // The cast runs before logging, so a non-String response throws before any success entry
        // is written. A null token is forwarded as null.
        String jwt = (String)response;

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.requestSecureBridgeJWT").success();
        }

        if (delegate != null) {
            delegate.onSuccess(jwt);
        }
    }
}
