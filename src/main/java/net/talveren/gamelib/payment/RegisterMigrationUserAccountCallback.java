/*
 * Bridges a core callback for registering a migration user account to a PaymentListener. When
 * GLDev is enabled, each outcome is logged under one transaction name, and then the delegate is
 * notified if one was supplied.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class RegisterMigrationUserAccountCallback implements CallbackListener {

    public final PaymentListener delegate;

    public RegisterMigrationUserAccountCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.registerMigrationUserAccount").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object response) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.registerMigrationUserAccount").success();
        }

        if (delegate != null) {
            // The response is discarded, so the delegate always receives null on success.
            delegate.onSuccess(null);
        }
    }
}
