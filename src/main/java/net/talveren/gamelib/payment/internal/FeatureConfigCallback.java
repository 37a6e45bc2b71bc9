/*
 * Adapts test-config feature notifications to the age-signals callback. A config's data object
 * goes to onSuccess. A missing data member, a config error or a missing config each become onError
 * with code 17220 and a message naming the case.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.webui.TestConfigManager;

import org.json.JSONObject;

public final class FeatureConfigCallback implements TestConfigManager.FeatureConfigListener {
    public final CallbackListener listener;

    public FeatureConfigCallback(final AgeSignalsCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onFeatureConfig(final JSONObject config) {
        // A null config produces no call at all, so the listener is not answered for it.
        if (null != config) {
            try {
                // getJSONObject throws when data is absent or is not an object, and the catch
                // turns that into the 17220 error.
                final JSONObject test = config.getJSONObject("data");
                if (null != listener) {
                    listener.onSuccess(test);
                }
            } catch (Exception e) {
                if (null != listener) {
                    listener.onError(17220,
                            "TestConfigManager.onFeatureConfig() error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onFeatureConfigError() {
        if (null != listener) {
            listener.onError(17220,
                    "TestConfigManager.onFeatureConfigError() error");
        }
    }

    @Override
    public void onFeatureConfigMissing() {
        if (null != listener) {
            listener.onError(17220,
                    "TestConfigManager.onFeatureConfigMissing() error");
        }
    }

}
