/*
 * Turns the VerifyResult of a web-based third-party account check into a MigrationVerifyResult for
 * a PaymentListener. The payload's text form is parsed; if parsing throws JSONException, the
 * success becomes error 17220 carrying that raw payload text as its message. Plain errors are
 * logged to GLDev when enabled and forwarded.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.json.JSONException;

final class ThirdPartyVerifyWebListener implements CallbackListener {
	private final PaymentListener delegate;

	ThirdPartyVerifyWebListener(PaymentListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(Object o) {
		VerifyResult result = (VerifyResult)o;
		try {
			PaymentResponse response = new MigrationVerifyResult(result.getPayload().toString());
			if (GLDev.isEnabled()) {
				GLDev.findTransactionLog("Payment.verify3rdPartyUserAccountByWeb").success(response.toString());
			}
			if (delegate != null) {
				delegate.onSuccess(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (GLDev.isEnabled()) {
				GLDev.findTransactionLog("Payment.verify3rdPartyUserAccountByWeb").failure(17220, result.getPayload().toString());
			}
			if (delegate != null) {
				delegate.onError(17220, result.getPayload().toString());
			}
		}
	}

	@Override
	public final void onError(int status, String message) {
		if (GLDev.isEnabled()) {
			GLDev.findTransactionLog("Payment.verify3rdPartyUserAccountByWeb").failure(status, message);
		}
		if (delegate != null) {
			delegate.onError(status, message);
		}
	}
}
