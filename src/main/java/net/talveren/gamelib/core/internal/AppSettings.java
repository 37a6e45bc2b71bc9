/*
 * Holds an auth task's base URL and custom values, both set once in the constructor; the map is
 * stored as given.
 */
package net.talveren.gamelib.core.internal;

import java.util.Map;

/**
 * The server an auth task calls and the custom values each of its requests carries.
 */
public final class AppSettings {
	public final String baseUrl;
	public final Map<String, String> customValues;

	public AppSettings(String baseUrl, Map<String, String> customValues) {
		this.baseUrl = baseUrl;
		this.customValues = customValues;
	}
}
