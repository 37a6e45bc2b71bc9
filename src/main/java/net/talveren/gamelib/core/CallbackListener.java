/*
 * Each asynchronous call reports through one of these two methods; ResponseAdapter calls them on
 * the main thread.
 */
package net.talveren.gamelib.core;

/**
 * Receives the outcome of an asynchronous call: a result, or an error code with its message.
 */
public interface CallbackListener<T> {
    void onSuccess(T result);

    void onError(int errorCode, String errorMessage);
}
