/*
 * Turns a test-config JSON object into a fake Play Age Signals response and then runs the age
 * check against it. FeatureConfigCallback passes the config's data object to onSuccess. onSuccess
 * queues a next result on the handler's FakeAgeSignalsManager and, when the Error field parses as
 * an integer, a next exception. It then calls handler.checkAgeSignals, so the check sees what was
 * just queued. Config failures arrive through onError and go straight to the request listener.
 */
package net.talveren.gamelib.payment.internal;

import android.text.TextUtils;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.payment.AgeSignalsRequestListener;

import org.json.JSONObject;

public final class AgeSignalsCallback implements CallbackListener {
    /**
     * Receives the final outcome: onError forwards to it, and it is handed to checkAgeSignals at
     * the end of onSuccess.
     */
    public final CallbackListener listener;
    /**
     * Supplies both the manager that gets primed and the checkAgeSignals call that reads the
     * primed values.
     */
    public final AgeSignalsHandler handler;

    public AgeSignalsCallback(final AgeSignalsHandler handler, final AgeSignalsRequestListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onSuccess(final Object data) {
        final JSONObject object = (JSONObject) data;
        // Throws ClassCastException unless the handler's manager is a FakeAgeSignalsManager, such
        // as the one AgeSignalsHandler.createAgeSignalsManager builds.
        final FakeAgeSignalsManager fakeAgeSignalsManager =
                (FakeAgeSignalsManager) handler.ageSignalsManager;
        // Stays null when any field fails to parse, and then no next result is queued.
        AgeSignalsResult result = null;
        // optString returns "" for a missing key and the text "null" for a JSON null; hasValue
        // skips both.
        final String userStatus = object.optString("UserStatus");
        final String ageLower = object.optString("AgeLower");
        final String ageUpper = object.optString("AgeUpper");
        final String mostRecentApprovalDate = object.optString("MostRecentApprovalDate");
        final String installId = object.optString("InstallId");
        try {
            final AgeSignalsResult.Builder builder = AgeSignalsResult.builder();
            if (hasValue(userStatus)) {
                // Integer.valueOf throws NumberFormatException for text such as "12a". The catch
                // below then discards every field already set on the builder.
                final int userStatusValue = Integer.valueOf(userStatus);
                builder.setUserStatus((userStatusValue));
            }
            if (hasValue(ageLower)) {
                final int ageLowerValue = Integer.valueOf(ageLower);
                builder.setAgeLower(ageLowerValue);
            }
            if (hasValue(ageUpper)) {
                final int ageUpperValue = Integer.valueOf(ageUpper);
                builder.setAgeUpper(ageUpperValue);
            }
            if (hasValue(mostRecentApprovalDate)) {
                // Parsed as year-month-day in the US locale. A string this pattern cannot parse
                // throws ParseException, which drops the whole result.
                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                final Date date = dateFormat.parse(mostRecentApprovalDate);
                builder.setMostRecentApprovalDate(date);
            }
            if (hasValue(installId)) {
                builder.setInstallId(installId);
            }
            result = builder.build();
        } catch (Exception e) {
            // Only logs the failure; the method still reads the Error field and still runs the
            // check.
            GLog.e("b", "FakeAgeSignals.buildAgeSignalResult() error: " + e.getMessage());
        }
        if (null != result) {
            fakeAgeSignalsManager.setNextAgeSignalsResult(result);
        }

        AgeSignalsException exception = null;
        final String error = object.optString("Error");
        // Each listed code, and any other integer text, becomes an AgeSignalsException with that
        // code, so "-3" gives code -3. Empty or non-numeric text leaves exception null.
        if ("-1".equalsIgnoreCase(error)) {
            final int errorCode = -1;
            exception = new AgeSignalsException(errorCode);
        } else if ("-2".equalsIgnoreCase(error)) {
            final int errorCode = -2;
            exception = new AgeSignalsException(errorCode);
        } else if ("-3".equalsIgnoreCase(error)) {
            final int errorCode = -3;
            exception = new AgeSignalsException(errorCode);
        } else if ("-4".equalsIgnoreCase(error)) {
            final int errorCode = -4;
            exception = new AgeSignalsException(errorCode);
        } else if ("-5".equalsIgnoreCase(error)) {
            final int errorCode = -5;
            exception = new AgeSignalsException(errorCode);
        } else if ("-6".equalsIgnoreCase(error)) {
            final int errorCode = -6;
            exception = new AgeSignalsException(errorCode);
        } else if ("-7".equalsIgnoreCase(error)) {
            final int errorCode = -7;
            exception = new AgeSignalsException(errorCode);
        } else if ("-8".equalsIgnoreCase(error)) {
            final int errorCode = -8;
            exception = new AgeSignalsException(errorCode);
        } else if ("-9".equalsIgnoreCase(error)) {
            final int errorCode = -9;
            exception = new AgeSignalsException(errorCode);
        } else if ("-100".equalsIgnoreCase(error)) {
            final int errorCode = -100;
            exception = new AgeSignalsException(errorCode);
        } else {
            // Integer.valueOf throws on "" or "null", and the ignored catch means no exception is
            // queued for them.
            try {
                final int errorCode = Integer.valueOf(error);
                exception = new AgeSignalsException(errorCode);
            } catch (Exception ignored) {}
        }
        if (null != exception) {
            fakeAgeSignalsManager.setNextAgeSignalsException(exception);
        }
        // Runs only after both setters, so the check reads the values queued above.
        handler.checkAgeSignals(0, listener);
    }

    /**
     * True only for non-empty text other than "null" in any letter case, so "NULL" also counts as
     * absent.
     */
    private static boolean hasValue(final String value) {
        return !"null".equalsIgnoreCase(value) && !TextUtils.isEmpty(value);
    }

    @Override
    public void onError(final int errorCode, final String message) {
        // With a null listener the error is dropped without a call.
        if (null != listener) {
            listener.onError(errorCode, message);
        }
    }

}
