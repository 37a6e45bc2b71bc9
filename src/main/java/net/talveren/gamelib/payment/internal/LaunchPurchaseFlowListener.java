/*
 * Continues a purchase once the product details query returns: it checks the query result, builds
 * billing-flow parameters from the first returned product and launches the billing screen on the
 * main thread. Each failure path resets the shared controller and, if a result handler was given,
 * reports a BillingOutcome with a null second argument to it. The handler is stored as the
 * controller's pending callback only after a successful launch, where a forced cancellation or the
 * purchase result can find it.
 */
package net.talveren.gamelib.payment.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

public final class LaunchPurchaseFlowListener implements ProductDetailsResponseListener {
    public final BillingClientWrapper controller;
    public final BillingClientWrapper.PurchaseFlowCallback callback;
    public final Activity activity;

    public LaunchPurchaseFlowListener(BillingClientWrapper controller, LaunchPurchaseTask.ResultHandler callback, Activity activity) {
        this.controller = controller;
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * The product list is read before the result is checked, so the query result object must be
     * non-null even when the query failed.
     */
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        final List productDetailsList = queryProductDetailsResult.getProductDetailsList();

        // Check the process result.
        BillingOutcome outcome = this.controller.checkResult(billingResult, "queryProductDetailsAsync");
        if (!outcome.isSuccess()) {
            // The controller is reset before the callback runs, so a caller that starts a new
            // request from the callback finds it already reset.
            this.controller.reset();
            if (this.callback != null) {
                ((LaunchPurchaseTask.ResultHandler) this.callback).onResult(outcome, null);
            }
            return;
        }

        // Check if the product list is empty.
        if (productDetailsList.isEmpty()) {
            // A successful query with no products becomes outcome code 6, since there is no
            // product to build the flow from.
            GLog.i("a0", "queryProductDetailsAsync success but return empty product list.");
            this.controller.reset();
            if (this.callback != null) {
                BillingOutcome outcomex = new BillingOutcome(6, "Cannot get product detail in launchPurchaseFlow");
                ((LaunchPurchaseTask.ResultHandler) this.callback).onResult(outcomex, null);
            }
            return;
        }

        // The billing flow is launched from the main thread, and the product list is captured as a
        // final local for the runnable.
        MainThreadInvoker.runAsync(new Runnable() {
            public void run() {
                BillingFlowParams billingFlowParams;
                // Only the first product is used; any further entries are ignored.
                ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                productDetailsParamsBuilder.setProductDetails(productDetails);
                // Subscriptions get an offer token attached here; other product types skip this
                // block and launch without one.
                if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                    List<ProductDetails.SubscriptionOfferDetails> subsOfferDetails = productDetails.getSubscriptionOfferDetails();
                    if (subsOfferDetails != null) {
                        // Take the first offer that has an offer id; if none has one, the last offer is used.
                        Iterator<ProductDetails.SubscriptionOfferDetails> iterator = subsOfferDetails.iterator();
                        ProductDetails.SubscriptionOfferDetails subsOfferDetail = null;
                        // Example: for offers [base with no id, promo with an id, trial] the loop
                        // stops at promo; for [base1, base2] with no ids it ends on base2.
                        while (iterator.hasNext()) {
                            subsOfferDetail = iterator.next();
                            if (!TextUtils.isEmpty(subsOfferDetail.getOfferId())) {
                                break;
                            }
                        }
                        if (subsOfferDetail != null) {
                            // A failure to set the token is only logged, and the flow still
                            // launches with whatever the builder holds.
                            try {
                                productDetailsParamsBuilder.setOfferToken(subsOfferDetail.getOfferToken());
                            } catch (Exception e) {
                                GLog.e("a0", "Error in setOfferToken." + e.getMessage());
                            }
                        }
                    }
                }
                // The flow parameters carry exactly one product entry plus the controller's
                // account id.
                List productDetailsParams = Collections.unmodifiableList(Collections.singletonList(productDetailsParamsBuilder.build()));
                GLog.i("a0", "Start launchBillingFlow.");
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParams)
                        .setObfuscatedAccountId(LaunchPurchaseFlowListener.this.controller.obfuscatedAccountId)
                        .build();
                BillingResult responseCode = LaunchPurchaseFlowListener.this.controller.billingClient.launchBillingFlow(LaunchPurchaseFlowListener.this.activity, billingFlowParams);
                // A launch failure is handled like a query failure: reset, then report to the
                // handler.
                BillingOutcome outcome = LaunchPurchaseFlowListener.this.controller.checkResult(responseCode, "launchBillingFlow");
                if (!outcome.isSuccess()) {
                    LaunchPurchaseFlowListener.this.controller.reset();
                    if (LaunchPurchaseFlowListener.this.callback != null) {
                        ((LaunchPurchaseTask.ResultHandler) LaunchPurchaseFlowListener.this.callback).onResult(outcome, null);
                        return;
                    }
                    return;
                }
                // Storing the handler here lets CancelPurchaseTask or the purchase result reach it
                // later; a failed launch never sets it.
                LaunchPurchaseFlowListener.this.controller.pendingCallback = LaunchPurchaseFlowListener.this.callback;
            }
        });
    }
}
