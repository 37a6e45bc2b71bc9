/*
 * Robolectric tests for the Unity-facing SocialKitWrapper and for GoogleProvider.
 * GoogleSignInService is installed as the credentials provider, and UnityPlayer records every
 * message sent to the game as an array of object name, method and payload. A login goes through
 * the wrapper, which starts LoginActivity from UnityPlayer.currentActivity. The test then builds
 * that activity from the captured intent and idles the main looper until the game receives a
 * message. The wrapper and provider keep static state, so setUp clears it before each test.
 */
package net.talveren.gamelib.socialkit.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.standin.signin.GoogleSignInService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;
import net.talveren.gamelib.socialkit.provider.GoogleProvider;
import net.talveren.gamelib.socialkit.provider.SocialProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SocialKitWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh activity per test, set as UnityPlayer.currentActivity so the wrapper starts
     * LoginActivity from it.
     */
    private Activity game;

    /**
     * A device with the sign-in stand-in and without the framework credential service:
     * androidx.credentials then loads the provider named by the meta-data of a service in the
     * app's package info.
     */
    public static void installSignInService(Application app) {
        ShadowServiceManager.setServiceAvailability("credential", false);
        ServiceInfo holder = new ServiceInfo();
        holder.packageName = app.getPackageName();
        holder.name = "com.standin.signin.MetadataHolder";
        holder.metaData = new Bundle();
        holder.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInService.class.getName());
        // Publishes the holder in the app's package info, where androidx.credentials looks up the
        // provider class.
        shadowOf(app.getPackageManager()).addOrUpdateService(holder);
    }

    @Before
    public void setUp() {
        installSignInService(app);
        // Signing in null leaves no account, which the failure test shows surfaces as "No
        // credentials available".
        GoogleSignInService.signIn(null);
        UnityPlayer.sentMessages.clear();
        UnityPlayer.currentActivity = game = Robolectric.buildActivity(Activity.class).setup().get();
        // Resets the wrapper's static configuration and supported platforms left by a previous
        // test.
        SocialKitWrapper.clear();
    }

    @After
    public void tearDown() {
        GLDev.setEnabled(false);
    }

    /**
     * The client id configured here becomes the "aud" claim of the token handed to the game.
     */
    private static HashMap<String, String> config() {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("google_client_id", "client-1");
        return config;
    }

    /** Starts LoginActivity as Android does and returns the first message the game receives. */
    private String[] login(int platform) throws Exception {
        UnityPlayer.sentMessages.clear();
        SocialKitWrapper.login(platform);
        // Takes the intent the wrapper started from the game activity, then creates LoginActivity
        // from it the way Android would.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Waits at most 20 seconds, sleeping and idling the main looper so callbacks posted to it
        // can run and send the result.
        long end = System.currentTimeMillis() + 20000;
        while (UnityPlayer.sentMessages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // LoginActivity finishes itself once it has reported to the game.
        assertTrue(screen.isFinishing());
        return UnityPlayer.sentMessages.get(0);
    }

    /**
     * Decodes the middle, payload segment of a JWT with URL-safe Base64 and parses it as JSON.
     */
    private static JSONObject payload(String jwt) throws Exception {
        return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE)));
    }

    @Test
    public void googleLoginHandsTheAccountToTheGame() throws Exception {
        GoogleSignInService.signIn("user-42");
        // Enables platform 3, which the assertions treat as Google.
        SocialKitWrapper.init(config(), new int[] {3});

        String[] sent = login(3);
        assertEquals("SocialKit", sent[0]);
        assertEquals("OnLoginSuccess", sent[1]);
        JSONObject account = new JSONObject(sent[2]);
        assertEquals(3, account.getInt("type"));
        assertEquals("user-42", account.getString("id"));
        // The token's subject is the signed-in user, and its audience is the configured client id.
        JSONObject token = payload(account.getString("token"));
        assertEquals("user-42", token.getString("sub"));
        assertEquals("client-1", token.getString("aud"));
    }

    @Test
    public void failuresReachTheGameAsErrors() throws Exception {
        // Platform 5 is listed, but only 3 ends up supported, as isSupported shows below.
        SocialKitWrapper.init(config(), new int[] {3, 5});

        String[] sent = login(3);
        assertEquals("OnLoginError", sent[1]);
        JSONObject error = new JSONObject(sent[2]);
        assertEquals(3, error.getInt("platform"));
        assertEquals(1100, error.getInt("code"));
        assertEquals("Login Failed:No credentials available", error.getString("message"));

        // A login on the unsupported platform reports ERROR_UNSUPPORTED_PLATFORM along with the
        // platform number.
        error = new JSONObject(login(5)[2]);
        assertEquals(5, error.getInt("platform"));
        assertEquals(LoginActivity.ERROR_UNSUPPORTED_PLATFORM, error.getInt("code"));
    }

    @Test
    public void refusesATokenWhoseNonceDiffersAndOtherCredentials() throws Exception {
        GoogleSignInService.signIn("user-42");
        SocialProvider.setConfig("google_client_id", "client-1");
        GoogleProvider provider = (GoogleProvider) SocialProvider.create(app, 3);
        final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
        provider.login(game, new SocialListener<SocialUserAccount>() {
            @Override
            public void onSuccess(SocialUserAccount acc) {
                outcomes.add("ok");
            }

            @Override
            public void onError(int code, String msg) {
                outcomes.add(code + " " + msg);
            }
        });
        // A real sign-in must succeed first, so the listener is in place for the handleSignIn
        // calls below.
        assertEquals("ok", outcomes.poll(5, TimeUnit.SECONDS));

        // JWT segments use URL-safe Base64 without line breaks, so the forged payload is encoded
        // the same way.
        String part = Base64.encodeToString("{\"nonce\":\"other\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        provider.handleSignIn(new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                .setId("user-42").setIdToken("e30." + part + ".c2ln").build()));
        // A token whose nonce claim does not match is refused with code 1100.
        assertEquals("1100 Login Failed:Failed to verify idToken", outcomes.poll());
        // A credential of any other type, such as a password, is refused with code 1100 and its
        // own message.
        provider.handleSignIn(new GetCredentialResponse(new PasswordCredential("user-42", "secret")));
        assertEquals("1100 Login Failed:Unexpected type of credential", outcomes.poll());
    }

    @Test
    public void logoutIsSupportedAndClear() throws Exception {
        GoogleSignInService.signIn("user-42");
        SocialKitWrapper.init(config(), new int[] {3, 5});
        assertTrue(SocialKitWrapper.isSupported(3));
        assertFalse(SocialKitWrapper.isSupported(5));

        login(3);
        assertTrue(GoogleSignInService.isSignedInToApp());
        // Logging out of an unsupported platform leaves the Google session in place; logging out
        // of 3 ends it.
        SocialKitWrapper.logout(5);
        assertTrue(GoogleSignInService.isSignedInToApp());
        SocialKitWrapper.logout(3);
        assertFalse(GoogleSignInService.isSignedInToApp());

        // clear drops the supported set, and init with an empty config supports platform 3 again.
        SocialKitWrapper.clear();
        assertFalse(SocialKitWrapper.isSupported(3));
        SocialKitWrapper.init(new HashMap<String, String>(), new int[] {3});
        assertTrue(SocialKitWrapper.isSupported(3));
    }

    @Test
    public void logsTransactionsWhenGLDevIsOn() throws Exception {
        // GLDev logging is on only while this flag is set, and tearDown turns it off again.
        GLDev.setEnabled(true);
        ShadowLog.clear();
        GoogleSignInService.signIn("user-42");
        SocialKitWrapper.init(config(), new int[] {3});
        String account = login(3)[2];
        // With no account signed in, the second login fails, which produces the failure entry
        // checked below.
        GoogleSignInService.signIn(null);
        login(3);
        SocialKitWrapper.logout(3);

        List<String> entries = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GLDev")) {
            entries.add(item.msg);
        }
        assertEquals("Socialkit.initialize start", entries.get(0));
        // The expected text is passed through JSONObject so it matches that class's serialization
        // of the platform names and config.
        assertEquals(new JSONObject("{\"platforms\":[\"google\"],\"config\":{\"google_client_id\":\"client-1\"}}").toString(),
                entries.get(1).substring("Socialkit.initialize success: ".length()));
        assertEquals("Socialkit.login start: 3", entries.get(2));
        assertEquals("Socialkit.login success: " + account, entries.get(3));
        assertEquals("Socialkit.login start: 3", entries.get(4));
        assertTrue(entries.get(5).startsWith("Socialkit.login failure: 1100 Login Failed:"));
        assertEquals("Socialkit.logout start", entries.get(6));
        // A logout success is logged with nothing after the colon.
        assertEquals("Socialkit.logout success: ", entries.get(7));
    }
}
