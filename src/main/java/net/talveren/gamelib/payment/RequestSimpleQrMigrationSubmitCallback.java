/*
 * Bridges a core callback for a simple QR migration submit to a PaymentListener. When GLDev is
 * enabled, each outcome is logged under one transaction name, and then the delegate is notified if
 * one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RequestSimpleQrMigrationSubmitCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RequestSimpleQrMigrationSubmitCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, final String errorMessage) {

        if (GLDev.isEnabled()) {
        	GLDev.findTransactionLog("Payment.requestSimpleQrMigrationSubmit").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
        	GLDev.findTransactionLog("Payment.requestSimpleQrMigrationSubmit").success();
        }

        if (delegate != null) {
            // The Void cast passes null and throws ClassCastException for a response of another
            // type. The success entry is already logged at that point.
            delegate.onSuccess((Void)response);
        }
    }
}
