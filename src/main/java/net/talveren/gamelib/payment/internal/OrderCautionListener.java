/*
 * Wraps an order listener so every order reaching the caller carries the product's JSON and has a
 * matching local purchase-history record. The success path and the caution path both attach the
 * product JSON and look up the history record by purchase id, product id and the core's UUID. A
 * missing record becomes error 17217. The caution path also refuses at once with error 16010 while
 * the shop reports a pending order. Errors are passed through unchanged.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.OrderListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.Shop;

public final class OrderCautionListener implements OrderListener {
    public final Product product;

    public final OrderListener listener;

    public final Shop shop;

    public OrderCautionListener(Shop shop, Product product, OrderListener orderListener) {
        this.shop = shop;
        this.product = product;
        this.listener = orderListener;
    }

    public final void onError(int errorCode, String errorMessage) {
        OrderListener orderListener = this.listener;
        if (orderListener != null) {
            orderListener.onError(errorCode, errorMessage);
        }
    }

    public final void onNeedCautionBeforePurchase(Order order) {
        // PurchaseHistoryListener sets hasPendingOrder, so this check reflects the most recent
        // history query that reached it.
        if (this.shop.hasPendingOrder) {
            if (this.listener != null) {
                this.listener.onError(16010, "Exist Unfinished Pending Order");
            }
            return;
        }
        order.setProductJson(this.product.getJson());
        PurchaseHistoryRecord history = shop.historyStore.findRecord(order.getPurchaseId(), order.getProductId(), shop.core.getUuid());
        if (this.listener != null) {
            if (history != null) {
                this.listener.onNeedCautionBeforePurchase(order);
            } else {
                this.listener.onError(17217, "Local History DB is not found");
            }
        }
    }

    public final void onSuccess(Object object) {
        Order gammaLibOrder = (Order) object;
        gammaLibOrder.setProductJson(this.product.getJson());
        PurchaseHistoryRecord history = shop.historyStore.findRecord(gammaLibOrder.getPurchaseId(), gammaLibOrder.getProductId(), shop.core.getUuid());
        if (this.listener != null) {
            if (history != null) {
                this.listener.onSuccess(gammaLibOrder);
            } else {
                this.listener.onError(17217, "Local History DB is not found");
            }
        }
    }
}
