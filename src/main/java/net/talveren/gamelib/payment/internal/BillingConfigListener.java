/*
 * Receives the billing config answer from the Play Billing client and converts its BillingResult
 * through the wrapper's toOutcome. It then posts the outcome and the country code to the main
 * thread through CallbackRunnable.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;

import net.talveren.gamelib.core.MainThreadInvoker;

public final class BillingConfigListener implements BillingConfigResponseListener {
	public final BillingClientWrapper billing;
	public final BillingClientWrapper.BillingConfigCallback callback;

	public BillingConfigListener(BillingClientWrapper billing,
			BillingClientWrapper.BillingConfigCallback callback) {
		this.billing = billing;
		this.callback = callback;
	}

	@Override
	public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
		// Tells the wrapper the async call has answered before the result is examined, on both
		// paths.
		billing.onAsyncResponse();
		BillingOutcome handledResult = billing.toOutcome(result, "getBillingConfigAsync");
		// A success with a null config takes the else branch, so the callback gets the success
		// outcome but an empty country code.
		if (handledResult.isSuccess() && config != null) {
			String countryCode = config.getCountryCode();
			MainThreadInvoker.runAsync(new CallbackRunnable(callback, handledResult, countryCode));
		} else {
			MainThreadInvoker.runAsync(new CallbackRunnable(callback, handledResult, ""));
		}
	}
}
