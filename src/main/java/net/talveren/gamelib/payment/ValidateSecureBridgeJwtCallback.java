/*
 * Bridges a core callback that validates a secure bridge JWT to a PaymentListener, passing the
 * decoded payload map on success. When GLDev is enabled, each outcome is logged under one
 * transaction name, and then the delegate is notified if one was supplied.
 */
package net.talveren.gamelib.payment;

import java.util.Map;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class ValidateSecureBridgeJwtCallback implements CallbackListener {

    public final PaymentListener delegate;

    public ValidateSecureBridgeJwtCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.validateSecureBridgeJWT").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {

        // At runtime the unchecked cast only checks that the response is a Map, because generic
        // key and value types are erased. A wrongly typed entry surfaces later, where the delegate
        // reads it, while a non-Map throws here before logging.
        @SuppressWarnings("unchecked")
        Map<String, Object> payload = (Map<String, Object>)response;

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.validateSecureBridgeJWT").success();
        }

        if (delegate != null) {
            delegate.onSuccess(payload);
        }
    }
}
