/*
 * Holds one finished answer. The body is package-private, so only the http classes read it; other
 * code sees the status and headers.
 */
package net.talveren.gamelib.core.http;

import java.util.Map;

/**
 * A server's answer: status code, headers (the first value of each) and body.
 */
public class HttpResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    /**
     * HttpRequest never sets it to null; an error body that is missing becomes "".
     */
    final String body;

    HttpResponse(int statusCode, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
