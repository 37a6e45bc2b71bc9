/*
 * Carries the credential from a web-based third-party login to a PaymentListener. On success the
 * ThirdPartyAuthCredential is logged via its toString under Payment.login3rdPartyUserAccountByWeb
 * when GLDev is enabled and then passed to the delegate unchanged; errors are logged and
 * forwarded, and a null delegate leaves only the logging.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.ThirdPartyAuthCredential;

final class ThirdPartyLoginWebListener implements CallbackListener {
	private final PaymentListener delegate;

	ThirdPartyLoginWebListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		final ThirdPartyAuthCredential cred = (ThirdPartyAuthCredential)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.login3rdPartyUserAccountByWeb").success(cred.toString());
		}
		if (delegate != null) {
			delegate.onSuccess(cred);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.login3rdPartyUserAccountByWeb").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
