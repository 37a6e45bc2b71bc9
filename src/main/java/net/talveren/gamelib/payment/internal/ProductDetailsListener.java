/*
 * Handles the product details answer. On failure it posts the outcome through
 * ResultDispatchRunnable. On success it first fetches the billing country code, using "" when the
 * config feature is unsupported or the config request fails. It then passes the product list and
 * country code to billing.deliverProductDetails.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

import net.talveren.gamelib.core.MainThreadInvoker;

public final class ProductDetailsListener implements ProductDetailsResponseListener {
	public final BillingClientWrapper billing;
	public final BillingClientWrapper.ProductDetailsCallback callback;

	public ProductDetailsListener(BillingClientWrapper billing,
			PurchaseHandler.QueryCallbackImpl callback) {
		this.billing = billing;
		this.callback = callback;
	}

	@Override
	public void onProductDetailsResponse(BillingResult result,
			QueryProductDetailsResult queryResult) {
		// Read before the outcome is checked, so queryResult has to be non-null even on a failed
		// response.
		final List productDetailsList = queryResult.getProductDetailsList();
		billing.onAsyncResponse();
		BillingOutcome handledResult = billing.toOutcome(result, "queryProductDetailsAsync");
		if (!handledResult.isSuccess()) {
			final BillingClientWrapper.ProductDetailsCallback cb = callback;
			// The extras map is null here; ResultDispatchRunnable hands extras to onSuccess only
			// when the error handler reports no error.
			MainThreadInvoker.runAsync(new ResultDispatchRunnable(cb, handledResult, null));
		} else {
			BillingClientWrapper.BillingConfigCallback wrappedCallback =
					new BillingClientWrapper.BillingConfigCallback() {
				@Override
				public void onResult(BillingOutcome resultB, String countryCode) {
					// A failed config lookup still delivers the products, with an empty country
					// code.
					if (!resultB.isSuccess()) {
						countryCode = "";
					}
					billing.deliverProductDetails(productDetailsList, countryCode, callback);
				}
			};
			// Any response code other than 0 (OK) counts as unsupported. The wrapped callback then
			// gets outcome code 6 and replaces the country code with "".
			if (billing.billingClient.isFeatureSupported("ggg").getResponseCode() != 0) {
				BillingOutcome unsupported = new BillingOutcome(6, "BillingConfig is not supported.");
				MainThreadInvoker.runAsync(new CallbackRunnable(wrappedCallback, unsupported, ""));
			} else {
				GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
				// BillingConfigListener sends the config answer back to wrappedCallback on the
				// main thread.
				billing.requireClient("getCountryCode").getBillingConfigAsync(params,
						new BillingConfigListener(billing, wrappedCallback));
			}
		}
	}
}
