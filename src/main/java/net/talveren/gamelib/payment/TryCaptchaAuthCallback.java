package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

/**
 * Bridges a core callback for a captcha authentication attempt to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
public final class TryCaptchaAuthCallback implements CallbackListener {

    public final PaymentListener delegate;

    public TryCaptchaAuthCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.tryCaptchaAuth").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.tryCaptchaAuth").success();
        }

        if (delegate != null) {
            // The String cast comes after logging. A non-String response therefore throws only
            // after the success entry exists, and null passes through.
            delegate.onSuccess((String)response);
        }
    }

}
