/*
 * Handles the reply to a QR migration token query: the returned token string is logged under
 * Payment.queryQrMigrationToken when GLDev is enabled and handed to the delegate, while errors
 * take the same log-then-forward path.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class QueryQrMigrationTokenListener implements CallbackListener {

	private final PaymentListener delegate;

	QueryQrMigrationTokenListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		String token = (String)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.queryQrMigrationToken").success(token);
		}
		if (delegate != null) {
			delegate.onSuccess(token);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.queryQrMigrationToken").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
