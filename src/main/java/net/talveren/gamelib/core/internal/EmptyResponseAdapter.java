/*
 * Response adapter for replies whose body carries nothing needed: jsonObjectToResponseData returns
 * null for any JSON, under the tag "EmptyResponseAdapter".
 */
package net.talveren.gamelib.core.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmptyResponseAdapter extends ResponseAdapter {

	public EmptyResponseAdapter(CallbackListener callback) {
		super("EmptyResponseAdapter", callback);
	}

	@Override
	public Object jsonObjectToResponseData(JSONObject json)
			throws JSONException {
		return null;
	}

}
