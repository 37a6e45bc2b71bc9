/*
 * Generic over the result, so each call states what onSuccess receives; errors carry an int code
 * and text.
 */
package net.talveren.gamelib.socialkit;

/**
 * Receives the outcome of a social call: a result, or an error code with its message.
 */
public interface SocialListener<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
