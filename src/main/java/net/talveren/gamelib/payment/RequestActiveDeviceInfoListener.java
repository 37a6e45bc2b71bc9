/*
 * Hands the active-device info reply to a PaymentListener: the result must be a LinkedDeviceInfo,
 * whose toString goes to the GLDev transaction log when enabled, and the same object is passed to
 * the delegate; errors are logged and forwarded.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

final class RequestActiveDeviceInfoListener implements PaymentListener {
	private final PaymentListener delegate;

	RequestActiveDeviceInfoListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		PaymentResponse response = (LinkedDeviceInfo)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestActiveDeviceInfo").success(response.toString());
		}
		if (delegate != null) {
			delegate.onSuccess(response);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestActiveDeviceInfo").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
