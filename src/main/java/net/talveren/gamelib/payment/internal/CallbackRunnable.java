/*
 * Carries a billing outcome and a string to a BillingConfigCallback as a Runnable, so the call can
 * be posted to the main thread; a null callback makes run do nothing.
 */
package net.talveren.gamelib.payment.internal;

public final class CallbackRunnable implements Runnable {
	public final BillingClientWrapper.BillingConfigCallback callback;
	public final BillingOutcome result;
	public final String value;

	public CallbackRunnable(BillingClientWrapper.BillingConfigCallback callback,
			BillingOutcome result, String value) {
		this.callback = callback;
		this.result = result;
		this.value = value;
	}

	@Override
	public void run() {
		if (callback != null) {
			callback.onResult(result, value);
		}
	}
}
