/*
 * Runnable that re-issues payment.queryXuid with the next attempt number, reusing the original
 * listener's maxRetries and caller listener, and logs the attempt count via GLog.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLog;

class QueryXuidRetry implements Runnable {
	private final QueryXuidListener listener;
	private final int retries;

	public QueryXuidRetry(QueryXuidListener listener, int retries, int status, String message) {
		this.listener = listener;
		this.retries = retries;
	}

	@Override
	public void run() {
		GLog.i("Payment", "queryXuid retries " + retries + " times.");
		listener.payment.queryXuid(retries, listener.maxRetries, listener.listener);
	}
}
