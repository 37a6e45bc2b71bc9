/*
 * Forwards a core callback's outcome to a non-null PaymentListener unchanged and without logging.
 * A success response must be a String or null, or the cast throws ClassCastException.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;

public final class PassThroughStringCallback implements CallbackListener {

	public final PaymentListener delegate;

	public PassThroughStringCallback(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onSuccess(Object response) {
		delegate.onSuccess((String) response);
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		delegate.onError(errorCode, errorMessage);
	}

}
