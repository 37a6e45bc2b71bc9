/*
 * Wraps the server's verification reply as text; toString returns it unchanged, so it can be
 * logged or passed on as is.
 */
package net.talveren.gamelib.core;

/**
 * The server's answer to a device verification, kept as its text.
 */
public final class DeviceVerifyResult {
    private final String text;

    public DeviceVerifyResult(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
