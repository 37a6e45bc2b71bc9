/*
 * Relays the outcome of generating a QR migration token to a PaymentListener, recording each
 * outcome under the Payment.generateQrMigrationToken entry of the GLDev transaction log when that
 * log is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class GenerateQrMigrationTokenListener implements CallbackListener {

	private final PaymentListener delegate;

	GenerateQrMigrationTokenListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		// The Void cast admits only null, so the delegate always receives null on success.
		@SuppressWarnings("unused")
		Void result = (Void)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.generateQrMigrationToken").success();
		}
		if (delegate != null) {
			delegate.onSuccess(result);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.generateQrMigrationToken").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
