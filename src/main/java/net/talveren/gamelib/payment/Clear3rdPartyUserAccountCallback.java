/*
 * Adapts a core callback for clearing a third-party user account to a PaymentListener. When GLDev
 * is enabled, each outcome is first recorded under one transaction name. The outcome is then
 * forwarded to the delegate.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

public final class Clear3rdPartyUserAccountCallback implements CallbackListener {

	public final PaymentListener delegate;

	/**
	 * The delegate is called with no null check in either method, so it must be non-null.
	 */
	public Clear3rdPartyUserAccountCallback(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.clear3rdPartyUserAccount").failure(errorCode, errorMessage);
		}
		delegate.onError(errorCode, errorMessage);
	}

	@Override
	public void onSuccess(Object response) {
		// The cast runs before logging. A non-String response throws ClassCastException before any
		// log entry or delegate call, while null passes through to the delegate.
		final String result = (String) response;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.clear3rdPartyUserAccount").success();
		}
		delegate.onSuccess(result);
	}

}
