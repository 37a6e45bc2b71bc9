/*
 * Adapts a string callback to a PaymentListener. A successful body is parsed by the subclass's
 * toPaymentResponse and passed on, and errors pass through unchanged. A parse failure is logged
 * under the tag and turned into an error in place of a success, so the listener gets exactly one
 * call per response.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Receives a payment response body, turns it into T with toPaymentResponse and hands the result
 * to the listener; a body that fails to parse is reported as 17220 with the body as the message.
 */
public abstract class PaymentResponseParser<T extends PaymentResponse> implements CallbackListener<String> {
    private final String tag;
    private final PaymentListener listener;

    protected PaymentResponseParser(String tag, PaymentListener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    /**
     * Subclasses build their own response type from the body; throwing JSONException sends the
     * body to onError instead.
     */
    public abstract T toPaymentResponse(String payload) throws JSONException;

    @Override
    public void onSuccess(String body) {
        T response;
        try {
            response = toPaymentResponse(body);
        } catch (JSONException e) {
            GLog.e(tag, "Invalid payment response: " + e.getMessage());
            listener.onError(17220, body);
            return;
        }
        // Reached only when parsing succeeded, because the catch returns first.
        listener.onSuccess(response);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        listener.onError(errorCode, errorMessage);
    }
}
