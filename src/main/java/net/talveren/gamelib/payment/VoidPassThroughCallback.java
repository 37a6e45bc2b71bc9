/*
 * Forwards a core callback's outcome to an optional PaymentListener without any logging. The
 * success response is discarded and replaced with null.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;

public final class VoidPassThroughCallback implements CallbackListener {

    public final PaymentListener delegate;

    public VoidPassThroughCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {
        // A null delegate turns both callbacks into no-ops, and on success the delegate always
        // receives null regardless of the response.
        if (delegate != null) {
            delegate.onSuccess(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

}
