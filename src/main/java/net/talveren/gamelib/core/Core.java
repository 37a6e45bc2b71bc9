/*
 * Builds the library's core from the host's launch parameters and starts fetching the client app
 * config. start keeps the application context, wraps the parameters in CoreConfig, picks the
 * platform from a system feature and hands everything to the ClientAppConfigManager singleton.
 * Other parts then read the server settings, app id and device id from the returned Core, and take
 * a new SignedRequest for each call.
 */
package net.talveren.gamelib.core;

import android.content.Context;

import java.util.Map;

import net.talveren.gamelib.core.clientappconfig.ClientAppConfigConstants;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigManager;
import net.talveren.gamelib.core.http.SignedRequest;

/**
 * The library's start. The host hands its context and launch parameters: server_base_url, app_id,
 * client_id, client_secret, client_scramble, device_id, and client_app_config_enabled ("true"
 * fetches the client app config).
 */
public final class Core {
    /**
     * Checked through the package manager in start; a device reporting it selects the PC platform.
     */
    private static final String PC_FEATURE = "com.google.android.play.feature.HPE_EXPERIENCE";

    private final Context context;
    private final CoreConfig config;
    private final String appId;
    private final String deviceId;

    private Core(Context context, Map<String, String> params) {
        this.context = context;
        this.config = new CoreConfig(params);
        // A missing key leaves the field null; nothing here checks the parameters.
        this.appId = params.get("app_id");
        this.deviceId = params.get("device_id");
    }

    /**
     * Starts the client app config for platform "google_pc" on a PC, else "google".
     */
    public static Core start(Context context, Map<String, String> params) {
        // The application context is kept rather than the caller's, so Core never holds an
        // activity.
        Core core = new Core(context.getApplicationContext(), params);
        String platform = context.getPackageManager().hasSystemFeature(PC_FEATURE)
                ? ClientAppConfigConstants.PLATFORM_GOOGLE_PC
                : ClientAppConfigConstants.PLATFORM_GOOGLE;
        // Called before start returns, so the fetch may already be running when the host receives
        // core.
        ClientAppConfigManager.getInstance().start(params, core, platform);
        return core;
    }

    public CoreConfig getConfig() {
        return config;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Context getContextForInternalUse() {
        return context;
    }

    /**
     * Returns a new request on each call, so headers and custom values are never shared between
     * calls.
     */
    public SignedRequest getSignedRequest() {
        return new SignedRequest();
    }
}
