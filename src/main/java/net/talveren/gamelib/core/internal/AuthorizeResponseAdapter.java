/*
 * Adapts the authorize endpoint's JSON reply for an AuthorizeCallback under the tag
 * "AuthorizeResponseAdapter". Its JSON conversion returns null for any body, so no payload is
 * taken from the reply.
 */
package net.talveren.gamelib.core.internal;

import net.talveren.gamelib.core.AuthorizeCallback;
import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizeResponseAdapter extends ResponseAdapter {

	public AuthorizeResponseAdapter(AuthorizeCallback callback) {
		super("AuthorizeResponseAdapter", callback);
	}

	@Override
	public Object jsonObjectToResponseData(JSONObject json)
			throws JSONException {
		return null;
	}

}
