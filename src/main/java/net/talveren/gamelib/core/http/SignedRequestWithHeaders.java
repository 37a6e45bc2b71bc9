/*
 * Pairs a SignedRequest with its own header map and hands both to its send, along with the
 * caller's timeout and log label.
 */
package net.talveren.gamelib.core.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a signed request with extra request headers and a timeout of its own.
 */
public class SignedRequestWithHeaders {
    private final SignedRequest request;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public SignedRequestWithHeaders(SignedRequest request) {
        this.request = request;
    }

    public void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeRequestHeader(String name) {
        headers.remove(name);
    }

    /**
     * name only labels the request in the log.
     */
    public void request(String name, String method, String url, ResponseListener listener, int timeoutMillis) {
        // The headers are copied for each call, so changing them later cannot affect a request
        // already running on the background thread.
        request.send(name, method, url, new LinkedHashMap<>(headers), listener, timeoutMillis);
    }
}
