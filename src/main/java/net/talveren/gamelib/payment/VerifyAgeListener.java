/*
 * Passes an age verification result to a PaymentListener: the AgeVerification is logged by its
 * toString to GLDev when enabled and handed to the delegate, as are errors. The delegate must be
 * non-null here, since both callbacks call it unchecked.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

final class VerifyAgeListener implements PaymentListener {
	private final PaymentListener delegate;

	VerifyAgeListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		PaymentResponse response = (AgeVerification)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.verifyAge").success(response.toString());
		}
		delegate.onSuccess(response);
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.verifyAge").failure(status, message);
		}
		delegate.onError(status, message);
	}
}
