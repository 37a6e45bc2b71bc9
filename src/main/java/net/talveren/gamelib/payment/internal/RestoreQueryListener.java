/*
 * Takes the restore results gathered by the commit loop and collects each result's order. It sends
 * all of them in one requestPurchaseCommit call, whose answer, success or failure, runs
 * RestoreFinisher.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.RestoreResult;

public final class RestoreQueryListener implements PaymentListener {
	public final RestorePurchaseListener restoreListener;

	public RestoreQueryListener(RestorePurchaseListener restoreListener) {
		this.restoreListener = restoreListener;
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
	}

	@Override
	public void onSuccess(Object result) {
		List results = (List) result;
		RestoreFinisher next = new RestoreFinisher(this, results);
		List orders = new ArrayList();
		// An empty results list still goes through requestPurchaseCommit, with no orders.
		for (final Iterator itr = results.iterator(); itr.hasNext(); ) {
			RestoreResult restoreResult = (RestoreResult) itr.next();
			orders.add(restoreResult.getOrder());
		}
		restoreListener.shop.requestPurchaseCommit(orders, new RestoreCallbackAdapter(next));
	}
}
