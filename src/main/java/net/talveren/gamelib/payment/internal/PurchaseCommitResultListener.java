/*
 * Records the outcome of committing one restored purchase as a RestoreResult and then posts the
 * next loop step, so the restore continues whether the commit succeeded or failed.
 */
package net.talveren.gamelib.payment.internal;

import android.os.Handler;

import java.util.List;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.RestoreResult;
import net.talveren.gamelib.payment.shop.Shop;

import org.json.JSONException;

public final class PurchaseCommitResultListener implements PaymentListener {
	public final Shop shop;
	public final PurchaseRecord purchaseRecord;
	public final List results;
	public final Runnable next;

	public PurchaseCommitResultListener(Shop shop, PurchaseRecord purchaseRecord,
			List results, NextPurchaseQueryRunnable next) {
		this.shop = shop;
		this.purchaseRecord = purchaseRecord;
		this.results = results;
		this.next = next;
	}

	@Override
	public void onSuccess(Object result) {
		try {
			// If toOrder throws JSONException, this record gets no entry in results, and the loop
			// still advances.
			Order order = shop.toOrder(purchaseRecord);
			results.add(new RestoreResult(order));
		} catch (JSONException e) {
		}
		// new Handler() binds to the calling thread's Looper, so this callback has to run on a
		// thread that has one.
		new Handler().post(next);
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		try {
			Order order = shop.toOrder(purchaseRecord);
			results.add(new RestoreResult(order, errorCode, errorMessage));
		} catch (JSONException e) {
		}
		new Handler().post(next);
	}
}
