/*
 * install registers a browser package with Robolectric. It adds an activity that handles http and
 * https VIEW intents and, when asked, a Custom Tabs service whose binder bindService returns.
 * Tests call it before opening a page to choose the Custom Tabs path (true) or a browser without
 * Custom Tabs (false).
 */
package net.talveren.gamelib.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's browser app, registered with Robolectric's package manager and service binding. */
public final class TestBrowser {
    public static final String PACKAGE = "org.example.browser";

    public static void install(boolean customTabs) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        // IfNotPresent stops repeated installs in one test from adding the same component twice.
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // DEFAULT and BROWSABLE match the categories a link VIEW intent carries, so this activity
        // resolves for http and https URLs.
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".TabsService");
            pm.addServiceIfNotPresent(service);
            // Custom Tabs clients find the packages that offer the service through this action.
            pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
            // bindService to this component now returns the Service's binder;
            // CustomTabsService.onBind ignores its intent, so passing null is enough.
            shadowOf(app).setComponentNameAndServiceForBindService(service, new Service().onBind(null));
        }
    }

    /** The browser's Custom Tabs service: accepts every session. */
    static final class Service extends CustomTabsService {
        /**
         * warmup, newSession and mayLaunchUrl succeed, so a session can be created and the URL
         * pre-launched; every other call declines or returns nothing.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }
}
