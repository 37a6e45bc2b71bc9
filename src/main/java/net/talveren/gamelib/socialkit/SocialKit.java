/*
 * Keeps a static registry that maps integer platform types to SocialProvider instances and routes
 * login, logout and activity results to them, recording each call as a GLDev transaction when
 * GLDev is enabled. Setup runs in order: initialize stores the application context, setConfig
 * feeds the shared provider config, addPlatform creates providers with that context, and
 * postInitialize closes the initialize transaction with the registered platform names and config.
 * All state is static, so every caller in the process shares one set of providers.
 */
package net.talveren.gamelib.socialkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.socialkit.provider.SocialProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialKit {
    private static final String TAG = "SocialKit";
    private static final String VERSION = "2.7.3-f1";
    private static final boolean DEBUG = false;

    /**
     * Keyed by platform type; holds at most one provider per type because addPlatform skips keys
     * already present.
     */
    private static SparseArray<SocialProvider> mProviders = new SparseArray<SocialProvider>();
    private static Context mContext;

    public static void initialize(Context context) {
        if(GLDev.isEnabled()) {
            GLDev.startTransaction("Socialkit.initialize","", false);
        }
        // Only the application context is kept in the static field; until this runs, addPlatform
        // passes a null mContext to SocialProvider.create.
        mContext = context.getApplicationContext();
    }

    public static void setConfig(String key, String value) {
        SocialProvider.setConfig(key, value);
    }

    public static void addPlatform(int platformType) {
        // A repeated type keeps the first provider and creates nothing new.
        if (mProviders.get(platformType) != null) {
            return;
        }

        SocialProvider provider = SocialProvider.create(mContext, platformType);
        // When create returns null the type stays unregistered, so isSupported reports false and
        // login and logout do nothing for it.
        if (provider != null) {
            mProviders.put(platformType, provider);
        }
    }

    public static void postInitialize() {
        // Completes the transaction that initialize started, so it needs initialize to have run
        // with GLDev enabled; the logged JSON looks like {"platforms":["google"],"config":{...}}.
        // A JSONException leaves that transaction without a success entry.
        if(GLDev.isEnabled()) {
            try {
                JSONObject appInfo = new JSONObject();
                JSONArray platforms = new JSONArray();
                int count = mProviders.size();
                for(int i=0; i < count; i++) {
                    platforms.put(mProviders.valueAt(i).getName());
                }
                appInfo.put("platforms", platforms);
                appInfo.put("config", new JSONObject(SocialProvider.getReadonlyConfig()));
                GLDev.findTransactionLog("Socialkit.initialize").success(appInfo.toString());
            }catch (JSONException e){}
        }
    }

    public static void login(Activity activity, int type, final SocialListener<SocialUserAccount> listener) {
        if(GLDev.isEnabled()) {
            GLDev.startTransaction("Socialkit.login", "" + type);
        }
        // With no provider for this type the method returns without calling the listener, and no
        // success or failure is logged for the login transaction.
        SocialProvider provider = mProviders.get(type);
        if (provider != null) {
            // Wraps the caller's listener so the outcome is logged before being forwarded; the
            // caller's listener may be null.
            provider.login(activity, new SocialListener<SocialUserAccount>() {
                @Override
                public void onSuccess(SocialUserAccount acc) {
                    if(GLDev.isEnabled()) {
                        GLDev.findTransactionLog("Socialkit.login").success(acc.toString());
                    }
                    if (listener != null) listener.onSuccess(acc);
                }

                @Override
                public void onError(int code, String msg) {
                    if(GLDev.isEnabled()) {
                        GLDev.findTransactionLog("Socialkit.login").failure(code, msg);
                    }
                    if (listener != null) listener.onError(code, msg);
                }
            });
        }
    }

    public static void logout(int type) {
        if(GLDev.isEnabled()) {
            GLDev.startTransaction("Socialkit.logout", "" + type,false);
        }

        // Success is logged right after the call returns, whether or not a provider exists,
        // without waiting for any asynchronous work the provider starts.
        SocialProvider provider = mProviders.get(type);
        if (provider != null)
            provider.logout();

        if(GLDev.isEnabled()) {
            GLDev.findTransactionLog("Socialkit.logout").success();
        }
    }

    public static void onActivityResult(int requestType, int resultCode, Intent data) {
        if(GLDev.isEnabled()) {
            GLDev.startTransaction("Socialkit.activeResult", requestType + "," + resultCode, false);
        }

        // Every registered provider receives every result, so each must ignore request codes that
        // are not its own; an exception from one is printed and the loop goes on to the rest.
        for (int i = 0; i < mProviders.size(); ++i) {
            SocialProvider provider = mProviders.valueAt(i);
            try {
                provider.onActivityResult(requestType, resultCode, data);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        if(GLDev.isEnabled()) {
            GLDev.findTransactionLog("Socialkit.activeResult").success();
        }
    }

    public static boolean isSupported(int type) {
        return mProviders.get(type) != null;
    }

    /**
     * Drops the providers without calling logout on them; addPlatform can then create fresh ones.
     */
    public static void clear() {
        mProviders.clear();
    }

    public static String getVersion() {
        return VERSION;
    }
}
