/*
 * Starts a Custom Tab flow. It stores the caller's callback in the shared CustomTabManager and
 * binds a browser service connection when a Custom Tabs browser is found. It then starts
 * CustomTabLauncherActivity with the URL as an extra. The result reaches the callback later
 * through the manager.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import net.talveren.gamelib.core.customtabs.CustomTabLauncherActivity;
import net.talveren.gamelib.core.internal.CustomTabConnection;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.ResultCallback;

/**
 * Opens a URL in a Custom Tab and hands the deep link that returns (or null on close) to the
 * caller.
 */
public final class BrowserViewHelper {

    /**
     * Gets the URI of the deep link that ended the tab, or null when the tab was closed.
     */
    public interface CustomTabCallback extends ResultCallback {
        void onComplete(Uri uri);
    }

    /**
     * Binds the Custom Tabs browser's service (so a session is prepared) and starts
     * CustomTabLauncherActivity, which opens the tab and reports to the callback once.
     */
    public static void openCustomTab(Activity activity, String url, CustomTabCallback callback) {
        GLog.i("BrowserViewHelper", "openCustomTab: " + url);
        CustomTabManager manager = CustomTabManager.getInstance();
        // Each call replaces the listener, so only the latest caller is told the outcome.
        manager.listener = callback;
        // Reset for each flow, so a new flow can report even after an earlier one delivered its
        // result.
        manager.resultDelivered = false;

        Context appContext = activity.getApplicationContext();
        // An earlier flow's binding is released first, so the manager holds at most one
        // connection.
        if (manager.connection != null) {
            appContext.unbindService(manager.connection);
            manager.connection = null;
        }
        String packageName = CustomTabManager.findCustomTabPackage(activity);
        // When no Custom Tabs browser is found, nothing is bound and the launcher activity still
        // starts.
        if (packageName != null) {
            CustomTabConnection connection = new CustomTabConnection();
            // The connection is kept only when binding succeeded, so a later call unbinds only
            // what was bound.
            if (CustomTabsClient.bindCustomTabsService(appContext, packageName, connection)) {
                manager.connection = connection;
            }
        }

        Intent intent = new Intent(activity, CustomTabLauncherActivity.class);
        intent.putExtra("net.talveren.gamelib.core.customtabs.EXTRA_URL", url);
        activity.startActivity(intent);
    }
}
