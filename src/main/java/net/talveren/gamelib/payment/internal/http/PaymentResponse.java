/*
 * Base of the typed payment responses: it parses the body once, in the constructor, and keeps the
 * JSONObject. toString re-serializes that object, so its formatting can differ from the text
 * received.
 */
package net.talveren.gamelib.payment.internal.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment server response, built from its JSON text; invalid JSON throws JSONException.
 */
public class PaymentResponse {
    private final JSONObject json;

    public PaymentResponse(String body) throws JSONException {
        json = new JSONObject(body);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
