/*
 * Carries a billing outcome to a ResultCallback as a Runnable for posting to another thread; a
 * null callback makes run do nothing.
 */
package net.talveren.gamelib.payment.internal;

public final class ErrorCallbackRunnable implements Runnable {
	public final BillingClientWrapper.ResultCallback callback;
	public final BillingOutcome result;

	public ErrorCallbackRunnable(BillingClientWrapper.ResultCallback callback,
			BillingOutcome result) {
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void run() {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
