/*
 * Joins by plain concatenation and adds or removes no slash: "h/" + "/p" gives "h//p".
 */
package net.talveren.gamelib.core.internal;

public final class UrlJoiner {

	public static String join(String host, String path) {
		return host + path;
	}

}
