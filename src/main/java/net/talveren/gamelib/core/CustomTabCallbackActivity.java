/*
 * Keeps a process-wide static list of completion listeners and delivers a Uri to them through a
 * short-lived activity. The browser or CustomTabActivity starts this activity, which passes its
 * intent data to every registered listener once. If none are registered, it relaunches the app's
 * launcher activity. It finishes itself in both cases.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import net.talveren.gamelib.core.internal.CustomTabCompleteListener;

public class CustomTabCallbackActivity extends Activity {
    public static final ArrayList<CustomTabCompleteListener> listeners = new ArrayList<>();

    public static void addListener(CustomTabCompleteListener listener) {
        listeners.add(listener);
    }

    public static void fireEvent(Uri uri) {
        // Iterating over a copy and clearing first fires each registration at most once. Listeners
        // that call removeListener or addListener during onComplete then cannot disturb the loop.
        ArrayList<CustomTabCompleteListener> list = new ArrayList<>(listeners);
        listeners.clear();
        for (CustomTabCompleteListener listener : list) {
            try {
                listener.onComplete(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void removeListener(CustomTabCompleteListener listener) {
        listeners.remove(listener);
    }

    public static void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GLog.i("CustomTabCallbackActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // An empty list means no activity is waiting, so the app's launcher activity is started
        // instead.
        if (listeners.size() == 0) {
            GLog.i("CustomTabCallbackActivity", "listeners size is 0");

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            } else {
                GLog.e("CustomTabCallbackActivity", "Launch intent not found for package: " + getPackageName());
            }
        } else {
            GLog.i("CustomTabCallbackActivity", "listeners size is " + listeners.size());
            fireEvent(getIntent().getData());
        }
        finish();
    }
}
