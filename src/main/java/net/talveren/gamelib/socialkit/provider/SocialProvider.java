/*
 * Base for platform login providers. create maps a platform type to a concrete provider, and
 * subclasses implement login, logout and activity-result handling. A static key-value config is
 * shared by every provider. Config reads and writes synchronize on the class, so setConfig may run
 * from any thread.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

/**
 * A social login platform. The config set here is shared by all providers.
 */
public abstract class SocialProvider {
    /**
     * Static, so a value set once is seen by every provider; setting a key again overwrites the
     * earlier value.
     */
    private static final Map<String, String> sConfig = new HashMap<String, String>();
    private final String mName;

    protected SocialProvider(String name) {
        mName = name;
    }

    public static synchronized void setConfig(String key, String value) {
        sConfig.put(key, value);
    }

    public static synchronized Map<String, String> getReadonlyConfig() {
        // Returns a snapshot copy, so later setConfig calls do not show up in a map already
        // returned.
        return Collections.unmodifiableMap(new HashMap<String, String>(sConfig));
    }

    /**
     * The provider of a platform type (3 = Google), or null where the type has none.
     */
    public static SocialProvider create(Context context, int type) {
        switch (type) {
            case 3:
                return new GoogleProvider(context);
            // Any other type yields null, so callers must check before calling login.
            default:
                return null;
        }
    }

    protected static synchronized String getConfig(Context context, String key) {
        return sConfig.get(key);
    }

    public String getName() {
        return mName;
    }

    public abstract void login(Activity activity, SocialListener<SocialUserAccount> listener);

    public abstract void logout();

    public abstract void onActivityResult(int requestType, int resultCode, Intent data);
}
