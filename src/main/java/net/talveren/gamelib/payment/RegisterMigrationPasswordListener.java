/*
 * Relays completion of a migration password registration to a PaymentListener, first writing
 * success or the failure status and message to the GLDev transaction log when it is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class RegisterMigrationPasswordListener implements CallbackListener {
	private final PaymentListener delegate;

	RegisterMigrationPasswordListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		// The result carries no data; the delegate is told of success with null.
		@SuppressWarnings("unused")
		Void result = (Void)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.registerMigrationPassword").success();
		}
		if (delegate != null) {
			delegate.onSuccess(null);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.registerMigrationPassword").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
