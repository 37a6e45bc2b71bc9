/*
 * Receives a map from product id to store JSON, copies the entries for the requested ids into the
 * shop's storeProductCache, and passes the whole map on to the listener. Ids absent from the map
 * leave the cache unchanged. Map entries for ids that were not requested are passed on but not
 * cached. Errors are forwarded without touching the cache.
 */
package net.talveren.gamelib.payment.internal;

import java.util.HashMap;
import java.util.Set;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

import org.json.JSONObject;

public final class StoreProductCacheListener implements PaymentListener {
    public final Set productIds;
    public final PaymentListener listener;
    public final Shop shop;

    public StoreProductCacheListener(Shop shop, Set productIds, PaymentListener listener) {
        this.shop = shop;
        this.productIds = productIds;
        this.listener = listener;
    }

    public final void onError(int errorCode, String errorMessage) {
        PaymentListener listener = this.listener;
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }

    public final void onSuccess(Object object) {
        HashMap fetchedProductMap = (HashMap) object;
        for (String productId : (Set<String>) this.productIds) {
            JSONObject fetchedProduct = (JSONObject) fetchedProductMap.get(productId);
            if (fetchedProduct != null) {
                this.shop.storeProductCache.put(productId, fetchedProduct);
            }
        }
        if (this.listener != null) {
            this.listener.onSuccess(fetchedProductMap);
        }
    }
}
