/*
 * Runs an action that may throw JSONException. Any such exception has its stack trace printed and
 * is not rethrown; other exceptions still propagate.
 */
package net.talveren.gamelib.core.internal;

import org.json.JSONException;

public final class JsonRunner {
	public interface JsonAction {
		void run() throws JSONException;
	}
	
	public static void runSafely(JsonAction action) {
		try {
			action.run();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
