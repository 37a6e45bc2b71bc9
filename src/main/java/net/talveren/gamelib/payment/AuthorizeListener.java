/*
 * Bridges the result of the authorize call to a PaymentListener. On success it first asks the Shop
 * singleton to dispatch its unfinished-order event, then records success in the GLDev transaction
 * log, then notifies the delegate with null; an error is logged and forwarded unchanged.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.shop.Shop;

class AuthorizeListener implements CallbackListener {
	private final PaymentListener delegate;

	public AuthorizeListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		@SuppressWarnings("unused")
		Void result = (Void)o;

		// Dispatch the unfinished order event
		Shop.getInstance().dispatchUnfinishedOrderEvent();

		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.authorize").success();
		}
		if (delegate != null) {
			delegate.onSuccess(null);
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.authorize").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
