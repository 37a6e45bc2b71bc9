/*
 * Trampoline activity that opens a URL either in a Custom Tab or, on devices reporting the HPE
 * feature, in the default browser, then decides on later resumes whether the flow was cancelled.
 * The launched and launchedDefaultBrowser flags survive recreation through the saved state, so a
 * restored activity does not open a second tab. pendingOverlay links onResume to
 * onWindowFocusChanged, so the pause overlay is shown only once the window has focus. A Custom Tab
 * outcome reaches CustomTabManager through CustomTabActivity, onActivityResult, or the cancel
 * fallback in onResume.
 */
package net.talveren.gamelib.core.customtabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.PauseOverlayManager;
import net.talveren.gamelib.core.R;
import net.talveren.gamelib.core.internal.CustomTabConnection;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.RunnableCancelListener;
import net.talveren.gamelib.core.internal.RunnableClickListener;

public class CustomTabLauncherActivity extends Activity {
    public boolean launched = false;
    public boolean launchedDefaultBrowser = false;
    /**
     * Not saved in the bundle: set in onResume and consumed on the next focus gain.
     */
    public boolean pendingOverlay = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        GLog.i("CustomTabLauncher", "onCreate");
        super.onCreate(savedInstanceState);
        // Zero animations here and in finish keep this invisible trampoline from flashing on
        // screen.
        overridePendingTransition(0, 0);

        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean("isLaunched", false);
            launchedDefaultBrowser = savedInstanceState.getBoolean("isLaunchedDefaultBrowser", false);
            GLog.i("CustomTabLauncher", "onCreate: restored from savedInstanceState (isLaunched=" + launched + ", isLaunchedDefaultBrowser=" + launchedDefaultBrowser + ")");
        }
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isLaunched", launched);
        outState.putBoolean("isLaunchedDefaultBrowser", launchedDefaultBrowser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        GLog.i("CustomTabLauncher", "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && pendingOverlay) {
            // Cleared first so later focus changes do not schedule the overlay again until
            // onResume sets it anew.
            pendingOverlay = false;

            Runnable showOverlay = () -> {
                 // Each scheduled run checks this again, because the delayed runs can fire after
                 // the play button has already finished the activity.
                 if (!isFinishing() && !isDestroyed()) {
                      GLog.i("CustomTabLauncher", "Showing/Re-showing PC overlay.");
                      PauseOverlayManager.getInstance().show(this, () -> {
                           GLog.i("CustomTabLauncher", "Play button clicked in PC mode");
                           MessageDispatcher.getInstance().dispatchMain(410001, "", 100);
                           finish();
                      });
                 }
            };

            // Shown at once and again after 3000 and 6000 ms, i * 3000 for i = 1 and 2.
            MainThreadInvoker.runAsync(showOverlay);

            for (int i = 1; i <= 2; i++) {
                 MainThreadInvoker.runDelayedAsync(showOverlay, i * 3000);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // First resume opens the tab; later resumes mean the user came back from the default
        // browser or from the Custom Tab.
        if (!launched) {
            GLog.i("CustomTabLauncher", "onResume: first launch (isLaunched=false)");
            launched = true;
            launchCustomTab();
        } else if (launchedDefaultBrowser) {
            GLog.i("CustomTabLauncher", "onResume: back from the default browser, overlay pending");
            pendingOverlay = true;
        } else {
            GLog.i("CustomTabLauncher", "onResume: isLaunched=true, isLaunchedDefaultBrowser=false, mResultDelivered=" + CustomTabManager.getInstance().resultDelivered);
            // CustomTabActivity may already have delivered a deep link result; otherwise coming
            // back to this screen means the tab was closed, which is reported as a cancel.
            if (CustomTabManager.getInstance().resultDelivered) {
                GLog.i("CustomTabLauncher", "onResume: result already delivered, skipping cancel");
                finish();
            } else {
                GLog.i("CustomTabLauncher", "onResume: no result, treating as cancel");
                CustomTabManager.getInstance().cancel();
                finish();
            }
        }
    }

    public final void launchCustomTab() {
        String url = getIntent().getStringExtra("net.talveren.gamelib.core.customtabs.EXTRA_URL");
        // A missing URL finishes at once; no cancel is reported from this branch.
        if (url == null) {
            finish();
            return;
        }

        // On devices reporting this feature, URLs not containing "twitter" open through a plain
        // ACTION_VIEW; launchedDefaultBrowser then makes resumes show the overlay instead of
        // cancelling, and makes onActivityResult ignore results.
        if (getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE") && !url.contains("twitter")) {
            GLog.i("CustomTabLauncher", "launch: PC environment detected, launching default browser");
            launchedDefaultBrowser = true;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return;
        }

        String packageName = CustomTabManager.findCustomTabPackage(this);

        if (packageName == null) {
            GLog.w("CustomTabLauncher", "launch: no Custom Tabs browser found");
            int titleId = R.string.gamelib_browser_not_found_title;
            int messageId = R.string.gamelib_browser_not_found_message;
            // The OK button and a dialog cancel both run this same action, so either way the
            // manager gets a cancel and the activity finishes.
            Runnable dismiss = () -> {
                CustomTabManager.getInstance().cancel();
                finish();
            };
            new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok, new RunnableClickListener(dismiss))
                    .setOnCancelListener(new RunnableCancelListener(dismiss))
                    .show();
            return;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // 事前に準備されたセッションがあれば取り出して使う（一度きり）
        ReentrantLock sessionLock = CustomTabConnection.lock;
        // The session is taken and cleared under the shared lock, so a prepared session serves
        // only one launch.
        sessionLock.lock();
        CustomTabsSession preparedSession;
        try {
            preparedSession = CustomTabConnection.session;
            CustomTabConnection.session = null;
        } finally {
            sessionLock.unlock();
        }
        if (preparedSession != null) {
            builder.setSession(preparedSession);
        }

        CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package makes the intent open in the browser findCustomTabPackage chose and
        // not in a chooser.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.intent.setData(Uri.parse(url));

        GLog.i("CustomTabLauncher", "launch: mobile flow, package=" + packageName);
        CustomTabManager manager = CustomTabManager.getInstance();
        GLog.i("CustomTabManager", "openCustomTab: launching with startActivityForResult, requestCode=1001");
        // A weak reference lets the manager reach this launcher without keeping a finished
        // activity alive.
        manager.launcherRef = new WeakReference<>(this);
        startActivityForResult(customTabsIntent.intent, 1001);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.i("CustomTabLauncher", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The default browser was started with startActivity, so no result from it is expected
        // here.
        if (launchedDefaultBrowser) {
            return;
        }

        CustomTabManager manager = CustomTabManager.getInstance();
        GLog.i("CustomTabManager", "onActivityResult: requestCode=" + requestCode + ", resultCode="
                + (resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(resultCode))
                + ", mResultDelivered=" + manager.resultDelivered);
        // 1001 はカスタムタブ起動時のリクエストコード
        if (requestCode == 1001
                && resultCode == RESULT_CANCELED) {
            manager.cancel();
        }
        finish();
    }
}
