/*
 * Turns a JSON reply into its "cleared_uuid" string for the wrapped CallbackListener. getString
 * throws JSONException when that key is missing, so the adapter gives no value in that case.
 */
package net.talveren.gamelib.core.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClearedUuidResponseAdapter extends ResponseAdapter {

	public ClearedUuidResponseAdapter(CallbackListener callback) {
		super("ClearedUuidResponseAdapter", callback);
	}
	
	@Override
	public Object jsonObjectToResponseData(JSONObject json)
			throws JSONException {
		return json.getString("cleared_uuid");
	}

}
