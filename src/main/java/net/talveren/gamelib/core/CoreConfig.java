/*
 * Holds the four server and client settings that Core reads from the launch parameters once, at
 * construction; they never change afterwards.
 */
package net.talveren.gamelib.core;

import java.util.Map;

/**
 * The host's server and client settings, read from its launch parameters: server_base_url,
 * client_id, client_secret and client_scramble.
 */
public final class CoreConfig {
    private final String serverBaseUrl;
    private final String id;
    private final String secret;
    private final String scramble;

    /**
     * Package-private, so only code in this package builds it; a key missing from params makes its
     * getter return null.
     */
    CoreConfig(Map<String, String> params) {
        serverBaseUrl = params.get("server_base_url");
        id = params.get("client_id");
        secret = params.get("client_secret");
        scramble = params.get("client_scramble");
    }

    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getScramble() {
        return scramble;
    }
}
