/*
 * Second step of loading the product list: it receives a map from product id to store JSON and
 * merges it into the owner's game-library product list. A size mismatch between the two lists is
 * reported once through the core log. Each product found in the map has the store data written
 * into it and is cached in the shop. Unless PurchaseSettings prioritises the game-library list,
 * products absent from the store are then removed and any remaining mismatch is reported again.
 * The owner's listener then receives the possibly trimmed list, even if single JSON steps failed.
 */
package net.talveren.gamelib.payment.internal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;
import net.talveren.gamelib.payment.shop.Product;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductListValidator implements PaymentListener {
    public final StoreProductListLoader owner;

    public ProductListValidator(StoreProductListLoader owner) {
        this.owner = owner;
    }

    public final void onError(int stateCode, String statusMessage) {
        owner.listener.onError(stateCode, statusMessage);
    }

    public final void onSuccess(Object object) {
        HashMap storeProductList = (HashMap) object;
        int storeProductListCount = storeProductList.size();
        // Example: three game-library products against two store entries gives 3 != 2, and both id
        // lists are logged. Only the sizes are compared, so equal counts with different ids are
        // not reported.
        if (owner.productList.getProducts().length != storeProductListCount) {
            ArrayList gameLibProductIds = new ArrayList();
            for (Product product : this.owner.productList.getProducts()) {
                gameLibProductIds.add(product.getId());
            }
            ArrayList storeProductIds = new ArrayList();
            Iterator<String> itr = storeProductList.keySet().iterator();
            while (itr.hasNext()) {
                storeProductIds.add((String) itr.next());
            }
            StringBuilder message = new StringBuilder();
            message.append("[queryProductListWithRequestUrl] Invalid productListCount.");
            message.append(" requestUrl: ").append(this.owner.requestUrl);
            message.append(", productList: [").append(TextUtils.join(",", gameLibProductIds)).append("], storeProductList: [").append(TextUtils.join(",", storeProductIds)).append("]");
            this.owner.shop.core.sendLogOnce("WGL_AND_INVAL_PRODUCT_LIST", message.toString(), "<!subteam^SUBTEAM_ID>", 0.001F);
        }
        for (Product product : this.owner.productList.getProducts()) {
            // A product missing from the map keeps its existing data and is not cached.
            JSONObject storeProduct = (JSONObject) storeProductList.get(product.getId());
            if (storeProduct != null) {
                try {
                    product.writeStoreProductData(storeProduct);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.owner.shop.storeProductCache.put(product.getId(), storeProduct);
            }
        }
        // With the flag on, game-library products unknown to the store stay in the list.
        if (!PurchaseSettings.sPrioritizeGameLibProductList) {
            try {
                this.owner.productList.removeProductsNotDefinedInStore(storeProductList);
                // Continuing the example: if removal drops the one product missing from the store,
                // 2 equals 2 and no second log is sent.
                if (this.owner.productList.getProducts().length != storeProductListCount) {
                    ArrayList gameLibProductIds = new ArrayList();
                    for (Product product : this.owner.productList.getProducts()) {
                        gameLibProductIds.add(product.getId());
                    }
                    ArrayList storeProductIds = new ArrayList();
                    Iterator<String> itr = storeProductList.keySet().iterator();
                    while (itr.hasNext()) {
                        storeProductIds.add((String) itr.next());
                    }
                    StringBuilder message = new StringBuilder();
                    message.append("[queryProductListWithRequestUrl] Invalid productList.");
                    message.append(" requestUrl: ").append(this.owner.requestUrl);
                    message.append(", productList: [").append(TextUtils.join(",", gameLibProductIds)).append("], storeProductList: [").append(TextUtils.join(",", storeProductIds)).append("]");
                    this.owner.shop.core.sendLogOnce("WGL_AND_INVAL_PRODUCT_LIST2", message.toString(), "<!subteam^SUBTEAM_ID>");
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        owner.listener.onSuccess(owner.productList);
    }
}
