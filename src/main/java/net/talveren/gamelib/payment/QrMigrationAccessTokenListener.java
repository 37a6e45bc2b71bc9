/*
 * Forwards a QR migration access token string to a PaymentListener, recording the token itself in
 * the GLDev transaction log when enabled, and forwards failures with their status and message
 * after logging them.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class QrMigrationAccessTokenListener implements CallbackListener {

	private final PaymentListener delegate;

	QrMigrationAccessTokenListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		String token = (String)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestQrMigrationAccessToken").success(token);
		}
		// Without a delegate the result is only logged.
		if (delegate != null) {
			delegate.onSuccess(token);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.requestQrMigrationAccessToken").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
