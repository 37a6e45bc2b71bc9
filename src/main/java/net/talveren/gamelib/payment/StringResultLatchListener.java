/*
 * Hands a String result to a thread blocked on a CountDownLatch. The value is written into slot 0
 * of a caller-supplied array, and the latch is counted down on both success and error.
 */
package net.talveren.gamelib.payment;

import java.util.concurrent.CountDownLatch;

public final class StringResultLatchListener implements PaymentListener {

    /**
     * The array must have at least one element, and slot 0 is written only on success.
     */
    public final String[] results;
    public final CountDownLatch latch;

    public StringResultLatchListener(String[] results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onSuccess(Object response) {
        String result = (String)response;
        // A null response is stored as the empty string, so after a success slot 0 is never null.
        // The write precedes countDown, so a thread returning from await sees it.
        this.results[0] = result != null ? result : "";
        latch.countDown();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        latch.countDown();
    }
}
