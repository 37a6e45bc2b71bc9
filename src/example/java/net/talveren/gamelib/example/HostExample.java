/*
 * Drives the library end to end as a host app would, under Robolectric, and prints each result. It
 * serves a client app config from a local GameServerStub, starts Core and waits for the config. It
 * then opens a Custom Tab on one game activity and completes it with a deep link. Last, it runs a
 * Google login through the Unity-facing wrapper. The steps run in that order, and UnityPlayer's
 * static fields carry state between the host and the wrapper.
 */
package net.talveren.gamelib.example;

import static net.talveren.gamelib.core.ServerTestSupport.take;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.standin.signin.GoogleSignInService;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServerStub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.TestBrowser;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigAwaitState;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigManager;
import net.talveren.gamelib.core.customtabs.CustomTabActivity;
import net.talveren.gamelib.core.customtabs.CustomTabLauncherActivity;
import net.talveren.gamelib.socialkit.unity.LoginActivity;
import net.talveren.gamelib.socialkit.unity.SocialKitWrapper;
import net.talveren.gamelib.socialkit.unity.SocialKitWrapperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part, as a game's Android app and its Unity side would, under Robolectric (the
 * Android host) with the stand-ins of stubs/, and prints what the library hands back. Run it with
 * {@code mvn -B -q -P example test}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The application Robolectric builds for this run; Core.start and the sign-in service install
     * both receive it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Closing the server after startCore is enough, because the later steps make no calls to
        // it.
        try (GameServerStub server = new GameServerStub()) {
            // The body holds one config entry, welcome_text, which startCore reads back after the
            // fetch.
            server.serve(GameServerStub.CLIENT_APP_CONFIG,
                    "{\"result\":\"OK\",\"config\":{\"welcome_text\":{\"value\":\"Hello from the game server\",\"rate_bps\":10000}}}", "\"v1\"");
            startCore(server.baseUrl());
        }
        // setup() drives the activity through create, start and resume, so other activities can be
        // started from it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        openCustomTab(game);
        loginWithGoogle(game);
    }

    private void startCore(String serverBaseUrl) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("server_base_url", serverBaseUrl);
        params.put("app_id", "example-app");
        params.put("client_id", "example-client");
        params.put("client_secret", "example-secret");
        params.put("device_id", "example-device");
        params.put("client_app_config_enabled", "true");
        // Registered before Core.start, so messages dispatched while the library starts are
        // printed too.
        MessageDispatcher.getInstance().setListener((code, message) -> System.out.println("host message " + code + ": " + message));

        Core core = Core.start(app, params);
        BlockingQueue<ClientAppConfigAwaitState> states = new LinkedBlockingQueue<>();
        // Waits up to 10000 ms for the config; the reported state is added to the queue, which
        // take reads on this thread.
        ClientAppConfigManager.getInstance().await(10000, states::add);
        System.out.println("client app config: " + take(states));
        // Read only after await has reported, so the value comes from the fetched config.
        System.out.println("welcome_text = " + ClientAppConfigManager.getInstance().stringValue("welcome_text", core));
    }

    private void openCustomTab(Activity game) {
        TestBrowser.install(true);
        BlockingQueue<Uri> results = new LinkedBlockingQueue<>();
        // results::add collects the URI that the callback receives.
        BrowserViewHelper.openCustomTab(game, "https://example.com/login", results::add);
        // openCustomTab only starts CustomTabLauncherActivity, and Robolectric does not run
        // started activities, so the intent is taken from the game's shadow and the launcher is
        // built by hand.
        Robolectric.buildActivity(CustomTabLauncherActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The page redirects to the game's deep link, which Android delivers to CustomTabActivity.
        Robolectric.buildActivity(CustomTabActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://login-done?code=1234"))).setup();
        // poll does not wait: it gives null if the callback has not run by the end of
        // CustomTabActivity's setup.
        System.out.println("Custom Tab returned: " + results.poll());
    }

    private void loginWithGoogle(Activity game) throws Exception {
        // A device with Google's sign-in service (the stand-in).
        SocialKitWrapperTest.installSignInService(app);
        GoogleSignInService.signIn("player-1");

        // Set before init and login, so the wrapper starts LoginActivity from the game activity,
        // where the next line's shadow finds it.
        UnityPlayer.currentActivity = game;
        HashMap<String, String> config = new HashMap<>();
        config.put("google_client_id", "example-client");
        // The same number is passed to init and to login.
        SocialKitWrapper.init(config, new int[] {3});
        SocialKitWrapper.login(3);
        Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Polls up to 2000 times at 10 ms each, about 20 s, and idles the main looper each time so
        // posted callbacks run. It stops as soon as a message has been sent to Unity.
        for (int i = 0; i < 2000 && UnityPlayer.sentMessages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // get(0) throws when no message arrived within the limit.
        String[] sent = UnityPlayer.sentMessages.get(0);
        System.out.println("game receives " + sent[0] + "." + sent[1] + ": " + sent[2]);
    }
}
