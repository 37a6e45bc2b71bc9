/*
 * Types a payment body as linked device information; the JSON is parsed, and rejected if invalid,
 * by PaymentResponse.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

public final class LinkedDeviceInfo extends PaymentResponse {
    public LinkedDeviceInfo(String body) throws JSONException {
        super(body);
    }
}
