/*
 * Reads and writes longs and strings in one private SharedPreferences file; every call looks the
 * file up again through the context it is given.
 */
package net.talveren.gamelib.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's key-value store in SharedPreferences; a missing key reads 0 or null.
 */
public final class PrefStore {
	private static final String PREFS_NAME = "net.talveren.gamelib.prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0L);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void putLong(Context context, String key, long value) {
		// apply updates memory at once and writes to disk later, so a read right after sees the
		// new value.
		prefs(context).edit().putLong(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}
}
