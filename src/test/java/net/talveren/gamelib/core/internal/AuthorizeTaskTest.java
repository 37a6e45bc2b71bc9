/*
 * Tests AuthorizeTask's OAuth-signed POST to the stub's authorize endpoint and the adapters that
 * turn responses into callbacks. Each task is built from an AuthConfig holding a consumer key, a
 * secret, a Base64 RSA private key, a requestor id and AppSettings that carry the stub's base URL
 * and a uuid. Every outcome is written into one queue as a string, and the public half of a
 * per-instance key pair checks the signatures the stub received.
 */
package net.talveren.gamelib.core.internal;

import static gameserver.GameServerStub.AUTHORIZE;
import static net.talveren.gamelib.core.ServerTestSupport.baseString;
import static net.talveren.gamelib.core.ServerTestSupport.oauthParams;
import static net.talveren.gamelib.core.ServerTestSupport.sha1Base64;
import static net.talveren.gamelib.core.ServerTestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServerStub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.gamelib.core.AuthorizeCallback;
import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.http.GeneralRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeTaskTest {
    private final GameServerStub stub;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new instance per test, so each test signs with a fresh 1024-bit RSA pair.
     */
    private final KeyPair keys;

    public AuthorizeTaskTest() throws Exception {
        stub = new GameServerStub();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        stub.close();
    }

    private class Recorder implements AuthorizeCallback {
        public void onSuccess(Void result) {
            results.add("success");
        }

        public void onError(int code, String message) {
            results.add("error " + code);
        }
    }

    /**
     * The "uuid" setting is what appears in the POST body.
     */
    private AuthorizeTask task(String privateKey) {
        AppSettings settings = new AppSettings(stub.baseUrl(), Collections.singletonMap("uuid", "u-1"));
        return new AuthorizeTask(new AuthConfig("consumer-1", "secret-1", privateKey, "requestor-1", settings));
    }

    private AuthorizeTask task() {
        // getEncoded on an RSA private key gives PKCS#8 DER bytes, which the task receives as
        // Base64 text.
        return task(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of text against this instance's public
     * key.
     */
    private boolean verifies(String text, String signature) throws Exception {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initVerify(keys.getPublic());
        rsa.update(text.getBytes(StandardCharsets.UTF_8));
        return rsa.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void authorizeSendsAnRsaSignedPostAndReportsSuccess() throws Exception {
        stub.serve(AUTHORIZE, "{}", null);
        task().authorize(new Recorder());
        assertEquals("success", take(results));

        GameServerStub.Received request = stub.received(AUTHORIZE).get(0);
        assertEquals("POST", request.method);
        assertEquals("u-1", new JSONObject(request.body).getString("uuid"));
        Map<String, String> oauth = oauthParams(request);
        assertEquals("consumer-1", oauth.get("oauth_consumer_key"));
        assertEquals("RSA-SHA1", oauth.get("oauth_signature_method"));
        assertEquals("requestor-1", oauth.get("xoauth_requestor_id"));
        assertEquals(sha1Base64(request.body), oauth.get("oauth_body_hash"));
        // xoauth_as_hash is an RSA signature over the secret followed by the oauth_timestamp sent
        // in the same header.
        assertTrue(verifies("secret-1" + oauth.get("oauth_timestamp"), oauth.get("xoauth_as_hash")));
        assertTrue(verifies(baseString(request, stub.baseUrl(), oauth), oauth.get("oauth_signature")));
    }

    @Test
    public void aQueryFlagIsSignedWithAnEmptyValue() throws Exception {
        stub.serve(AUTHORIZE, "{}", null);
        // The request is built directly so a query key without "=" can be appended.
        task().createRequest().request("POST", stub.baseUrl() + AUTHORIZE + "?debug", new AuthorizeResponseAdapter(new Recorder()));
        assertEquals("success", take(results));

        GameServerStub.Received request = stub.received(AUTHORIZE).get(0);
        Map<String, String> oauth = oauthParams(request);
        // A bare query flag is included in the signed parameters with an empty value, and the
        // signature still verifies over it.
        assertEquals("", oauth.get("debug"));
        assertTrue(verifies(baseString(request, stub.baseUrl(), oauth), oauth.get("oauth_signature")));
    }

    @Test
    public void adaptersReportErrorStatusesAndMissingFields() throws Exception {
        stub.answerNext(AUTHORIZE, 401);
        task().authorize(new Recorder());
        assertEquals("error 401", take(results));

        stub.answerNext(AUTHORIZE, 401);
        // With an empty private key the request is still sent, and its oauth_signature is empty.
        task("").authorize(new Recorder());
        assertEquals("error 401", take(results));
        assertEquals("", oauthParams(stub.received(AUTHORIZE).get(1)).get("oauth_signature"));

        CallbackListener<String> uuid = new CallbackListener<String>() {
            public void onSuccess(String result) {
                results.add("uuid " + result);
            }

            public void onError(int code, String message) {
                results.add("error " + code);
            }
        };
        stub.serve(AUTHORIZE, "{}", null);
        // An unsigned GeneralRequest whose 200 body lacks cleared_uuid is reported as error -2.
        new GeneralRequest().request("POST", stub.baseUrl() + AUTHORIZE, new ClearedUuidResponseAdapter(uuid));
        assertEquals("error -2", take(results));
        // When cleared_uuid is present, its value is passed to onSuccess.
        stub.serve(AUTHORIZE, "{\"cleared_uuid\":\"c-1\"}", null);
        new GeneralRequest().request("POST", stub.baseUrl() + AUTHORIZE, new ClearedUuidResponseAdapter(uuid));
        assertEquals("uuid c-1", take(results));
    }
}
