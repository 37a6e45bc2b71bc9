/*
 * Types a payment body as an age verification result; the JSON is parsed, and rejected if invalid,
 * by PaymentResponse.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

public final class AgeVerification extends PaymentResponse {
    public AgeVerification(String body) throws JSONException {
        super(body);
    }
}
