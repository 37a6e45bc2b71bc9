/*
 * Types a payment body as a migration verification result; the JSON is parsed, and rejected if
 * invalid, by PaymentResponse.
 */
package net.talveren.gamelib.payment.migration;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

public final class MigrationVerifyResult extends PaymentResponse {
    public MigrationVerifyResult(String body) throws JSONException {
        super(body);
    }
}
