/*
 * First step of loading a product list: it receives the game-library ProductList, collects its
 * distinct product ids and asks the billing layer, through the shop's request manager, for their
 * store details. ProductListValidator handles the next step. An empty list skips the store query
 * and goes straight to the listener. The list is kept in a field because the validator later reads
 * and trims it.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.ProductList;
import net.talveren.gamelib.payment.shop.Shop;

public final class StoreProductListLoader implements PaymentListener {
    public final String requestUrl;
    public ProductList productList;
    public final PaymentListener listener;
    public final Shop shop;

    public StoreProductListLoader(String requestUrl, PaymentListener listener, Shop shop) {
        this.shop = shop;
        this.listener = listener;
        this.requestUrl = requestUrl;
    }

    public final void onError(int stateCode, String statusMessage) {
        this.listener.onError(stateCode, statusMessage);
    }

    public final void onSuccess(Object object) {
        this.productList = (ProductList) object;
        if (this.productList.getProducts().length != 0) {
            // The set removes duplicate ids, so two products with the same id lead to a single
            // store lookup.
            Set hashSet = new HashSet();
            for (Product product : this.productList.getProducts()) {
                hashSet.add(product.getId());
            }
            PaymentRequestManager queryStoreProduct = this.shop.requestManager;
            ProductListValidator instance = new ProductListValidator(this);
            try {
                ArrayList allProductId = new ArrayList(hashSet);
                queryStoreProduct.billing.execute(new PurchaseHandler(queryStoreProduct, instance, allProductId));
            } catch (Exception exception) {
                // A failure to schedule the request goes to handleException with the validator as
                // listener, and the validator's onError forwards to this loader's listener.
                queryStoreProduct.handleException(exception, instance);
            }
        } else {
            this.listener.onSuccess(this.productList);
        }
    }
}
