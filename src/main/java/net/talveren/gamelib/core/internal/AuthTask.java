/*
 * Each subclass builds its own request through createRequest and reports the outcome of authorize
 * through the callback, with no data on success.
 */
package net.talveren.gamelib.core.internal;

import net.talveren.gamelib.core.AuthorizeCallback;
import net.talveren.gamelib.core.http.GeneralRequest;

/**
 * A call to the auth server: builds its request and sends it.
 */
public abstract class AuthTask {

	public abstract void authorize(AuthorizeCallback callback);

	public abstract GeneralRequest createRequest();
}
