/*
 * Types a payment body as an SSO login result; the JSON is parsed, and rejected if invalid, by
 * PaymentResponse.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

public final class SsoLoginResult extends PaymentResponse {
    public SsoLoginResult(String body) throws JSONException {
        super(body);
    }
}
