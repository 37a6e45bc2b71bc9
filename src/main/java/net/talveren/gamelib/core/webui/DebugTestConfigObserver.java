/*
 * Logs every test-config delivery it receives, printing the config's JSON text or a note when the
 * config is null, and logs fetch failures; the manager registers one of these when it is
 * constructed.
 */
package net.talveren.gamelib.core.webui;

import net.talveren.gamelib.core.GLog;

import org.json.JSONObject;

/**
 * テスト用のオブザーバー
 */
public class DebugTestConfigObserver implements TestConfigManager.Observer {

    private static final String LOG_TAG = "DebugTestConfigObserver";

    @Override
    public void onTestConfigUpdated(final JSONObject config) {
        if (config != null) {
            GLog.i(LOG_TAG, "TestConfig updated: " + config.toString());
        } else {
            GLog.i(LOG_TAG, "TestConfig updated with null config.");
        }
    }

    @Override
    public void onTestConfigError() {
        GLog.i(LOG_TAG, "Failed to fetch TestConfig.");
    }
}
