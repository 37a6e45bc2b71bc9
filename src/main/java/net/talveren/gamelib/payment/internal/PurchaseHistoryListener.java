/*
 * Passes a purchase-history result to the listener after updating the shop's hasPendingOrder flag,
 * which OrderCautionListener checks before allowing a purchase. The flag is cleared first and set
 * again if any record has purchaseState 2, so an empty list leaves it false. Errors are forwarded
 * without touching the flag.
 */
package net.talveren.gamelib.payment.internal;

import java.util.List;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public final class PurchaseHistoryListener implements PaymentListener {
    public final PaymentListener listener;
    public final Shop shop;

    public PurchaseHistoryListener(Shop shop, PaymentListener listener) {
        this.shop = shop;
        this.listener = listener;
    }

    public final void onError(int errorCode, String errorMessage) {
        PaymentListener listener = this.listener;
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }

    public final void onSuccess(Object object) {
        List<PurchaseRecord> list = (List) object;
        this.shop.hasPendingOrder = false;
        for (PurchaseRecord history : list) {
            boolean pending;
            if (history.purchaseState == 2) {
                pending = true;
            } else {
                pending = false;
            }
            if (pending) {
                this.shop.hasPendingOrder = true;
                // One pending record is enough, so the scan stops at the first one.
                break;
            }
        }
        PaymentListener listener = this.listener;
        if (listener != null) {
            listener.onSuccess(list);
        }
    }
}
