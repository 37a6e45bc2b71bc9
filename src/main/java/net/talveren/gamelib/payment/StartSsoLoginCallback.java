/*
 * Chains one PaymentListener to another for an SSO login. When GLDev is enabled, each outcome is
 * recorded under one transaction name, and then it is forwarded to the delegate if present.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;

public final class StartSsoLoginCallback implements PaymentListener {

	public final PaymentListener delegate;

	public StartSsoLoginCallback(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onSuccess(Object response) {

		// The cast runs before logging, so a response that is not an SsoLoginResult throws before
		// any success entry. Null is forwarded.
		SsoLoginResult result = (SsoLoginResult) response;

		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.startSsoLogin").success();
		}

		if (delegate != null) {
			delegate.onSuccess(result);
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.startSsoLogin").failure(errorCode, errorMessage);
		}

		if (delegate != null) {
			delegate.onError(errorCode, errorMessage);
		}
	}
}
