/*
 * Sends HTTP requests on the background pool and hands each answer to a ResponseListener on that
 * same thread. send builds an HttpRequest from the subclass's body and sets the JSON content type
 * when there is a body. It then adds the caller's headers and calls prepare last, so a subclass
 * sees the finished request just before it goes out.
 */
package net.talveren.gamelib.core.http;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.talveren.gamelib.core.BackgroundThreadInvoker;
import net.talveren.gamelib.core.GLog;

/**
 * Sends requests off the main thread over HttpURLConnection.
 */
public class GeneralRequest {
    /**
     * 60000 ms; request uses it for both connecting and reading.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    public void request(String method, String url, ResponseAdapter adapter) {
        // Uses method and URL as the log label and sends no extra headers.
        send(method + " " + url, method, url, new LinkedHashMap<>(), adapter, TIMEOUT_MILLIS);
    }

    /**
     * The body sent; none here.
     */
    String getEntity() {
        return null;
    }

    /**
     * Last step before the request goes out, after its headers are set.
     */
    void prepare(HttpRequest request) {
    }

    /**
     * final, so subclasses change only the body and the last step, never the order of the steps.
     */
    final void send(String name, String method, String url, Map<String, String> headers,
            ResponseListener listener, int timeoutMillis) {
        BackgroundThreadInvoker.runAsync(() -> {
            String entity = getEntity();
            HttpRequest request = new HttpRequest(method, url, entity);
            if (entity != null) {
                request.setHeader("Content-Type", "application/json; charset=UTF-8");
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            // Runs after all headers are set, so a signer sees them and can overwrite them.
            prepare(request);
            HttpResponse response = null;
            // An IOException is only logged; the listener is still called, with a null response
            // and a null body.
            try {
                response = request.execute(timeoutMillis);
            } catch (IOException e) {
                GLog.w("GeneralRequest", name + " failed: " + e);
            }
            // Called on the background thread once the request has either answered or thrown an
            // IOException.
            listener.onResponse(response, response == null ? null : response.body);
        });
    }
}
