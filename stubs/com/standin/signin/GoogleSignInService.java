/*
 * Answers credential requests from the account most recently passed to signIn: onGetCredential
 * reads it once, answers the first Google ID option with a token built by idToken and sets the app
 * signed-in flag, which signIn and onClearCredential reset. Every result or error goes through the
 * given executor, and the cancellation signal is never read.
 */
package com.standin.signin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the device's Google sign-in service (Google Play services' Credential Manager
 * provider). androidx.credentials loads it by class name like a device's provider: from the
 * meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" of a service in the app's package info,
 * used where the framework credential service is absent. The account is the one signed in with
 * signIn. A Google ID option is answered with a GoogleIdTokenCredential whose ID token is a JWT
 * (HS256 under a stand-in key) carrying the option's server client id (aud), the account (sub) and
 * the option's nonce; with no account signed in the request fails with NoCredentialException.
 * Clearing the credential state ends the app's sign-in.
 */
public class GoogleSignInService implements CredentialProvider {
    private static final byte[] KEY = "sign-in stand-in key".getBytes(StandardCharsets.UTF_8);
    private static volatile String sAccountId;
    private static volatile boolean sSignedInToApp;

    public GoogleSignInService(Context context) {
    }

    /** Signs an account in on the device; null signs it out. */
    public static void signIn(String accountId) {
        sAccountId = accountId;
        sSignedInToApp = false;
    }

    /** Whether the app was handed a credential since the last clear of its credential state. */
    public static boolean isSignedInToApp() {
        return sSignedInToApp;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String accountId = sAccountId;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (accountId != null && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                GetGoogleIdOption googleOption = GetGoogleIdOption.createFrom(option.getRequestData());
                final GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(accountId)
                        .setIdToken(idToken(googleOption.getServerClientId(), accountId, googleOption.getNonce()))
                        .build();
                sSignedInToApp = true;
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, final CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        sSignedInToApp = false;
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(String audience, String subject, String nonce) {
        try {
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", audience).put("sub", subject).put("nonce", nonce);
            // Real Google ID tokens are RS256-signed with Google's published keys and carry exp
            // and iat claims; this one is HS256 with a fixed key and has neither, so verifiers
            // using Google's certificates reject it.
            String signed = part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + part(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return signed + "." + part(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
