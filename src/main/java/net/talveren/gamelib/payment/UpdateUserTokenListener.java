/*
 * Relays completion of a user token update to a PaymentListener, logging success or the failure
 * details to the GLDev transaction log first when it is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

final class UpdateUserTokenListener implements CallbackListener {
	private final PaymentListener delegate;

	UpdateUserTokenListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		@SuppressWarnings("unused")
		Void response = (Void)o;
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.updateUserToken").success();
		}
		// The update returns no data, so success reaches the delegate as null.
		if (delegate != null) {
			delegate.onSuccess(null);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.updateUserToken").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
