/*
 * Robolectric tests that start Core against a local GameServerStub serving the client app config
 * endpoint and check four things: what reaches the game through MessageDispatcher under code
 * 130001, what the singleton manager answers, what ClientAppConfigCache keeps, and which requests
 * the stub recorded. Each test first sets the stub's answers. serve sets a standing body and ETag;
 * answerNext queues a one-off status. The test then starts Core and blocks on manager.await until
 * the load settles. Loads within one test share the manager, the stored cache and the stub's
 * ordered request list, which later assertions index by position.
 */
package net.talveren.gamelib.core.clientappconfig;

import static gameserver.GameServerStub.CLIENT_APP_CONFIG;
import static net.talveren.gamelib.core.ServerTestSupport.baseString;
import static net.talveren.gamelib.core.ServerTestSupport.oauthParams;
import static net.talveren.gamelib.core.ServerTestSupport.sha1Base64;
import static net.talveren.gamelib.core.ServerTestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import gameserver.GameServerStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.MessageDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientAppConfigTest {
    /**
     * One key whose rate_bps of 10000 puts every device inside the rollout, so "greeting" is
     * visible to any device id.
     */
    private static final String CONFIG = "{\"result\":\"OK\",\"config\":{\"greeting\":{\"value\":\"hi\",\"rate_bps\":10000}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final GameServerStub stub;
    /**
     * A process-wide instance: each await reports on the load begun by the most recent Core.start.
     */
    private final ClientAppConfigManager manager = ClientAppConfigManager.getInstance();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public ClientAppConfigTest() throws Exception {
        stub = new GameServerStub();
        // The dispatcher is a singleton, so tearDown resets its listener to null; otherwise a
        // later test's listener setup would follow this one's. Only code 130001 messages are
        // queued.
        MessageDispatcher.getInstance().setListener((code, message) -> {
            if (code == 130001) {
                messages.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        MessageDispatcher.getInstance().setListener(null);
        stub.close();
    }

    /**
     * Any value other than exactly "true" for client_app_config_enabled is shown below to skip the
     * fetch; "TRUE" yields SKIPPED.
     */
    private Map<String, String> params(String baseUrl, String deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put("server_base_url", baseUrl);
        params.put("app_id", "app-1");
        params.put("client_id", "client-1");
        params.put("client_secret", "secret-1");
        params.put("device_id", deviceId);
        params.put("client_app_config_enabled", "true");
        return params;
    }

    /**
     * await is registered after start and allows 60 seconds; take blocks until the state arrives,
     * so a load that never settles fails the test there rather than later.
     */
    private Core startAndAwait(Map<String, String> params, ClientAppConfigAwaitState expected) throws Exception {
        Core core = Core.start(context, params);
        BlockingQueue<ClientAppConfigAwaitState> states = new LinkedBlockingQueue<>();
        manager.await(60000, states::add);
        assertEquals(expected, take(states));
        return core;
    }

    private Core load(ClientAppConfigAwaitState expected) throws Exception {
        return startAndAwait(params(stub.baseUrl(), "device-1"), expected);
    }

    /**
     * Success and error share one queue, with errors as "error <code>", so a failed query shows up
     * as a mismatched string instead of a hang.
     */
    private String query(String key, Core core) throws Exception {
        BlockingQueue<String> values = new LinkedBlockingQueue<>();
        manager.queryClientAppConfigWithKey(key, core, 60000, new CallbackListener<String>() {
            public void onSuccess(String value) {
                values.add(value);
            }

            public void onError(int code, String message) {
                values.add("error " + code);
            }
        });
        return take(values);
    }

    @Test
    public void coreStartFetchesTheHmacSignedConfigAndAnswersFromIt() throws Exception {
        stub.serve(CLIENT_APP_CONFIG, CONFIG, "\"v1\"");
        Core core = Core.start(context, params(stub.baseUrl(), "device-1"));

        // The first load has no cache, so it is a fresh 200 and cache_hit is false.
        JSONObject message = new JSONObject(take(messages));
        assertEquals("google", message.getString("platform"));
        assertFalse(message.getBoolean("cache_hit"));
        assertEquals("hi", message.getJSONObject("config").getJSONObject("greeting").getString("value"));
        assertEquals("hi", query("greeting", core));

        // The config fetch is a GET with platform=google as its only query, so the body hash
        // covers an empty body.
        GameServerStub.Received request = stub.received(CLIENT_APP_CONFIG).get(0);
        assertEquals("GET", request.method);
        assertEquals("platform=google", request.query);
        Map<String, String> oauth = oauthParams(request);
        assertEquals("app-1", oauth.get("oauth_consumer_key"));
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        assertEquals(sha1Base64(""), oauth.get("oauth_body_hash"));
        // The expected signature is HMAC-SHA1 keyed with client_secret over the base string
        // rebuilt from the received request; app_id is sent as the consumer key.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-1".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(baseString(request, stub.baseUrl(), oauth).getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, oauth.get("oauth_signature"));
    }

    @Test
    public void notModifiedIsServedFromTheCacheOrRetriedOnceWithoutEtag() throws Exception {
        stub.serve(CLIENT_APP_CONFIG, CONFIG, "\"v1\"");
        stub.answerNext(CLIENT_APP_CONFIG, 304);
        stub.answerNext(CLIENT_APP_CONFIG, 304);
        // With nothing cached, a 304 triggers one retry without If-None-Match. The two queued 304s
        // use up the first attempt and the retry, so the load fails after exactly 2 requests.
        load(ClientAppConfigAwaitState.FAILED);
        assertEquals(2, stub.received(CLIENT_APP_CONFIG).size());

        // A failed load leaves no cache, so the single queued 304 makes the 3rd request retry. The
        // 4th request, sent without an ETag, gets the standing 200.
        stub.answerNext(CLIENT_APP_CONFIG, 304);
        load(ClientAppConfigAwaitState.LOADED);
        List<GameServerStub.Received> received = stub.received(CLIENT_APP_CONFIG);
        assertEquals(4, received.size());
        assertNull(received.get(3).headers.get("if-none-match"));
        assertEquals(200, received.get(3).status);

        // Earlier loads left messages in the queue; clearing makes the next take read this load's
        // message.
        messages.clear();
        Core core = load(ClientAppConfigAwaitState.LOADED);
        // With nothing queued, the 5th request carries the stored ETag and the stub answers 304
        // itself, so the value and cache_hit come from the cache.
        GameServerStub.Received last = stub.received(CLIENT_APP_CONFIG).get(4);
        assertEquals("\"v1\"", last.headers.get("if-none-match"));
        assertEquals(304, last.status);
        assertTrue(new JSONObject(take(messages)).getBoolean("cache_hit"));
        assertEquals("hi", manager.stringValue("greeting", core));
    }

    @Test
    public void failedStatusOrBodyFailsAndClearsTheCache() throws Exception {
        stub.serve(CLIENT_APP_CONFIG, CONFIG, "\"v1\"");
        load(ClientAppConfigAwaitState.LOADED);
        // A second cache instance on the same context reads the same stored entry, keyed by
        // platform.
        ClientAppConfigCache cache = new ClientAppConfigCache(context);
        assertEquals(CONFIG, cache.load("google").body);

        stub.answerNext(CLIENT_APP_CONFIG, 500);
        // A 500 fails the load, removes the stored entry, and leaves lookups answering "" for a
        // key that was loaded before.
        Core core = load(ClientAppConfigAwaitState.FAILED);
        assertNull(cache.load("google"));
        assertEquals("", manager.stringValue("greeting", core));

        // A 200 whose result is not "OK" also fails. The 3rd request sends no If-None-Match
        // because the 500 had already emptied the cache.
        stub.serve(CLIENT_APP_CONFIG, "{\"result\":\"NG\",\"config\":{}}", "\"v2\"");
        load(ClientAppConfigAwaitState.FAILED);
        assertNull(stub.received(CLIENT_APP_CONFIG).get(2).headers.get("if-none-match"));
        assertNull(cache.load("google"));
    }

    @Test
    public void disabledIsSkippedWithoutARequestAndPcAsksForGooglePc() throws Exception {
        // With this system feature present, the platform reported to the game becomes google_pc.
        shadowOf(context.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        Map<String, String> params = params(stub.baseUrl(), "device-1");
        params.put("client_app_config_enabled", "TRUE");
        // A skipped load still dispatches a message naming the platform but never contacts the
        // server.
        startAndAwait(params, ClientAppConfigAwaitState.SKIPPED);
        assertEquals("google_pc", new JSONObject(take(messages)).getString("platform"));
        assertTrue(stub.received(CLIENT_APP_CONFIG).isEmpty());
    }

    @Test
    public void awaitTimesOutWhileLoading() throws Exception {
        // Port 0 picks a free port. The socket accepts connections but never answers, so the load
        // stays pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Core.start(context, params("http://127.0.0.1:" + silent.getLocalPort(), "device-1"));
            BlockingQueue<ClientAppConfigAwaitState> states = new LinkedBlockingQueue<>();
            // A 50 ms await returns TIMEOUT while the fetch is still pending; the timeout does not
            // end the load.
            manager.await(50, states::add);
            assertEquals(ClientAppConfigAwaitState.TIMEOUT, take(states));
        }
        // Once the silent socket is closed the pending fetch fails, and a fresh await reports
        // FAILED.
        BlockingQueue<ClientAppConfigAwaitState> states = new LinkedBlockingQueue<>();
        manager.await(60000, states::add);
        assertEquals(ClientAppConfigAwaitState.FAILED, take(states));
    }

    @Test
    public void valuesFollowTheRateBpsRollout() throws Exception {
        // A null ETag means no ETag is served. "half" has a salt and a 5000 rate, so only some
        // devices are inside its rollout.
        stub.serve(CLIENT_APP_CONFIG, "{\"result\":\"OK\",\"config\":{"
                + "\"on\":{\"value\":true,\"rate_bps\":10000},\"off\":{\"value\":true,\"rate_bps\":0},"
                + "\"count\":{\"value\":7.9,\"rate_bps\":10000},\"half\":{\"value\":\"yes\",\"rate_bps\":5000,\"salt\":\"s\"}}}", null);
        String inside = null;
        String outside = null;
        // Tries device ids "d0", "d1", ... until one falls inside the 5000 rollout and one falls
        // outside it.
        for (int i = 0; inside == null || outside == null; i++) {
            // The digest covers the device id, a colon and the salt, e.g. "d0:s".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("d" + i + ":s").getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes form an unsigned big-endian number taken mod 10000. For
            // example, bytes 00 00 27 10 give 10000, which maps to bucket 0, inside since 0 <
            // 5000.
            long bucket = ((digest[0] & 0xffL) << 24 | (digest[1] & 0xffL) << 16 | (digest[2] & 0xffL) << 8 | (digest[3] & 0xffL)) % 10000;
            if (bucket < 5000) {
                inside = "d" + i;
            } else {
                outside = "d" + i;
            }
        }
        Core in = startAndAwait(params(stub.baseUrl(), inside), ClientAppConfigAwaitState.LOADED);
        Core out = startAndAwait(params(stub.baseUrl(), outside), ClientAppConfigAwaitState.LOADED);

        // The outside device gets "" for "half". A rate of 10000 turns "on" on for it, and a rate
        // of 0 turns "off" off even for the inside device.
        assertEquals("yes", manager.stringValue("half", in));
        assertEquals("", manager.stringValue("half", out));
        assertTrue(manager.boolValue("on", out));
        assertFalse(manager.boolValue("off", in));
        // intValue truncates 7.9 to 7.
        assertEquals(7, manager.intValue("count", in));
        assertEquals("true", query("on", in));
        // A missing key still succeeds with "", not an error code; a boolean value is answered as
        // the string "true".
        assertEquals("", query("missing", in));
    }

    @Test
    public void etagIsNormalisedBeforeItIsSentBack() throws Exception {
        // The served ETag is weak, W/"v3-gzip"; the next request sends it back as W/"v3", with the
        // suffix dropped and the weak prefix kept.
        stub.serve(CLIENT_APP_CONFIG, CONFIG, "W/\"v3-gzip\"");
        load(ClientAppConfigAwaitState.LOADED);
        load(ClientAppConfigAwaitState.LOADED);
        assertEquals("W/\"v3\"", stub.received(CLIENT_APP_CONFIG).get(1).headers.get("if-none-match"));

        ClientAppConfigRequestBuilder builder = new ClientAppConfigRequestBuilder();
        // Surrounding spaces and the -gzip suffix are removed; an ETag made only of the suffix
        // becomes "".
        assertEquals("v4", builder.normalizeEtagForRequest(" v4-gzip "));
        assertEquals("", builder.normalizeEtagForRequest("\"-gzip\""));
    }
}
