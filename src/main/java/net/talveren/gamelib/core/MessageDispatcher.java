/*
 * Passes coded messages from the library to one host listener held in a process-wide singleton.
 * dispatch calls the listener on the caller's thread. dispatchMain posts the same call to the main
 * thread after a delay.
 */
package net.talveren.gamelib.core;

/**
 * Hands the library's messages (a code and a text) to the host app, which registers its listener.
 */
public final class MessageDispatcher {

    /**
     * The host app's receiver of messages.
     */
    public interface Listener {
        void onMessage(int code, String message);
    }

    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    /**
     * volatile, so a listener set on one thread is seen by dispatches on others; a new set
     * replaces the old listener, and null stops delivery.
     */
    private volatile Listener listener;

    public static MessageDispatcher getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Hands the message to the host's listener on the calling thread.
     */
    public void dispatch(int code, String message) {
        GLog.i("MessageDispatcher", "dispatch: code=" + code);
        // Read once into a local, so a concurrent setListener cannot clear it between the check
        // and the call; with no listener the message is only logged.
        Listener current = listener;
        if (current != null) {
            current.onMessage(code, message);
        }
    }

    /**
     * Hands the message to the host's listener on the main thread after delayMillis.
     */
    public void dispatchMain(int code, String message, int delayMillis) {
        // The listener is looked up when the posted call runs, not when it is posted.
        MainThreadInvoker.runDelayedAsync(() -> dispatch(code, message), delayMillis);
    }
}
