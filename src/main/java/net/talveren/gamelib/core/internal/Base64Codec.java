/*
 * Wraps android.util.Base64: encoding with NO_WRAP gives single-line text with no line breaks,
 * while decoding accepts wrapped text.
 */
package net.talveren.gamelib.core.internal;

import android.util.Base64;

/**
 * Base64 for the signers: encoding gives one line ("" for null, which a signer hands in when its key fails); decoding also takes wrapped text.
 */
public final class Base64Codec {

	public static String encode(byte[] data) {
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		// With DEFAULT flags, malformed input throws IllegalArgumentException.
		return Base64.decode(text, Base64.DEFAULT);
	}
}
