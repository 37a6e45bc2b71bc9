/*
 * Posts an app id to the test-config endpoint and pulls the config out of a response shaped
 * {"data":{"result":"success","config":{...}}}. postRequest keeps an ETag cache in
 * SharedPreferences: it sends the stored ETag as If-None-Match, returns the stored body on 304,
 * and stores or drops the entry after each full response. Without a Context no cache is used.
 * requestTestConfig turns every failure into null.
 */
package net.talveren.gamelib.core.webui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WebUIRestApi {

    private static final String PREF_NAME = "gamelib_webui_rest_cache";
    private static final int SUCCESS_CODE = 200;
    private static final int NOT_MODIFIED = 304;

    public final String baseUrl;
    public final SharedPreferences prefs;

    public WebUIRestApi(Context context, String baseUrl) {
        this.baseUrl = baseUrl;
        // A null context leaves prefs null, which turns every cache method into a no-op.
        this.prefs = context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public JSONObject requestTestConfig(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("appId", appId);
            payload.put("app_id", appId);
            JSONObject response = postRequest(payload);
            if (response == null) {
                return null;
            }
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                return null;
            }
            // The result check is case-insensitive, so "Success" passes; any other value, or none,
            // gives null.
            String result = data.optString("result");
            if (!"success".equalsIgnoreCase(result)) {
                return null;
            }
            return data.optJSONObject("config");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null without a request when baseUrl is empty; I/O and JSON errors propagate to the
     * caller.
     */
    public final JSONObject postRequest(JSONObject payload) throws IOException, JSONException {
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        String payloadString = payload.toString();
        CachedResponse cached = null;
        String cacheKey = null;
        HttpURLConnection connection = null;
        try {
            if (prefs != null) {
                // The key includes the serialised payload, so each app id gets its own cache entry
                // under the same endpoint.
                cacheKey = baseUrl + "/api/app/test-config#" + payloadString;
                cached = loadCache(cacheKey);
            }
            URL url = new URL(baseUrl + "/api/app/test-config");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Both timeouts are 60 seconds.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            if (cached != null && !TextUtils.isEmpty(cached.etag)) {
                connection.setRequestProperty("If-None-Match", cached.etag);
            }
            byte[] body = payloadString.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int status = connection.getResponseCode();
            // A 304 with no cached entry falls to the check below and returns null, since only 200
            // counts as success.
            if (status == NOT_MODIFIED && cached != null) {
                return cached.body;
            }
            // Any other status drops the cached entry so its ETag is not sent on the next request.
            if (status != SUCCESS_CODE) {
                if (cacheKey != null) {
                    removeCache(cacheKey);
                }
                return null;
            }
            String responseBody = readStream(connection.getInputStream());
            if (TextUtils.isEmpty(responseBody)) {
                if (cacheKey != null) {
                    removeCache(cacheKey);
                }
                return null;
            }
            // A body that is not a JSON object throws JSONException here.
            JSONObject jsonResponse = new JSONObject(responseBody);
            if (cacheKey != null) {
                // A response without an ETag cannot be revalidated later, so its entry is removed
                // instead of saved.
                String etag = connection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(etag)) {
                    saveCache(cacheKey, etag, jsonResponse);
                } else {
                    removeCache(cacheKey);
                }
            }
            return jsonResponse;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the stream through try-with-resources and decodes the bytes, read in 1 KB chunks, as
     * UTF-8.
     */
    private static String readStream(InputStream is) throws IOException {
        try (InputStream stream = is) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            while ((len = stream.read(temp)) != -1) {
                buffer.write(temp, 0, len);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Stores {"etag":...,"body":"<json text>"} under key, with the body nested as a string; an
     * empty etag removes the entry instead.
     */
    public final void saveCache(String key, String etag, JSONObject body) {
        if (prefs == null) {
            return;
        }
        if (TextUtils.isEmpty(etag)) {
            removeCache(key);
            return;
        }
        try {
            JSONObject node = new JSONObject();
            node.put("etag", etag);
            node.put("body", body.toString());
            prefs.edit().putString(key, node.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing entry and removes entries that are unparsable or lack a body; an
     * entry without an etag still loads, and postRequest then sends no If-None-Match.
     */
    private CachedResponse loadCache(String key) {
        if (prefs == null) {
            return null;
        }
        String cached = prefs.getString(key, null);
        if (TextUtils.isEmpty(cached)) {
            return null;
        }
        try {
            JSONObject node = new JSONObject(cached);
            String etag = node.optString("etag", null);
            String bodyRaw = node.optString("body", null);
            if (TextUtils.isEmpty(bodyRaw)) {
                removeCache(key);
                return null;
            }
            JSONObject body = new JSONObject(bodyRaw);
            return new CachedResponse(body, etag);
        } catch (JSONException e) {
            e.printStackTrace();
            removeCache(key);
            return null;
        }
    }

    public final void removeCache(String key) {
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }

    /**
     * A cached response body paired with the ETag it was served with.
     */
    public static final class CachedResponse {
        public final String etag;
        public final JSONObject body;

        public CachedResponse(JSONObject body, String etag) {
            this.etag = etag;
            this.body = body;
        }
    }
}
