package net.talveren.gamelib.core.internal;

import android.util.Base64;

/**
 * Base64 for the signers: encoding gives one line ("" for null, which a signer hands in when its key fails); decoding also takes wrapped text,
 * and gives no bytes for null or text that is not Base64, so that such a key fails to parse like any other bad key.
 */
public final class Base64Codec {

	public static String encode(byte[] data) {
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		try {
			return text == null ? new byte[0] : Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
