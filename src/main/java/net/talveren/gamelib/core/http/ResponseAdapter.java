/*
 * Adapts a raw answer to a CallbackListener. It runs on the background thread that sent the
 * request, decides between success and failure, and posts exactly one callback to the main thread.
 * Subclasses only turn the parsed JSON into the result object.
 */
package net.talveren.gamelib.core.http;

import android.text.TextUtils;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an answer into its callback's result on the main thread: a 2xx JSON body (an empty one
 * reads as {}) gives onSuccess with the subclass's data; another status gives onError(status,
 * body), no answer onError(-1, ...) and a body the subclass cannot read onError(-2, ...).
 */
public abstract class ResponseAdapter implements ResponseListener {
    private final String tag;
    /**
     * Raw type, so any result object reaches onSuccess without a type check.
     */
    private final CallbackListener callback;

    public ResponseAdapter(String tag, CallbackListener callback) {
        this.tag = tag;
        this.callback = callback;
    }

    public abstract Object jsonObjectToResponseData(JSONObject json) throws JSONException;

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(HttpResponse response, String body) {
        // A null response means sending ended in an IOException.
        if (response == null) {
            fail(-1, "no response");
            return;
        }
        int status = response.getStatusCode();
        // Only 200 to 299 counts as success; for example, 404 gives onError(404, body), with the
        // server's error body as the message.
        if (status < 200 || status >= 300) {
            fail(status, body);
            return;
        }
        try {
            // Parsing and the subclass's conversion run here on the background thread; only the
            // callback is posted.
            Object data = jsonObjectToResponseData(TextUtils.isEmpty(body) ? new JSONObject() : new JSONObject(body));
            MainThreadInvoker.runAsync(() -> callback.onSuccess(data));
        } catch (JSONException e) {
            fail(-2, e.getMessage());
        }
    }

    private void fail(int code, String message) {
        GLog.w("ResponseAdapter", tag + ": " + code + " " + message);
        // Logged at once, delivered later on the main thread.
        MainThreadInvoker.runAsync(() -> callback.onError(code, message));
    }
}
