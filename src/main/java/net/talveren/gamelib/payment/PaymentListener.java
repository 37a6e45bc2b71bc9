/*
 * onSuccess receives an untyped Object, so callers cast it to the response type their call
 * produces.
 */
package net.talveren.gamelib.payment;

/**
 * Receives the outcome of a payment call for the game: a result, or an error code with its message.
 */
public interface PaymentListener {
    void onSuccess(Object result);

    void onError(int errorCode, String errorMessage);
}
