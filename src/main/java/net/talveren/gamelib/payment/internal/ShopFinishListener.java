/*
 * Continues a finish-purchases sequence by calling the shop's finishPurchases with the same
 * product ids, items and listener, whether the previous step succeeded or failed. The result
 * object and the error details are ignored, so the sequence carries on after a failed step.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public final class ShopFinishListener implements PaymentListener {
    public final List items;
    public final Set productIds;
    public final PaymentListener listener;
    public final Shop shop;

    public ShopFinishListener(Shop shop, HashSet productIds, ArrayList items, PaymentListener listener) {
        this.shop = shop;
        this.productIds = productIds;
        this.items = items;
        this.listener = listener;
    }

    public final void onError(int stateCode, String statusMessage) {
        this.shop.finishPurchases(this.productIds, this.items, this.listener);
    }

    public final void onSuccess(Object result) {
        this.shop.finishPurchases(this.productIds, this.items, this.listener);
    }
}
