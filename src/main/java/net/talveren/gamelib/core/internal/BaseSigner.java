/*
 * Abstract base for request signers. A subclass either writes an authorization header into an
 * HttpRequest or signs a bare string, using the shared secret held here.
 */
package net.talveren.gamelib.core.internal;

import java.util.regex.Pattern;

import net.talveren.gamelib.core.http.HttpRequest;

public abstract class BaseSigner {
	public String secret = null;
	public Pattern pattern = null;
	
	public abstract void signRequest(HttpRequest request);
	public abstract String signString(String body);
}
