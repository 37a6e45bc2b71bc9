/*
 * Holds the payload exactly as given; nothing parses it here, so getPayload may return invalid
 * JSON or null.
 */
package net.talveren.gamelib.core.migration;

/**
 * The outcome of a migration verification: the server's payload, unparsed.
 */
public final class VerifyResult {
    private final String payload;

    public VerifyResult(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
