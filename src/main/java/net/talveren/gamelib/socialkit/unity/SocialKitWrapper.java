/*
 * Exposes static entry points for Unity, working on UnityPlayer.currentActivity. init must run
 * first and does setup in order: initialize, apply each config entry, register the platforms, then
 * postInitialize, so config exists before providers read it and postInitialize sees every
 * platform. login does not call SocialKit itself but starts LoginActivity with the platform id.
 */
package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialKit;

public class SocialKitWrapper {
	private static final String TAG = "SocialKitWrapper";
	private static final boolean LOG_ENABLE = false;

	public static void init(HashMap<String, String> configMap, int[] platforms) {
		SocialKit.initialize(UnityPlayer.currentActivity);

		// Config is applied before addPlatform because providers read it in their constructors, as
		// GoogleProvider does with google_client_id.
		for (Map.Entry<String, String> entry : configMap.entrySet()) {
			SocialKit.setConfig(entry.getKey(), entry.getValue());
		}

		for (int i = 0; i < platforms.length; ++i) {
			SocialKit.addPlatform(platforms[i]);
		}
		SocialKit.postInitialize();
	}

	public static void login(int providerId) {
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(activity, LoginActivity.class);
		// The provider id travels to LoginActivity as the int extra named "platform".
		intent.putExtra("platform", providerId);
		activity.startActivity(intent);
	}

	public static void logout(int providerId) {
		SocialKit.logout(providerId);
	}

	public static void clear() {
		SocialKit.clear();
	}

	public static boolean isSupported(int providerId) {
		return SocialKit.isSupported(providerId);
	}
}
