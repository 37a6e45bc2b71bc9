/*
 * Wraps a WGLCompleteListener for third-party token revocation: the Boolean outcome is logged as
 * text to GLDev when enabled and then passed on. The delegate must be non-null, as it is called
 * unchecked.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.WGLCompleteListener;

final class RevokeAccessTokenListener implements WGLCompleteListener {

	private final WGLCompleteListener delegate;

	RevokeAccessTokenListener(WGLCompleteListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onComplete(Object result) {
		Boolean success = (Boolean) result;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.revoke3rdPartyAccessToken").success(success.toString());
		}
		delegate.onComplete(success);
	}
}
