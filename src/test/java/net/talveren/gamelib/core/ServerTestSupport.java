/*
 * Helpers for server round trips. take waits for a result posted from background work while
 * advancing Robolectric's main looper. The OAuth helpers rebuild what a request carried, so a test
 * can recompute the signature and compare it.
 */
package net.talveren.gamelib.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServerStub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Waiting on background work, and reading the OAuth header that the stand-in server received. */
public final class ServerTestSupport {

    /** The next value put into queue, letting the main looper's clock run meanwhile. */
    public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        // Up to 3000 rounds of a 10 ms idle plus a 10 ms poll, about 60 s, before failing; idling
        // first lets the main-thread callbacks that fill the queue run.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("nothing arrived");
    }

    public static Map<String, String> oauthParams(GameServerStub.Received request) {
        Map<String, String> params = new TreeMap<>();
        // Expects a header shaped like OAuth k1="v1",k2="v2" with no space after the commas; a
        // space would become part of the next key.
        for (String pair : request.headers.get("authorization").substring("OAuth ".length()).split(",")) {
            int eq = pair.indexOf('=');
            // eq + 2 and length - 1 strip the surrounding quotes, so oauth_nonce="a%20b" becomes
            // oauth_nonce mapped to "a b".
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 2, pair.length() - 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The OAuth 1.0 signature base string of the received request, its query pairs included (a flag has an empty value). */
    public static String baseString(GameServerStub.Received request, String baseUrl, Map<String, String> oauth) {
        Map<String, String> params = new TreeMap<>(oauth);
        params.remove("oauth_signature");
        if (request.query != null) {
            for (String pair : request.query.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without = is a flag: the query a=1&debug adds a=1 and debug with an empty
                // value. Query values are used as received, without decoding.
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        StringJoiner joined = new StringJoiner("&");
        // TreeMap iteration yields the keys in sorted order.
        params.forEach((k, v) -> joined.add(encode(k) + "=" + encode(v)));
        // The result is the method, the encoded baseUrl plus path, and the encoded sorted k=v
        // list, joined by &.
        return request.method + "&" + encode(baseUrl + request.path) + "&" + encode(joined.toString());
    }

    public static String sha1Base64(String body) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String s) {
        // URLEncoder does form encoding; these replacements turn + into %20 and * into %2A, and
        // turn %7E back into ~.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
