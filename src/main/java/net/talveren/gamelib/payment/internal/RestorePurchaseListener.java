/*
 * Starts a restore from the list of recent purchase records. An empty list ends with
 * onSuccess(FALSE). Otherwise the records are committed one at a time through
 * NextPurchaseQueryRunnable and PurchaseCommitResultListener, and the collected results go to a
 * RestoreQueryListener. Errors fetching the list are logged to the dev transaction log when it is
 * enabled and then passed to the caller's listener.
 */
package net.talveren.gamelib.payment.internal;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public final class RestorePurchaseListener implements PaymentListener {
	public final Shop shop;
	public final PaymentListener listener;

	public RestorePurchaseListener(Shop shop, PaymentListener listener) {
		this.shop = shop;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object result) {
		List recentRecords = (List) result;
		if (recentRecords.size() == 0) {
			if (listener != null) {
				listener.onSuccess(Boolean.FALSE);
			}
		} else {
			PaymentListener wrappedListener =
					new RestoreQueryListener(this);
			// A copy, so polling during the loop leaves the caller's list unchanged.
			LinkedList recentRecordList = new LinkedList(recentRecords);
			ArrayList restoredProductRecords = new ArrayList();
			// The first record is handled here the same way NextPurchaseQueryRunnable.run handles
			// the rest, which stay in recentRecordList for later steps.
			PurchaseRecord record = (PurchaseRecord) recentRecordList.poll();
			// The list is non-empty here, so this is reached only when its first element is null.
			if (record == null) {
				wrappedListener.onSuccess(restoredProductRecords);
			} else {
				NextPurchaseQueryRunnable next = new NextPurchaseQueryRunnable(shop, recentRecordList,
						restoredProductRecords, wrappedListener);
				// records in purchase state 2 are skipped without a commit request
				if (record.purchaseState == 2) {
					new Handler().post(next);
				} else {
					shop.commitPurchase(record, new PurchaseCommitResultListener(shop, record,
							restoredProductRecords, next));
				}
			}
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Shop.restorePurchaseTransaction")
					.failure(errorCode, errorMessage);
		}
		if (listener != null) {
			listener.onError(errorCode, errorMessage);
		}
	}
}
