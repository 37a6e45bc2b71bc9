/*
 * Ends a restore by saving the per-record results on the shop. If any result failed, it reports
 * the first failed result's code and message to the caller's listener. Otherwise it reports
 * success: true when at least one record was restored, false when the list is empty.
 */
package net.talveren.gamelib.payment.internal;

import java.util.Iterator;
import java.util.List;

import net.talveren.gamelib.payment.shop.RestoreResult;

public final class RestoreFinisher implements Runnable {
	public final RestoreQueryListener owner;
	public final List results;

	public RestoreFinisher(RestoreQueryListener owner, List results) {
		this.owner = owner;
		this.results = results;
	}

	@Override
	public void run() {
		// Stored before any callback, so the results stay on the shop even when an error is
		// reported.
		owner.restoreListener.shop.lastRestoreResults = results;
		for (final Iterator itr = results.iterator(); itr.hasNext(); ) {
			final RestoreResult result = (RestoreResult) itr.next();
			if (!result.isSuccess()) {
				if (owner.restoreListener.listener != null) {
					owner.restoreListener.listener.onError(result.getErrorCode(), result.getErrorMessage());
				}
				return;
			}
		}
		if (owner.restoreListener.listener != null) {
			owner.restoreListener.listener.onSuccess(results.size() > 0);
		}
	}
}
