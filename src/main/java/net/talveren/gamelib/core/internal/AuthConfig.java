/*
 * Holds one auth task's signing keys and server settings, all set once in the constructor. The
 * four key strings are reachable only through getters, while settings is a public final field that
 * tasks read directly.
 */
package net.talveren.gamelib.core.internal;

/**
 * The keys an auth task signs with: the consumer key and secret, the app's Base64 PKCS#8 RSA
 * private key and its requestor id, and the settings of the server it calls.
 */
public final class AuthConfig {
	private final String consumerKey;
	private final String consumerSecret;
	private final String appAsPrivateKey;
	private final String appAsRequestorId;
	public final AppSettings settings;

	public AuthConfig(String consumerKey, String consumerSecret, String appAsPrivateKey,
			String appAsRequestorId, AppSettings settings) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.appAsPrivateKey = appAsPrivateKey;
		this.appAsRequestorId = appAsRequestorId;
		this.settings = settings;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public String getAppAsPrivateKey() {
		return appAsPrivateKey;
	}

	public String getAppAsRequestorId() {
		return appAsRequestorId;
	}
}
