/*
 * Handles one attempt of a Xuid query, either delivering a Payment.Xuid to the caller or retrying.
 * A success map is turned into a Xuid; an empty user id becomes error 3000 via onError, so it
 * follows the retry path too, and a JSONException fails at once. Errors post a QueryXuidRetry on a
 * Handler, delayed by payment.getInterval, until attempt + 1 exceeds maxRetries; then the last
 * status and message reach the caller.
 */
package net.talveren.gamelib.payment;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Map;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;

import org.json.JSONException;

final class QueryXuidListener implements CallbackListener {

	public final Payment payment;
	public final PaymentListener listener;
	public final int attempt;
	public final int maxRetries;

	QueryXuidListener(Payment payment, PaymentListener listener, int attempt, int maxRetries) {
		this.payment = payment;
		this.listener = listener;
		this.attempt = attempt;
		this.maxRetries = maxRetries;
	}

	@Override
	public final void onSuccess(Object o) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)o;
		if (listener != null) {
			Xuid xuid = null;
			try {
				xuid = payment.new Xuid(map);
				if (TextUtils.isEmpty(xuid.getUserId())) {
					final int errorCode = 3000;
					final String errorMessage = "Xuid has not been registerd yet";
					if (GLDev.isEnabled()) {
						GLDev.findTransactionLog("Payment.queryXuid").failure(errorCode, errorMessage);
					}
					onError(errorCode, errorMessage);
					return;
				}
			} catch (JSONException e) {
				if (GLDev.isEnabled()) {
					GLDev.findTransactionLog("Payment.queryXuid").failure(0, "[JSONException]" + e.getMessage());
				}
				e.printStackTrace();
				// No Xuid could be built, so the listener gets the failure, not a null success.
				listener.onError(0, "[JSONException]" + e.getMessage());
				return;
			}
			if (GLDev.isEnabled()) {
				GLDev.findTransactionLog("Payment.queryXuid").success(xuid.toString());
			}
			listener.onSuccess(xuid);
		}
	}

	@Override
	public final void onError(int status, String message) {
		int next = attempt + 1;
		// With attempt 2 and maxRetries 3, next is 3 and a retry is scheduled; with attempt 3,
		// next is 4 and the caller gets the error.
		if (maxRetries < next) {
			if (listener != null) {
				if (GLDev.isEnabled()) {
					GLDev.findTransactionLog("Payment.queryXuid").failure(status, message);
				}
				listener.onError(status, message);
			}
			return;
		}

		Handler handler = new Handler();
		handler.postDelayed(new QueryXuidRetry(this, attempt + 1, status, message), payment.getInterval(attempt + 1));
	}
}
