/*
 * Bridges Unity to SocialKit login. The activity is started with a platform extra, runs the login
 * and reports the outcome to Unity through UnitySendMessage. It finishes itself whatever the
 * outcome. Results from the provider's own started activities arrive in onActivityResult and are
 * forwarded to SocialKit.
 */
package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.socialkit.SocialKit;
import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs SocialKit.login for the "platform" extra and hands the outcome to the game object
 * "SocialKit": OnLoginSuccess with the account JSON, or OnLoginError with
 * {"platform", "code", "message"}. Then it finishes.
 */
public class LoginActivity extends Activity {
    static final String GAME_OBJECT = "SocialKit";
    static final int ERROR_UNSUPPORTED_PLATFORM = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which goes through the same isSupported check as any other
        // value.
        final int platform = getIntent().getIntExtra("platform", -1);
        if (!SocialKit.isSupported(platform)) {
            sendError(platform, ERROR_UNSUPPORTED_PLATFORM, "Unsupported platform:" + platform);
            // Return here: sendError has already finished the activity, and login must not start.
            return;
        }
        SocialKit.login(this, platform, new SocialListener<SocialUserAccount>() {
            @Override
            public void onSuccess(final SocialUserAccount acc) {
                // Both outcomes are handed to MainThreadInvoker.runAsync before Unity is messaged
                // and the activity finishes.
                MainThreadInvoker.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLoginSuccess", acc.toString());
                        finish();
                    }
                });
            }

            @Override
            public void onError(final int code, final String msg) {
                MainThreadInvoker.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        sendError(platform, code, msg);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the superclass call, so SocialKit sees every request code, not only its
        // own.
        SocialKit.onActivityResult(requestCode, resultCode, data);
    }

    private void sendError(int platform, int code, String msg) {
        // Starts empty so that if building the JSON throws, Unity still receives OnLoginError,
        // with an empty message. For unsupported platform 7 the keys are platform 7, code 1000 and
        // message "Unsupported platform:7".
        String message = "";
        try {
            message = new JSONObject().put("platform", platform).put("code", code).put("message", msg).toString();
        } catch (JSONException e) {
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLoginError", message);
        // Every error path ends here, so the activity never stays open after an error has been
        // reported.
        finish();
    }
}
