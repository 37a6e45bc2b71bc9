/*
 * Turns the raw payload of a migration code verification into a parsed PaymentResponse for a
 * PaymentListener. A parse failure becomes an error call with code 17220 and the raw payload as
 * message, so the delegate receives either onSuccess or onError. Success and parse-failure entries
 * are logged when GLDev is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;

import org.json.JSONException;

public final class VerifyMigrationCodeCallback implements CallbackListener {

    public final PaymentListener delegate;

    public VerifyMigrationCodeCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        VerifyResult verifyResult = (VerifyResult)response;

        try {
            // The MigrationCodeVerifyResult constructor parses the payload text and throws
            // JSONException if it is malformed. Control then skips the success log and the
            // delegate's onSuccess.
            PaymentResponse result = new MigrationCodeVerifyResult(verifyResult.getPayload()
                    .toString());

            if (GLDev.isEnabled()) {
                GLDev.findTransactionLog("Payment.verifyMigrationCode").success(result.toString());
            }

            if (delegate != null) {
                delegate.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // 17220: the payload could not be parsed
            if (GLDev.isEnabled()) {
                // The unparsed payload string is reported as the message so the log and delegate
                // both show what failed to parse.
                GLDev.findTransactionLog("Payment.verifyMigrationCode").failure(17220, verifyResult.getPayload()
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
        // Core errors are forwarded with their original code and message, and no transaction log
        // entry is written on this path.
        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
