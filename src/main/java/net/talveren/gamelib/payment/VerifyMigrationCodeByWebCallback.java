/*
 * Turns the raw payload of a migration code verification done via the web into a parsed
 * PaymentResponse for a PaymentListener. A parse failure is converted into an error call with code
 * 17220 and the raw payload as message, so the delegate gets either onSuccess or onError. Success
 * and parse-failure entries are logged when GLDev is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;

import org.json.JSONException;

public final class VerifyMigrationCodeByWebCallback implements CallbackListener {

    public final PaymentListener delegate;

    public VerifyMigrationCodeByWebCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        VerifyResult verifyResult = (VerifyResult)response;

        try {
            // The MigrationCodeVerifyResult constructor parses the payload string and throws
            // JSONException on malformed input. That diverts to the catch block before anything is
            // logged or delivered.
            PaymentResponse result = new MigrationCodeVerifyResult(verifyResult.getPayload()
                    .toString());

            if (GLDev.isEnabled()) {
                GLDev.findTransactionLog("Payment.verifyMigrationCodeByWeb").success(result.toString());
            }

            if (delegate != null) {
                delegate.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // 17220: the payload could not be parsed
            if (GLDev.isEnabled()) {
                // The raw payload text doubles as the failure message for both the log entry and
                // the delegate.
                GLDev.findTransactionLog("Payment.verifyMigrationCodeByWeb").failure(17220, verifyResult.getPayload()
                        .toString());
            }

            if (delegate != null) {
                delegate.onError(17220, verifyResult.getPayload()
                        .toString());
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Core errors go straight to the delegate with their original code and message, and this
        // path writes no transaction log entry.
        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
