/*
 * Signs in with Google through the Android Credential Manager. login creates a random nonce, puts
 * its SHA-256 hex into the request, and on a response handleSignIn checks the credential type,
 * parses the Google ID token credential, and has verifyIdToken compare the token's nonce claim
 * with the hash of the stored nonce before reporting a SocialUserAccount. Every result path
 * reports through mLoginListener, and both it and mNonce are replaced by each login call, so a
 * later login takes over those fields from an earlier one still pending. Failures use code 1100
 * and messages starting with "Login Failed:".
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

import org.json.JSONObject;

public class GoogleProvider extends SocialProvider {
    private static final String TAG = "GoogleProvider";
    private static final String CLIENT_ID_KEY = "google_client_id";
    /** Runs the Credential Manager callbacks of every login and logout, off the main thread. */
    private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();
    private SocialListener<SocialUserAccount> mLoginListener = null;

    private CredentialManager mCredentialManager;
    /**
     * Raw nonce of the most recent login; the request carries only its hash, and verifyIdToken
     * hashes it again to compare.
     */
    String mNonce;
    String mServerClientId;

    public GoogleProvider(Context context) {
        super("google");

        mCredentialManager = CredentialManager.create(context);
        // The server client id is read once here, so the google_client_id config must be set
        // before this provider is created.
        mServerClientId = getConfig(context, CLIENT_ID_KEY);
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> listener) {
        mLoginListener = listener;

        mNonce = UUID.randomUUID().toString();
        // Filtering off offers every Google account on the device, not only ones that already
        // authorized the app, and auto-select off means the user always picks the account.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(mServerClientId)
                .setAutoSelectEnabled(false)
                .setNonce(hashedNonce(mNonce))
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // Callbacks run on one shared single-thread executor, not the main thread, so listeners run
        // off the UI thread.
        mCredentialManager.getCredentialAsync(activity, request, null, CALLBACK_EXECUTOR, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                handleSignIn(getCredentialResponse);
            }

            @Override
            public void onError(GetCredentialException e) {
                // Credential Manager errors are reported with code 1100 and the exception's
                // message appended.
                mLoginListener.onError(1100, "Login Failed:" + e.getMessage());
            }
        });
    }

    /**
     * Returns the SHA-256 of the nonce's bytes in the platform default charset as lowercase hex,
     * two digits per byte, so 64 characters; a byte of -1 formats as "ff" and 10 as "0a".
     */
    private String hashedNonce(String nonce) {
        String result = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(nonce.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte hashByte : hash) {
                hexString.append(String.format("%02x", hashByte));
            }

            result = hexString.toString();
        } catch (Exception e) {
        }

        return result;
    }

    public void handleSignIn(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        // Only a CustomCredential of the Google ID token type is accepted; any other credential
        // ends in the unexpected-type error.
        if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                // The nonce is checked before any account fields are read, so a token that fails
                // it never reaches onSuccess.
                if (!verifyIdToken(googleIdTokenCredential.getIdToken())) {
                    mLoginListener.onError(1100, "Login Failed:Failed to verify idToken");
                    return;
                }

                String id = googleIdTokenCredential.getId();
                String token = googleIdTokenCredential.getIdToken();
                // Passes the Google account id and the raw ID token on, with the fixed type value
                // 3.
                SocialUserAccount acc = new SocialUserAccount(3, id, token);
                if (mLoginListener != null) mLoginListener.onSuccess(acc);
            } catch (Exception e) {
                mLoginListener.onError(1100, "Login Failed:Failed to parse an GoogleIdTokenCredential");
            }
        } else {
            mLoginListener.onError(1100, "Login Failed:Unexpected type of credential");
        }
    }

    private boolean verifyIdToken(String idToken) {
        boolean result = false;

        try {
            // An ID token is a JWT of three dot-separated segments (header, payload, signature);
            // only the middle payload segment is decoded here.
            String[] split = idToken.split("\\.");
            if (split.length != 3) {
                // invalid id token
                return false;
            }

            // JWT segments use the URL-safe Base64 alphabet, hence URL_SAFE.
            String payloadString = new String(Base64.decode(split[1], Base64.URL_SAFE));

            JSONObject jsonObject = new JSONObject(payloadString);
            String nonce = jsonObject.optString("nonce");
            // The token carries the nonce it was issued with, which is the hash sent by login, so
            // a token from a login with a different nonce fails this check.
            if (nonce.equals(hashedNonce(mNonce))) {
                // verified nonce for replay protection
                result = true;
            }
        } catch (Exception e) {
            return false;
        }

        return result;
    }

    @Override
    public void logout() {
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        // Both callbacks are empty, so the outcome of clearing is never reported; SocialKit.logout
        // logs success before this completes.
        mCredentialManager.clearCredentialStateAsync(clearRequest, null, CALLBACK_EXECUTOR, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void unused) {
            }

            @Override
            public void onError(ClearCredentialException e) {
            }
        });
    }

    /**
     * @hide
     */
    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data) {
    }
}
