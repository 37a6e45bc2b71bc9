/*
 * Passes the reply of an active-device update to a PaymentListener; the result must be a
 * LinkedDeviceInfo, which is logged by its toString to GLDev when enabled and handed on as is,
 * while errors are logged and forwarded.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

final class UpdateActiveDeviceListener implements PaymentListener {
	private final PaymentListener delegate;

	UpdateActiveDeviceListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		PaymentResponse response = (LinkedDeviceInfo)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.updateActiveDevice").success(response.toString());
		}
		if (delegate != null) {
			delegate.onSuccess(response);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.updateActiveDevice").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
