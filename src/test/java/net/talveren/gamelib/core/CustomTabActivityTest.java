/*
 * Tests CustomTabActivity and CustomTabCallbackActivity together under Robolectric. The screen is
 * started with URL and browser-package extras and opens the page for a result: through the
 * browser's Custom Tabs service when a package is given, or with a plain ACTION_VIEW otherwise.
 * The return to the app goes through CustomTabCallbackActivity. It finishes whichever screen is
 * registered in its static listeners set, or starts the app's launcher activity when no screen is
 * waiting.
 */
package net.talveren.gamelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    private static final String URL = "https://example.com/terms";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // listeners is static, so screens registered by an earlier test would otherwise receive
        // this test's callbacks.
        CustomTabCallbackActivity.clearListeners();
    }

    private ActivityController<CustomTabActivity> start(String packageName) {
        Intent intent = new Intent(app, CustomTabActivity.class)
                .putExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_URL", URL)
                .putExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_PACKAGE_NAME", packageName);
        // setup runs create, start and resume, so the page has already been opened when this
        // returns.
        return Robolectric.buildActivity(CustomTabActivity.class, intent).setup();
    }

    @Test
    public void opensTheTabThroughTheServiceAndCompletesOnReturn() {
        TestBrowser.install(true);
        ActivityController<CustomTabActivity> screen = start(TestBrowser.PACKAGE);
        // A non-null session shows the service connection succeeded before the tab was launched.
        assertNotNull(screen.get().session);
        ShadowActivity.IntentForResult tab = shadowOf(screen.get()).getNextStartedActivityForResult();
        // Request code 1 here, on both the Custom Tabs path and the ACTION_VIEW path.
        assertEquals(1, tab.requestCode);
        assertEquals(TestBrowser.PACKAGE, tab.intent.getPackage());
        assertEquals(Uri.parse(URL), tab.intent.getData());
        assertNotNull(tab.intent.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));

        // Leaving the tab routes through the callback activity, which completes the screen.
        shadowOf(screen.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        // The screen does not finish on the result directly; it starts the callback activity, and
        // that activity finishes it.
        Intent callback = shadowOf(screen.get()).getNextStartedActivity();
        Activity callbackActivity = Robolectric.buildActivity(CustomTabCallbackActivity.class, callback).setup().get();
        assertTrue(callbackActivity.isFinishing());
        assertTrue(screen.get().isFinishing());
        // A completed screen is removed from listeners, which leaves the set empty.
        assertTrue(CustomTabCallbackActivity.listeners.isEmpty());

        CustomTabServiceConnection connection = screen.get().serviceConnection;
        screen.destroy();
        // Destroying the screen unbinds the same connection it bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void withoutPackageOpensActionViewAndFinishesOnTheDeepLink() {
        ActivityController<CustomTabActivity> screen = start(null);
        ShadowActivity.IntentForResult view = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(1, view.requestCode);
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertNull(view.intent.getPackage());
        assertEquals(Uri.parse(URL), view.intent.getData());

        Robolectric.buildActivity(CustomTabCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://back"))).setup();
        // The deep link alone, with no activity result, completes the waiting screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aRecreatedScreenIsTheOneThatCompletes() {
        ActivityController<CustomTabActivity> screen = start(null);
        CustomTabActivity destroyed = screen.get();
        screen.recreate();
        // After recreation only the new instance is registered, because the destroyed one was
        // removed.
        assertEquals(1, CustomTabCallbackActivity.listeners.size());
        assertTrue(CustomTabCallbackActivity.listeners.contains(screen.get()));

        Robolectric.buildActivity(CustomTabCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://back"))).setup();
        assertTrue(screen.get().isFinishing());
        // The old instance is left alone, so a callback never finishes a destroyed activity.
        assertFalse(destroyed.isFinishing());
    }

    @Test
    public void callbackWithNoWaitingScreenStartsTheLaunchActivity() {
        ComponentName game = new ComponentName(app.getPackageName(), "com.example.GameActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a MAIN/LAUNCHER activity in the app's package for the callback to find.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, main);

        Activity callback = Robolectric.buildActivity(CustomTabCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://back"))).setup().get();
        Intent started = shadowOf(callback).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        // The launcher is started with FLAG_ACTIVITY_NEW_TASK, and the callback activity still
        // finishes itself.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(callback.isFinishing());
    }
}
