/*
 * Runs an auto-login from a deep-link token. It fills in defaults for missing options, can show a
 * blocking progress dialog, waits for the client app config, and then passes the token to Core for
 * validation through an SsoValidateCallback. Every failure in this file goes through reportError.
 * That method closes the progress dialog, builds a JSON error and gives it to the listener's
 * onError, either at once or after the user closes an alert. The two dialog fields are shared
 * state, and the code here only reads or writes them inside MainThreadInvoker.runAsync runnables.
 */
package net.talveren.gamelib.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigAwaitState;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SsoLoginHandler {

    // Bundled user messages by error code, per language.
    public static final HashMap<String, String> JA_MESSAGE_BY_ERROR_CODE = new HashMap<String, String>();
    public static final HashMap<String, String> EN_MESSAGE_BY_ERROR_CODE = new HashMap<String, String>();
    public static final HashSet<String> ALLOWED_TOKEN_KEYS = new HashSet<String>();

    static {
        JA_MESSAGE_BY_ERROR_CODE.put("APP_DEEPLINK_TOKEN_MISSING", "自動ログインを開始できませんでした。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_NETWORK_FAIL", "通信に失敗しました。電波状況を確認して再度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_INVALID", "自動ログインの情報が正しくありません。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_EXPIRED", "リンクの有効期限が切れています。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_ONETIME_USED", "このリンクはすでに使用されています。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_REQUEST_PAYLOAD_STATE_MISSING", "自動ログインを開始できませんでした。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_REQUEST_PAYLOAD_RETURN_URL_MISSING", "自動ログインを開始できませんでした。ブラウザに戻ってもう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_CLIENT_CONFIG_FETCH_FAIL", "自動ログインに失敗しました。通常のログインをご利用ください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_ALLOWLIST_MISMATCH", "安全のため、このページからの自動ログインはできません。ブラウザに戻って通常のログインをご利用ください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_USER_NOT_LOGGED_IN", "アプリにログインしていないため自動ログインできませんでした。アプリにログイン後、もう一度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_XUID_FETCH_FAIL", "自動ログインに失敗しました。通常のログインをご利用ください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_RESPONSE_TOKEN_GENERATE_FAIL", "通信に失敗しました。時間をおいて再度お試しください。");
        JA_MESSAGE_BY_ERROR_CODE.put("APP_INTERNAL_UNEXPECTED", "自動ログインに失敗しました。通常のログインをご利用ください。");

        EN_MESSAGE_BY_ERROR_CODE.put("APP_DEEPLINK_TOKEN_MISSING", "Unable to start auto login. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_NETWORK_FAIL", "Network error. Please check your connection and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_INVALID", "The auto login information is invalid. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_EXPIRED", "The link has expired. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_VALIDATE_FAIL_ONETIME_USED", "This link has already been used. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_REQUEST_PAYLOAD_STATE_MISSING", "Unable to start auto login. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_REQUEST_PAYLOAD_RETURN_URL_MISSING", "Unable to start auto login. Please return to the browser and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_CLIENT_CONFIG_FETCH_FAIL", "Auto login failed. Please use the normal login.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_ALLOWLIST_MISMATCH", "For security reasons, auto login from this page is not allowed. Please return to the browser and use normal login.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_USER_NOT_LOGGED_IN", "You are not logged in to the app. Please log in and try again.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_XUID_FETCH_FAIL", "Auto login failed. Please use the normal login.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_SECUREBRIDGE_RESPONSE_TOKEN_GENERATE_FAIL", "Network error. Please try again later.");
        EN_MESSAGE_BY_ERROR_CODE.put("APP_INTERNAL_UNEXPECTED", "Auto login failed. Please use the normal login.");

        ALLOWED_TOKEN_KEYS.add("sso_state");
        ALLOWED_TOKEN_KEYS.add("result");
        ALLOWED_TOKEN_KEYS.add("x_uid");
        ALLOWED_TOKEN_KEYS.add("error_code");
        ALLOWED_TOKEN_KEYS.add("error_stage");
    }

    /**
     * Supplies the activity that showProgress and showAlert need; if it is null or finishing, no
     * dialog appears.
     */
    public final Payment mPayment;
    public final Core mCore;
    /**
     * Holds the dialog that showProgress reuses and dismissProgress clears, so at most one
     * progress dialog is tracked at a time.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Holds the most recent alert; showAlert closes it before it creates a new one.
     */
    public AlertDialog mAlertDialog;

    public SsoLoginHandler(Payment payment, Core core) {
        mPayment = payment;
        mCore = core;
    }

    /**
     * Entry point of the flow. It returns after it starts the config wait, and the result reaches
     * the listener later through reportError or the validation callback.
     */
    public final void startAutoLogin(
        final String deeplinkToken,
        final SsoLoginOptions options,
        final PaymentListener listener
    ) {
        // Null options at any level are replaced with default objects, so the code below never has
        // to null-check standardUi or errorUi.
        SsoLoginOptions resolved = options != null ? options : new SsoLoginOptions();
        final SsoLoginOptions.StandardUiOptions standardUi = resolved.standardUi != null
            ? resolved.standardUi
            : new SsoLoginOptions.StandardUiOptions();
        final SsoLoginOptions.ErrorUiOptions errorUi = standardUi.error != null
            ? standardUi.error
            : new SsoLoginOptions.ErrorUiOptions();
        // Alerts are used only when both flags are set. For example, standardUi.enabled true with
        // error.useStandardUi false still shows the progress dialog, but errors go straight to the
        // listener with no alert.
        final boolean useStandardUi = standardUi.enabled && errorUi.useStandardUi;
        final Map additionalPayload = resolved.additionalPayload;

        // A null or empty token fails at stage APP_ENTRY before any dialog is shown or any config
        // wait starts.
        if (TextUtils.isEmpty(deeplinkToken)) {
            reportError(useStandardUi, errorUi, "APP_DEEPLINK_TOKEN_MISSING", "APP_ENTRY", listener);
            return;
        }

        String progressMessage = null;
        if (standardUi.enabled) {
            progressMessage = standardUi.progressMessage;
            // When no progress text is supplied, the language decides it: a locale such as ja_JP
            // gives the Japanese text, and any other language gives "Logging in...". The config
            // wait that follows allows 60000 ms, which is 60 seconds.
            if (TextUtils.isEmpty(progressMessage)) {
                Locale defaultLocale = Locale.getDefault();
                boolean isJapanese = defaultLocale.getLanguage().equalsIgnoreCase("ja");
                progressMessage = isJapanese ? "ログイン中…" : "Logging in...";
            }
            showProgress(progressMessage);
        }

        // Wait for the client app config before validating the token.
        ClientAppConfigManager.getInstance().await(60000L, state -> validateWithConfig(
            useStandardUi,
            errorUi,
            listener,
            deeplinkToken,
            additionalPayload,
            state
        ));
    }

    /**
     * Runs as the await callback with the state it reports. The progress dialog from
     * startAutoLogin stays up until an error is reported here or the validation callback takes
     * over.
     */
    private void validateWithConfig(
        final boolean useStandardUi,
        final SsoLoginOptions.ErrorUiOptions errorUi,
        final PaymentListener listener,
        final String validateRedirectJwt,
        final Map additionalPayload,
        ClientAppConfigAwaitState state
    ) {
        // Any state other than LOADED ends the flow with APP_CLIENT_CONFIG_FETCH_FAIL at stage
        // APP_VALIDATE_REQUEST, so validation never starts without a loaded config.
        if (state != ClientAppConfigAwaitState.LOADED) {
            reportError(useStandardUi, errorUi, "APP_CLIENT_CONFIG_FETCH_FAIL", "APP_VALIDATE_REQUEST", listener);
            return;
        }

        // The callback carries this handler, the UI choice, the listener and the extra payload, so
        // that the validation outcome can be finished later. The adapter wraps it in the listener
        // type that Core expects.
        SsoValidateCallback callback = new SsoValidateCallback(this, useStandardUi, errorUi, listener, additionalPayload);
        mCore.validateSecurebridgeJwt(validateRedirectJwt, null, new SsoValidateListenerAdapter(callback));
    }

    public final void reportError(
        final boolean useStandardUi,
        final SsoLoginOptions.ErrorUiOptions errorUi,
        final String errorCode,
        final String errorStage,
        final PaymentListener listener
    ) {
        // The dismissal is queued first so that a progress dialog from startAutoLogin does not
        // stay on screen under the error alert.
        dismissProgress();

        final String returnUrlWithToken = null;

        // For a missing token the payload is
        // {"result":"NG","error_code":"APP_DEEPLINK_TOKEN_MISSING","error_stage":"APP_ENTRY"}. A
        // JSONException is ignored, so whatever was already put is still sent.
        final JSONObject ssoError = new JSONObject();
        try {
            ssoError.put("result", "NG");
            ssoError.put("error_code", errorCode);
            ssoError.put("error_stage", errorStage);
            if (!TextUtils.isEmpty(returnUrlWithToken)) {
                ssoError.put("return_url_with_token", returnUrlWithToken);
            }
        } catch (JSONException ignored) {
        }

        // Sends code 17220 with the JSON text. With a null listener the error is dropped, but the
        // alert still appears.
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(
                        17220,
                        ssoError.toString()
                    );
                }
            }
        };

        // Without the standard UI, the listener is called at once on the calling thread.
        if (!useStandardUi) {
            finish.run();
            return;
        }

        // The message is chosen in order: the caller's table, then the bundled table for the
        // language, then a fixed fallback. An empty string at any step counts as missing, so the
        // next step is tried.
        String message = null;
        // 1) Message table supplied by the caller.
        if (errorUi != null && errorUi.messageTable != null) {
            String v = errorUi.messageTable.get(errorCode);
            if (!TextUtils.isEmpty(v)) {
                message = v;
            }
        }
        // 2) Bundled message table for the current language.
        if (TextUtils.isEmpty(message)) {
            Locale defaultLocale = Locale.getDefault();
            boolean isJapanese = defaultLocale.getLanguage().equalsIgnoreCase("ja");
            HashMap<String, String> table = isJapanese ? JA_MESSAGE_BY_ERROR_CODE : EN_MESSAGE_BY_ERROR_CODE;
            String v = table.get(errorCode);
            if (!TextUtils.isEmpty(v)) {
                message = v;
            }
        }

        // 3) Generic fallback.
        if (TextUtils.isEmpty(message)) {
            Locale defaultLocale = Locale.getDefault();
            boolean isJapanese = defaultLocale.getLanguage().equalsIgnoreCase("ja");
            message = isJapanese ? "自動ログインに失敗しました。通常のログインをご利用ください。" : "Auto login failed. Please use the normal login.";
        }
        // Because the alert cannot be cancelled, the listener is called only after the user taps
        // OK, or at once if no usable activity exists.
        showAlert(message, finish);
    }

    /**
     * Does nothing without a live activity. If a progress dialog is already showing, only its text
     * changes, so repeated calls never stack dialogs.
     */
    public final void showProgress(final String message) {
        final Activity activity = mPayment.activity;
        if (activity == null || activity.isFinishing()) return;
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage(message);
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so only dismissProgress removes it while
                // validation is in progress.
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.show();
                mProgressDialog = dialog;
            }
        });
    }

    /**
     * Does nothing when no progress dialog is tracked. Clearing the field lets the next
     * showProgress build a fresh dialog.
     */
    public final void dismissProgress() {
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * When the activity is null or finishing, onDismiss runs at once on the calling thread, so
     * callers such as reportError still reach their listener.
     */
    public final void showAlert(final String message, final Runnable onDismiss) {
        final Activity activity = mPayment.activity;
        if (activity == null || activity.isFinishing()) {
            if (onDismiss != null) onDismiss.run();
            return;
        }
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                // The earlier alert is closed, so at most one tracked alert is visible at a time.
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                // The alert cannot be cancelled, so the back key cannot close it without running
                // onDismiss; the OK button is the only way to close it.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onDismiss != null) onDismiss.run();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

}
