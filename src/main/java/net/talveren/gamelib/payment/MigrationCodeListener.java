/*
 * Passes a requested migration code from a callback to a PaymentListener; the code string is also
 * written to the GLDev transaction log on success, and errors are logged then forwarded.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class MigrationCodeListener implements CallbackListener {

	private final PaymentListener delegate;

	MigrationCodeListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		// A non-String result throws ClassCastException here, before any logging.
		String code = (String)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestMigrationCode").success(code);
		}
		if (delegate != null) {
			delegate.onSuccess(code);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestMigrationCode").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
