/*
 * Implementations run on the sending background thread and must move UI work elsewhere, as
 * ResponseAdapter posts its callbacks to the main thread.
 */
package net.talveren.gamelib.core.http;

/**
 * Receives a request's answer on the background thread that sent it; response and body are null
 * when no answer came.
 */
public interface ResponseListener {
    void onResponse(HttpResponse response, String body);
}
