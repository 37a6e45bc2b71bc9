/*
 * Assembles the request for fetching client app config and reads headers back from its response.
 * buildUrl joins the configured server base URL, the endpoint path and a URL-encoded platform
 * query parameter. applyRequestHeaders sets the JSON content type and, through
 * normalizeEtagForRequest, either sets or removes the conditional If-None-Match header.
 * headerValue looks up a response header case-insensitively. The class holds no state, so calls
 * can come in any order.
 */
package net.talveren.gamelib.core.clientappconfig;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.SignedRequestWithHeaders;

public class ClientAppConfigRequestBuilder {

    public void applyRequestHeaders(SignedRequestWithHeaders request, String eTag) {
        if (request == null) {
            return;
        }
        request.setRequestHeader("Content-Type", "application/json; charset=UTF-8");

        // Removing the header rather than skipping it keeps an If-None-Match set earlier on this
        // request object from going out with a request that has no ETag.
        if (TextUtils.isEmpty(eTag)) {
            request.removeRequestHeader("If-None-Match");
            return;
        }

        String normalized = normalizeEtagForRequest(eTag);
        // Normalization can still yield empty, for example "W/\"-gzip\"" reduces to nothing once
        // the prefix, quotes and suffix are stripped.
        if (TextUtils.isEmpty(normalized)) {
            request.removeRequestHeader("If-None-Match");
        } else {
            request.setRequestHeader("If-None-Match", normalized);
        }
    }

    public String buildUrl(Core core, String normalizedPlatform) {
        if (core == null || core.getConfig() == null || TextUtils.isEmpty(normalizedPlatform)) {
            return null;
        }

        String endpoint = core.getConfig().getServerBaseUrl();
        if (TextUtils.isEmpty(endpoint)) {
            return null;
        }

        if (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }

        String encodedPlatform = normalizedPlatform;
        try {
            // URLEncoder uses form encoding, so "android tv" is sent as "android+tv".
            encodedPlatform = URLEncoder.encode(normalizedPlatform, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // keep non-encoded
        }

        return endpoint + ClientAppConfigConstants.ENDPOINT_PATH + "?platform=" + encodedPlatform;
    }

    public String headerValue(HttpResponse response, String headerName) {
        if (response == null || headerName == null) {
            return null;
        }
        Map<String, String> headers = response.getHeaders();
        if (headers == null) {
            return null;
        }

        // Linear scan so header names match regardless of case; if keys differ only by case, the
        // first in the map's iteration order wins.
        for (String key : headers.keySet()) {
            if (key != null && headerName.equalsIgnoreCase(key)) {
                String value = headers.get(key);
                return value == null ? null : value.trim();
            }
        }

        return null;
    }

    /**
     * Strips a "-gzip" suffix while keeping the weak prefix and quoting, e.g. "W/\"abc-gzip\""
     * becomes "W/\"abc\"" and "abc-gzip" becomes "abc"; only one suffix is removed, and a lone
     * quote character is not treated as quoted.
     */
    public String normalizeEtagForRequest(String eTag) {
        if (eTag == null) {
            return "";
        }

        String trimmed = eTag.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        String weakPrefix = "";
        if (trimmed.startsWith("W/")) {
            weakPrefix = "W/";
            trimmed = trimmed.substring(2);
        }

        boolean quoted = trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"");
        if (quoted) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        if (trimmed.endsWith("-gzip")) {
            trimmed = trimmed.substring(0, trimmed.length() - "-gzip".length());
        }

        if (trimmed.isEmpty()) {
            return "";
        }

        String value = quoted ? "\"" + trimmed + "\"" : trimmed;
        return weakPrefix + value;
    }
}
