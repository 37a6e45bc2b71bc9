/*
 * Wraps the credential text in its own type; toString returns that text unchanged, even when it is
 * null.
 */
package net.talveren.gamelib.core.migration;

/**
 * The credential a third-party login by web hands back, kept as its text.
 */
public final class ThirdPartyAuthCredential {
    private final String credential;

    public ThirdPartyAuthCredential(String credential) {
        this.credential = credential;
    }

    @Override
    public String toString() {
        return credential;
    }
}
