/*
 * Drives BrowserViewHelper.openCustomTab end to end under Robolectric. A host activity opens the
 * URL, the launcher activity starts the tab or a fallback, and each test checks what reaches the
 * callback list. The static CustomTabManager and CustomTabConnection state is cleared before each
 * test and the MessageDispatcher listener after it, since both outlive any one activity. The cases
 * are a deep link arriving before the tab closes, a close with no result, a missing Custom Tabs
 * browser, and the PC feature path, which dispatches a code and delivers no result.
 */
package net.talveren.gamelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.browser.customtabs.CustomTabsIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.gamelib.core.customtabs.CustomTabLauncherActivity;
import net.talveren.gamelib.core.internal.CustomTabConnection;
import net.talveren.gamelib.core.internal.CustomTabManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewHelperTest {
    private static final String URL = "https://example.com/login";
    /**
     * Every Uri the callback receives, in order, so a test can check both the value and that it
     * came exactly once; a cancel appears as null.
     */
    private final List<Uri> results = new ArrayList<>();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    @Before
    public void reset() {
        // Both are static, so a manager or session left by one test would leak into the next.
        CustomTabManager.sCustomTabManager = null;
        CustomTabConnection.session = null;
    }

    @After
    public void clearListener() {
        MessageDispatcher.getInstance().setListener(null);
    }

    /** Opens through BrowserViewHelper and returns the started launcher. */
    private ActivityController<CustomTabLauncherActivity> open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserViewHelper.openCustomTab(host, URL, results::add);
        // openCustomTab does not open the tab itself; it starts CustomTabLauncherActivity, and
        // that intent is reused to build the controller.
        Intent launcher = shadowOf(host).getNextStartedActivity();
        assertEquals(CustomTabLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // Runs posted main-thread work, such as binding the service, before the launcher exists.
        mainLooper.idle();
        // Returned without being created, so each test decides when onCreate runs by calling
        // setup.
        return Robolectric.buildActivity(CustomTabLauncherActivity.class, launcher);
    }

    @Test
    public void deepLinkReachesTheCallbackOnceAndTheLaterCloseIsNoCancel() throws Exception {
        TestBrowser.install(true);
        ActivityController<CustomTabLauncherActivity> launcher = open();
        // The bound browser service warms up and prepares a session on a background thread.
        for (int i = 0; i < 2000 && CustomTabConnection.session == null; i++) {
            // Polls for up to 2000 × 10 ms = 20 s, stopping early once the session appears.
            Thread.sleep(10);
        }
        assertNotNull(CustomTabManager.getInstance().connection);
        launcher.setup();

        ShadowActivity.IntentForResult tab = shadowOf(launcher.get()).getNextStartedActivityForResult();
        // The tab is started for a result with request code 1001, so its close comes back through
        // onActivityResult.
        assertEquals(1001, tab.requestCode);
        assertEquals(TestBrowser.PACKAGE, tab.intent.getPackage());
        assertEquals(Uri.parse(URL), tab.intent.getData());
        assertNotNull(tab.intent.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        // Launching takes the prepared session, leaving the static slot empty for the next open.
        assertNull(CustomTabConnection.session);

        Uri deepLink = Uri.parse("mygame://done?code=7");
        Activity back = Robolectric.buildActivity(net.talveren.gamelib.core.customtabs.CustomTabActivity.class,
                new Intent(Intent.ACTION_VIEW, deepLink)).setup().get();
        // The deep link reaches the callback at once, and the activity that received it finishes.
        assertEquals(Arrays.asList(deepLink), results);
        assertTrue(back.isFinishing());

        // The tab then closes with no data; because a result was already delivered, no null is
        // added and the list still holds only the deep link.
        shadowOf(launcher.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        launcher.pause().resume();
        assertEquals(Arrays.asList(deepLink), results);
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void closingWithoutResultCancelsOnceEvenAfterAnEarlierDelivery() {
        TestBrowser.install(true);
        // Left over from an earlier flow that delivered its deep link: the opener clears it.
        CustomTabManager.getInstance().resultDelivered = true;
        // open() must clear the stale flag, or the cancel below would be swallowed.
        ActivityController<CustomTabLauncherActivity> launcher = open().setup();
        ShadowActivity.IntentForResult tab = shadowOf(launcher.get()).getNextStartedActivityForResult();

        shadowOf(launcher.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        launcher.pause().resume();
        // A single null: the close counts as a cancel and is delivered exactly once.
        assertEquals(Arrays.asList((Uri) null), results);
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void noCustomTabsBrowserShowsTheDialogAndCancelsOnOk() {
        TestBrowser.install(false);
        ActivityController<CustomTabLauncherActivity> launcher = open().setup();
        // No Custom Tabs service is registered, so no connection is made and the launcher falls
        // back to the not-found dialog.
        assertNull(CustomTabManager.getInstance().connection);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gamelib_browser_not_found_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mainLooper.idle();
        // Confirming the dialog reports a cancel (null) and finishes the launcher.
        assertEquals(Arrays.asList((Uri) null), results);
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void pcOpensTheDefaultBrowserAndPlayDispatches410001AndFinishes() {
        // Setting this system feature switches the launcher to the plain browser path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        List<Integer> codes = new ArrayList<>();
        MessageDispatcher.getInstance().setListener((code, message) -> codes.add(code));
        ActivityController<CustomTabLauncherActivity> launcher = open().setup();
        // A plain ACTION_VIEW with no package leaves the choice of handler to the system's default
        // browser.
        Intent browser = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        assertEquals(Uri.parse(URL), browser.getData());

        // Back from the browser: the overlay shows at once and again after 3 s, still one overlay.
        launcher.pause().resume().windowFocusChanged(true);
        // Advances the clock past the 3 s re-show; the child count then shows the second show did
        // not stack a second overlay.
        mainLooper.idleFor(Duration.ofMillis(3000));
        ViewGroup content = launcher.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        Button play = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Play", play.getText().toString());

        play.performClick();
        // Tapping Play finishes the launcher and removes the overlay straight away.
        assertTrue(launcher.get().isFinishing());
        assertEquals(0, content.getChildCount());
        mainLooper.idleFor(Duration.ofMillis(100));
        // After 100 ms the dispatcher has received 410001 once, and the Uri callback is never
        // called on this path.
        assertEquals(Arrays.asList(410001), codes);
        assertEquals(Arrays.asList(), results);
    }
}
