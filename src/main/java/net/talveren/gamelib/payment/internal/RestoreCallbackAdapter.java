/*
 * Runs the RestoreFinisher when the batch commit answers, on success and on error alike, so the
 * finisher decides the final outcome from the per-record results.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.payment.PaymentListener;

public final class RestoreCallbackAdapter implements PaymentListener {
	public final Runnable onDone;

	public RestoreCallbackAdapter(RestoreFinisher next) {
		onDone = next;
	}

	@Override
	public void onSuccess(Object result) {
		onDone.run();
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		onDone.run();
	}
}
