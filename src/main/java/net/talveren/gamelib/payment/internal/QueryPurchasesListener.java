/*
 * Gathers owned purchases in two billing-library queries. This callback handles the first result
 * and converts each purchase into a PurchaseRecord in the shared list. When the device supports
 * subscriptions, it chains a subscription query that appends to the same list. Every exit hands a
 * ProcessPurchasesTask to the main thread: on failure with a null list and the failing outcome,
 * otherwise with the filled list and the error given at construction. The controller is reset once
 * on each path: on the first failure, when subscriptions are unsupported, or when the subscription
 * query returns.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

import org.json.JSONException;

public final class QueryPurchasesListener implements PurchasesResponseListener {
    public final BillingClientWrapper controller;
    public final BillingClientWrapper.PurchasesCallback callback;
    public final BillingOutcome error;
    public final List purchases;

    public QueryPurchasesListener(ArrayList purchases, QueryPurchasesTask.ResultHandler callback, BillingClientWrapper controller, BillingOutcome error) {
        this.controller = controller;
        this.callback = callback;
        this.purchases = purchases;
        this.error = error;
    }

    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        // Check the process result.
        BillingOutcome outcome = this.controller.checkResult(billingResult, "queryPurchasesAsync");
        if (!outcome.isSuccess()) {
            this.controller.reset();
            MainThreadInvoker.runAsync(new ProcessPurchasesTask(null, this.callback, outcome));
            return;
        }
        List list = this.purchases;
        // A null purchase list from the library is treated as no purchases.
        if (purchaseList != null) {
            try {
                for (Purchase purchase : purchaseList) {
                    list.add(BillingClientWrapper.toPurchaseRecord(purchase));
                }
            } catch (JSONException e) {
                GLog.e("a0", "Error in addPurchases." + e.getMessage());
            }
        }

        boolean isSubscriptionSupported;
        // Only an OK response code counts as support; any other code skips the subscription query.
        if (this.controller.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            isSubscriptionSupported = true;
        } else {
            isSubscriptionSupported = false;
        }
        if (!isSubscriptionSupported) {
            this.controller.reset();
            MainThreadInvoker.runAsync(new ProcessPurchasesTask(this.purchases, this.callback, this.error));
            return;
        }
        // The controller is not reset before this second query; the reset happens when its result
        // arrives.
        this.controller.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // The reset comes first here, so it happens on both the failure and the success
                // path of the second query.
                QueryPurchasesListener.this.controller.reset();

                // Check the process result.
                BillingOutcome outcome = QueryPurchasesListener.this.controller.checkResult(billingResult, "queryPurchasesAsync");
                if (!outcome.isSuccess()) {
                    // A subscription failure discards the in-app purchases already gathered,
                    // because the task receives a null list.
                    MainThreadInvoker.runAsync(new ProcessPurchasesTask(null, QueryPurchasesListener.this.callback, outcome));
                    return;
                }
                List list = QueryPurchasesListener.this.purchases;
                if (purchaseList != null) {
                    try {
                        for (Purchase purchase : purchaseList) {
                            list.add(BillingClientWrapper.toPurchaseRecord(purchase));
                        }
                    } catch (JSONException e) {
                        GLog.e("a0", "Error in addPurchases." + e.getMessage());
                    }
                }
                // The list now holds the in-app records followed by the subscription records.
                MainThreadInvoker.runAsync(new ProcessPurchasesTask(QueryPurchasesListener.this.purchases, QueryPurchasesListener.this.callback, QueryPurchasesListener.this.error));
            }
        });
    }
}
