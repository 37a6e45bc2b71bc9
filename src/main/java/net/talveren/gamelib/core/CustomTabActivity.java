/*
 * Opens a URL in a browser for a result and closes itself once the static listener list in
 * CustomTabCallbackActivity reports completion. onCreate registers this activity as a listener,
 * then either binds a browser's Custom Tabs service or starts a plain ACTION_VIEW. Either launch
 * uses request code 1. When the browser returns, onActivityResult starts the callback activity,
 * which calls onComplete here. onComplete restarts and finishes this activity. onDestroy removes
 * the listener and unbinds any service connection.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import net.talveren.gamelib.core.internal.CustomTabCompleteListener;

/**
 * Opens a URL in a Custom Tab when a browser package name is given and its tab service binds,
 * otherwise in any ACTION_VIEW handler, and waits for CustomTabCallbackActivity to report
 * completion.
 */
public class CustomTabActivity extends Activity implements CustomTabCompleteListener {
    /**
     * Set to true only after launchCustomTab starts the tab; cleared again when the browser
     * returns or completion arrives.
     */
    public boolean launched = false;
    public boolean closing = false;
    public CustomTabsIntent customTabsIntent;
    /**
     * May be null; the builder accepts a null session and the warm-up call is then skipped.
     */
    public CustomTabsSession session;
    public CustomTabServiceConnection serviceConnection;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.i("CustomTabActivity", "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Any result for request code 1 means the browser was left, so the callback
                // activity is started with no data and its listeners receive a null Uri.
                launched = false;
                customTabsIntent = null;
                startActivity(new Intent(CustomTabActivity.this, CustomTabCallbackActivity.class));
                // do not finish() here
                break;
        }
    }

    @Override
    public void onComplete(Uri uri) {
        GLog.i("CustomTabActivity", "onComplete");

        launched = false;
        customTabsIntent = null;

        // A finishing activity is not restarted, so completion does nothing further.
        if (isFinishing()) {
            return;
        }

        // SINGLE_TOP with CLEAR_TOP targets an existing instance of this activity and clears
        // anything above it; the zero transition below hides the swap.
        Intent restartIntent = new Intent(CustomTabActivity.this, CustomTabActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restartIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GLog.i("CustomTabActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Registers before launching so the callback can reach this activity. On recreation it
        // registers again and returns early, without opening a second browser.
        CustomTabCallbackActivity.addListener(this);
        // Returning here avoids a second browser launch when the system recreates the activity.
        if (savedInstanceState != null) {
            // Activity is being recreated
            GLog.i("CustomTabActivity", "savedInstanceState is not null");
            return;
        }

        Intent intent = getIntent();
        launched = false;
        customTabsIntent = null;

        String packageName = intent.getStringExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_PACKAGE_NAME");
        // Both a null and an empty package name select the plain ACTION_VIEW path.
        boolean useChromeCustomTabs = !TextUtils.isEmpty(packageName);
        Uri uri = Uri.parse(intent.getStringExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_URL"));

        if (useChromeCustomTabs) {
            serviceConnection = new CustomTabServiceConnection(this, uri, packageName);
            boolean bound = CustomTabsClient.bindCustomTabsService(this, packageName, serviceConnection);
            // If binding fails, it falls back to the same ACTION_VIEW launch as the non-Custom-Tab
            // branch.
            if (!bound) {
                GLog.i("CustomTabActivity", "Failed to bind Custom Tabs service");
                startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), 1);
            } else {
                GLog.i("CustomTabActivity", "Bound to Custom Tabs service");
            }
        } else {
            startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), 1);
        }
    }

    @Override
    public void onDestroy() {
        GLog.i("CustomTabActivity", "onDestroy");

        super.onDestroy();
        // Removal must happen here: the listener list is static and would otherwise keep a
        // destroyed activity reachable.
        CustomTabCallbackActivity.removeListener(this);

        if (serviceConnection != null) {
            unbindService(serviceConnection);
            // Nulling the field stops a second unbind on the same connection.
            serviceConnection = null;
        }
    }

    public final void launchCustomTab(Uri uri, String packageName) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(this.session);
        builder.setInstantAppsEnabled(true);
        customTabsIntent = builder.build();
        // Setting the package restricts the tab to the browser whose service was bound, rather
        // than the user's default.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.intent.setData(uri);
        if (session != null) {
            session.mayLaunchUrl(uri, null, null);
        }
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.intent.putExtra("android.support.customtabs.extra.INITIAL_URL", "https://google.com");
        startActivityForResult(customTabsIntent.intent, 1);
        launched = true;
    }
}
