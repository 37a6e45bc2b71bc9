/*
 * After a successful purchase commit, sets the matching purchase history entry to state 3, stores
 * it again and reports success with a null result. Errors pass straight to the wrapped listener.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public final class PurchaseCommitListener implements PaymentListener {
	public final Shop shop;
	public final PurchaseRecord purchaseRecord;
	public final PaymentListener listener;

	public PurchaseCommitListener(Shop shop, PurchaseRecord purchaseRecord,
			PaymentListener listener) {
		this.shop = shop;
		this.purchaseRecord = purchaseRecord;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object result) {
		// Matched on purchase token, product id and the current session's uuid. When nothing
		// matches, the update is skipped but success is still reported.
		final PurchaseHistoryRecord historyRecord = shop.purchaseHistory.findRecord(
				purchaseRecord.purchaseToken, purchaseRecord.productId, shop.session.getUuid());
		if (historyRecord != null) {
			historyRecord.state = 3;
			shop.purchaseHistory.addRecord(historyRecord);
		}
		if (listener != null) {
			listener.onSuccess(null);
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (listener != null) {
			listener.onError(errorCode, errorMessage);
		}
	}
}
