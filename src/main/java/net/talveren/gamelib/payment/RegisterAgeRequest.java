/*
 * Response parser for the age-registration request, tagged "Payment" and reporting to a
 * RegisterAgeListener; its toPaymentResponse ignores the payload and returns null.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.internal.PaymentResponseParser;

import org.json.JSONException;

final class RegisterAgeRequest extends PaymentResponseParser<PaymentResponse> {
	/**
	 * Constructor
	 *
	 * @param listener RegisterAgeListener
	 */
	RegisterAgeRequest(RegisterAgeListener listener) {
		super("Payment", listener);
	}

	@Override
	public final PaymentResponse toPaymentResponse(String payload) throws JSONException {
		return null;
	}
}
