/*
 * Delivers a device verification outcome to a PaymentListener: the DeviceVerifyResult is cast,
 * logged by its toString under Payment.verifyDevice when GLDev is enabled, and forwarded
 * unchanged; errors follow the same log-then-forward order, and a null delegate leaves only
 * logging.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.GLDev;

final class VerifyDeviceListener implements CallbackListener {
	private final PaymentListener delegate;

	VerifyDeviceListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		DeviceVerifyResult result = (DeviceVerifyResult)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.verifyDevice").success(result.toString());
		}
		if (delegate != null) {
			delegate.onSuccess(result);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.verifyDevice").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
