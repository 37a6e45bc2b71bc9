/*
 * Turns the raw payload of a migration user account verification into a parsed PaymentResponse for
 * a PaymentListener. A parse failure becomes an error call with code 17220 and the raw payload as
 * message, so the delegate receives either onSuccess or onError. Success and parse-failure entries
 * are logged when GLDev is enabled.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.json.JSONException;

public final class VerifyMigrationUserAccountCallback implements CallbackListener {

    public final PaymentListener delegate;

    public VerifyMigrationUserAccountCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        VerifyResult verifyResult = (VerifyResult)response;

        try {
            // The MigrationVerifyResult constructor parses the payload string and throws
            // JSONException on malformed input. That skips the success entry and the delegate's
            // onSuccess.
            PaymentResponse result = new MigrationVerifyResult(verifyResult.getPayload().toString());

            if (GLDev.isEnabled()) {
                GLDev.findTransactionLog("Payment.verifyMigrationUserAccount").success(result.toString());
            }

            if (delegate != null) {
                delegate.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // 17220: the payload could not be parsed
            if (GLDev.isEnabled()) {
                // The raw payload text is both the log message and the delegate's error message
                // for code 17220.
                GLDev.findTransactionLog("Payment.verifyMigrationUserAccount").failure(17220, verifyResult.getPayload().toString());
            }

            if (delegate != null) {
                delegate.onError(17220, verifyResult.getPayload()
                        .toString());
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Core errors pass through with their original code and message, and this path writes no
        // log entry.
        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
