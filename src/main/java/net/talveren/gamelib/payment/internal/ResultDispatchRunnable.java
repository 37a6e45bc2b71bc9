/*
 * Delivers a product-details outcome to the PurchaseHandler that owns the callback. Its error
 * handler inspects the outcome, and only when it reports no error does the handler's listener get
 * the extras map.
 */
package net.talveren.gamelib.payment.internal;

import java.util.HashMap;

public final class ResultDispatchRunnable implements Runnable {
	public final BillingClientWrapper.ProductDetailsCallback callback;
	public final BillingOutcome result;
	public final HashMap extras;

	public ResultDispatchRunnable(BillingClientWrapper.ProductDetailsCallback callback,
			BillingOutcome result, HashMap extras) {
		this.callback = callback;
		this.result = result;
		this.extras = extras;
	}

	@Override
	public void run() {
		if (callback != null) {
			// Throws ClassCastException for any ProductDetailsCallback other than
			// PurchaseHandler.QueryCallbackImpl.
			PurchaseHandler.QueryCallbackImpl impl = (PurchaseHandler.QueryCallbackImpl) callback;
			PurchaseHandler handler = impl.owner;
			boolean hasError = handler.errorHandler.handleError(result, handler.listener);
			if (!hasError && handler.listener != null) {
				handler.listener.onSuccess(extras);
			}
		}
	}
}
