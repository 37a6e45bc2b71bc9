/*
 * Builds a base URL once, in the constructor, from the region entry and two subclass methods.
 */
package net.talveren.gamelib.core.http;

import java.util.Map;

/**
 * An API's base URL, formed from the "region" entry of the map that the caller hands in: the
 * subclass names the region's domain and production suffix.
 */
public abstract class RequestUrl {
	protected final String mBaseUrl;

	public RequestUrl(Map<String, String> urls) {
		String region = urls.get("region");
		mBaseUrl = "https://" + getDomain(region) + "." + getProductionUrlSuffix(region);
	}

	public abstract String getProductionUrlSuffix(String region);

	public abstract String getDomain(String region);
}
