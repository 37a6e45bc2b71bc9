/*
 * Waits for the browser's Custom Tabs service, then gives CustomTabActivity a new session and asks
 * it to open the stored URI in the stored browser package. The activity must still exist when the
 * connection arrives, because the callback writes its session field directly.
 */
package net.talveren.gamelib.core;

import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Binds CustomTabActivity to the browser's Custom Tabs service: once connected, it gives the
 * activity a session and opens the URL.
 */
public final class CustomTabServiceConnection extends CustomTabsServiceConnection {
    private final CustomTabActivity activity;
    private final Uri uri;
    private final String packageName;

    public CustomTabServiceConnection(CustomTabActivity activity, Uri uri, String packageName) {
        this.activity = activity;
        this.uri = uri;
        this.packageName = packageName;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        GLog.i("CustomTabServiceConnection", "connected: " + name);
        // The session is set before launchCustomTab so the tab opens within it; passing null
        // registers no session callback.
        activity.session = client.newSession(null);
        activity.launchCustomTab(uri, packageName);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logged: the activity keeps its session and no tab is reopened.
        GLog.i("CustomTabServiceConnection", "disconnected: " + name);
    }
}
