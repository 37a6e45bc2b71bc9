/*
 * Adapts the manager's whole-config callbacks to a single feature: each update is searched for the
 * entry whose "key" equals featureKey, and the listener hears found, missing or error.
 */
package net.talveren.gamelib.core.webui;

import org.json.JSONObject;

public final class FeatureConfigObserver implements TestConfigManager.Observer {

    public final TestConfigManager.FeatureConfigListener listener;
    public final String featureKey;

    public FeatureConfigObserver(TestConfigManager.FeatureConfigListener listener, String featureKey) {
        this.listener = listener;
        this.featureKey = featureKey;
    }

    @Override
    public void onTestConfigUpdated(JSONObject testConfig) {
        // Works on its own copy, so the feature object handed to the listener is detached from the
        // delivered config; null input or a failed copy counts as an error.
        JSONObject copy = TestConfigManager.copyConfig(testConfig);
        if (copy == null) {
            listener.onFeatureConfigError();
            return;
        }
        JSONObject feature = TestConfigManager.findFeatureByKey(copy, featureKey);
        if (feature != null) {
            listener.onFeatureConfig(feature);
        } else {
            listener.onFeatureConfigMissing();
        }
    }

    @Override
    public void onTestConfigError() {
        listener.onFeatureConfigError();
    }
}
