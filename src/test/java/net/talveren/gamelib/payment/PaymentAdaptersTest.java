/*
 * Tests the adapters that turn core callbacks into PaymentListener calls and GLDev log lines.
 * listener appends either the result or "code message" to the game list, and devLog reads the
 * messages Robolectric captured under the "GLDev" tag. GLDev is a static switch, so it is switched
 * off after each test.
 */
package net.talveren.gamelib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.WGLCompleteListener;
import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;
import net.talveren.gamelib.core.migration.VerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentAdaptersTest {
    /**
     * Results in arrival order: a success result object, or an error as "<code> <message>".
     */
    private final List<Object> game = new ArrayList<>();
    private final PaymentListener listener = new PaymentListener() {
        @Override
        public void onSuccess(Object result) {
            game.add(result);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            game.add(errorCode + " " + errorMessage);
        }
    };

    @After
    public void switchOff() {
        GLDev.setEnabled(false);
    }

    private static List<String> devLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GLDev")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void verifyCallbackParsesThePayloadOrReports17220AndLogsBoth() {
        GLDev.setEnabled(true);
        // A VerifyResult whose payload parses becomes a MigrationVerifyResult whose text is the
        // payload; "not json" is reported as error 17220 with the payload as its message. Both
        // outcomes are logged.
        CallbackListener verify = new VerifyMigrationUserAccountCallback(listener);
        verify.onSuccess(new VerifyResult("{\"uid\":\"u1\"}"));
        verify.onSuccess(new VerifyResult("not json"));

        assertTrue(game.get(0) instanceof MigrationVerifyResult);
        assertEquals("{\"uid\":\"u1\"}", game.get(0).toString());
        assertEquals("17220 not json", game.get(1));
        assertEquals(Arrays.asList(
                "Payment.verifyMigrationUserAccount success: {\"uid\":\"u1\"}",
                "Payment.verifyMigrationUserAccount failure: 17220 not json"), devLog());
    }

    @Test
    public void linkResultErrorsAreFailuresAndNullDelegatesAreSkipped() {
        GLDev.setEnabled(true);
        List<Object> completed = new ArrayList<>();
        // A ThirdPartyLinkResult with code -1 is forwarded to onComplete unchanged, yet it is
        // logged as a failure with its code and message.
        WGLCompleteListener links = new ManageThirdPartyAccountLinksCallback(completed::add);
        ThirdPartyLinkResult failed = new ThirdPartyLinkResult(-1, "not linked");
        links.onComplete(failed);
        assertEquals(Arrays.asList(failed), completed);

        // A null delegate is skipped without throwing, and the outcome is still logged.
        new VerifyDeviceListener(null).onSuccess(new DeviceVerifyResult("device ok"));
        new UpdateUserTokenListener(null).onError(401, "expired");
        assertEquals(Arrays.asList(
                "Payment.manage3rdPartyAccountLinks failure: -1 not linked",
                "Payment.verifyDevice success: device ok",
                "Payment.updateUserToken failure: 401 expired"), devLog());
    }

    @Test
    public void latchListenerAndRegisterAgeRequest() throws Exception {
        // A single-slot array receives the string result, and the latch counts each call.
        String[] results = {null};
        CountDownLatch latch = new CountDownLatch(2);
        StringResultLatchListener latchListener = new StringResultLatchListener(results, latch);
        // After a null success and an error, the slot holds "" and both calls have counted down.
        latchListener.onSuccess(null);
        latchListener.onError(500, "down");
        assertEquals("", results[0]);
        assertEquals(0, latch.getCount());

        // A successful age registration passes null to the payment listener rather than the
        // response body; errors keep their code and message.
        RegisterAgeRequest request = new RegisterAgeRequest(new RegisterAgeListener(listener));
        request.onSuccess("{\"age\":20}");
        request.onError(400, "bad age");
        assertNull(game.get(0));
        assertEquals("400 bad age", game.get(1));
    }
}
