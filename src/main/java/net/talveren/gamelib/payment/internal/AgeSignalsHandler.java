/*
 * Age-signals provider that answers from test config rather than from Play. It builds a
 * FakeAgeSignalsManager, and on each request it registers for the google_play_age_signals_api
 * feature config. AgeSignalsCallback loads that config's data into the fake before running the
 * check.
 */
package net.talveren.gamelib.payment.internal;

import android.content.Context;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.webui.TestConfigManager;
import net.talveren.gamelib.payment.AgeSignalsRequestListener;

public final class AgeSignalsHandler extends AgeSignalsProvider {
    public AgeSignalsHandler(final Context context, final Core core) {
        super(context, core);
    }

    @Override
    public AgeSignalsManager createAgeSignalsManager() {
        // AgeSignalsCallback casts the manager to this fake type, so returning any other manager
        // makes its onSuccess throw.
        final AgeSignalsManager manager = new FakeAgeSignalsManager();
        return manager;
    }

    @Override
    public void requestAgeSignals(final AgeSignalsRequestListener listener) {
        final AgeSignalsCallback callback = new AgeSignalsCallback(this, listener);
        final FeatureConfigCallback featureConfigCallback = new FeatureConfigCallback(callback);
        // Each request adds a new observer through its own FeatureConfigCallback; nothing in this
        // class removes them.
        final TestConfigManager devTestConfigManager = getDevTestConfigManager();
        if (null != devTestConfigManager) {
            devTestConfigManager.addFeatureObserver("google_play_age_signals_api",
                    featureConfigCallback);
        } else {
            // Without the test config there is no result to load, so the listener gets the
            // 17220 error of a failed feature config.
            featureConfigCallback.onFeatureConfigError();
        }
    }

}
