/*
 * Turns the raw payload of a third-party account verification into a parsed PaymentResponse for a
 * PaymentListener. On success the payload's string form is parsed. A parse failure becomes an
 * error call with code 17220 and the raw payload as message, so the delegate gets either onSuccess
 * or onError, never both. Log entries are written only when GLDev is enabled, and core errors are
 * logged and forwarded unchanged.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.json.JSONException;

public final class Verify3rdPartyUserAccountCallback implements CallbackListener {

    public final PaymentListener delegate;

    public Verify3rdPartyUserAccountCallback(PaymentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object response) {

        // The response must be a VerifyResult with a non-null payload, since getPayload() is
        // dereferenced in both the try and catch paths.
        VerifyResult verifyResult = (VerifyResult)response;

        try {
            // The MigrationVerifyResult constructor parses the string and can throw JSONException.
            // On malformed input control jumps to the catch block before any success entry or
            // delegate call.
            PaymentResponse result = new MigrationVerifyResult(verifyResult.getPayload()
                    .toString());

            if (GLDev.isEnabled()) {
                GLDev.findTransactionLog("Payment.verify3rdPartyUserAccount").success(result.toString());
            }

            if (delegate != null) {
                delegate.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // 17220: the payload could not be parsed
            if (GLDev.isEnabled()) {
                // The unparsed payload text serves as the failure message, so the log shows
                // exactly what could not be parsed.
                GLDev.findTransactionLog("Payment.verify3rdPartyUserAccount").failure(17220, verifyResult.getPayload()
                        .toString());
            }

            if (delegate != null) {
                // The delegate sees the parse failure through the same onError path as a core
                // error, distinguished only by code 17220.
                delegate.onError(17220, verifyResult.getPayload()
                        .toString());
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Payment.verify3rdPartyUserAccount").failure(errorCode, errorMessage);
        }

        if (delegate != null) {
            delegate.onError(errorCode, errorMessage);
        }
    }
}
