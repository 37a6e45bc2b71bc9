/*
 * Adds a body and a signing step to GeneralRequest. Custom values become a JSON object body, and
 * the signer, when set, signs the request after its headers are in place. Both are read on the
 * background thread, so set them before sending.
 */
package net.talveren.gamelib.core.http;

import java.util.LinkedHashMap;
import java.util.Map;

import net.talveren.gamelib.core.internal.AppSettings;
import net.talveren.gamelib.core.internal.BaseSigner;

import org.json.JSONObject;

/**
 * A request that its signer signs just before it is sent. Custom values go out as a JSON body.
 */
public class SignedRequest extends GeneralRequest {
    private final Map<String, String> customValues = new LinkedHashMap<>();
    private BaseSigner signer;
    private AppSettings settings;

    public void setSigner(BaseSigner signer) {
        this.signer = signer;
    }

    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    public void addCustomValues(String key, String value) {
        customValues.put(key, value);
    }

    @Override
    String getEntity() {
        // With no custom values there is no body and no content type; for example, key a with
        // value b sends {"a":"b"}.
        return customValues.isEmpty() ? null : new JSONObject(customValues).toString();
    }

    @Override
    void prepare(HttpRequest request) {
        if (signer != null) {
            signer.signRequest(request);
        }
    }
}
