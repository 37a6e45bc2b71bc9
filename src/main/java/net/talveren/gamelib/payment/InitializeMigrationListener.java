/*
 * Relays the result of a migration initialization to a PaymentListener, logging success or the
 * failure status and message to the GLDev transaction log first when it is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class InitializeMigrationListener implements CallbackListener {
	private final PaymentListener delegate;

	InitializeMigrationListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		Void result = (Void)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.initializeMigration").success();
		}
		// A null delegate makes both callbacks log-only.
		if (delegate != null) {
			delegate.onSuccess(result);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.initializeMigration").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
