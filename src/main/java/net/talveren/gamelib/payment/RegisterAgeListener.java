/*
 * Adapts the age-registration reply to the caller's PaymentListener: the PaymentResponse is cast
 * but not passed on, so the delegate sees null on success; failures are logged to GLDev when
 * enabled and forwarded.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

final class RegisterAgeListener implements PaymentListener {
	private final PaymentListener delegate;

	RegisterAgeListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		@SuppressWarnings("unused")
		PaymentResponse response = (PaymentResponse)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.registerAge").success();
		}
		if (delegate != null) {
			delegate.onSuccess(null);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.registerAge").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
