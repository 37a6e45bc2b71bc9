/*
 * Chooses the signing secret once, at construction; TextUtils.isEmpty treats a null scramble and
 * an empty one alike, so either keeps the given secret.
 */
package net.talveren.gamelib.core.internal;

import android.content.Context;
import android.text.TextUtils;

/**
 * The client secret used for signing. A scrambled secret is not decoded: without a scramble value
 * the given secret is used as it is; with one, secret stays null.
 */
public final class SecretDescrambler {
	public final String secret;

	public SecretDescrambler(Context context, String id, String secret, String scramble) {
		this.secret = TextUtils.isEmpty(scramble) ? secret : null;
	}
}
