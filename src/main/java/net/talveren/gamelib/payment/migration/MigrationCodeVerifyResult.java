/*
 * Types a payment body as a migration code verification result; the JSON is parsed, and rejected
 * if invalid, by PaymentResponse.
 */
package net.talveren.gamelib.payment.migration;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

public final class MigrationCodeVerifyResult extends PaymentResponse {
    public MigrationCodeVerifyResult(String body) throws JSONException {
        super(body);
    }
}
