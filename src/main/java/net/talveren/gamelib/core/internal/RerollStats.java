/*
 * Keeps reroll timing values in PrefStore and reports them with requests. appendRerollInfo puts
 * each stored time above zero, the uuid and session id when non-empty, and a cloud flag into a
 * p_reroll object on the request. isCleared checks the five times and the uuid, and
 * clearStoredTimes resets them. newSessionId stores a fresh random UUID. The enabled flag gates
 * appendRerollInfo and newSessionId, but not isCleared or clearStoredTimes.
 */
package net.talveren.gamelib.core.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class RerollStats {
	public Context context = null;
	public boolean enabled = false;
	public boolean cloudEnabled = false;

	public RerollStats(Context context, boolean enabled, boolean cloudEnabled) {
		this.context = context;
		this.enabled = enabled;
		this.cloudEnabled = cloudEnabled;
	}

	public void appendRerollInfo(JSONObject request) {
		if (!this.enabled) return;
		
		try {
			JSONObject reroll = new JSONObject();
			long startTime = PrefStore.getLong(this.context, "p_start_time");
			if (startTime > 0L) {
				reroll.put("p_start_time", startTime);
			}
			long endTime = PrefStore.getLong(this.context, "p_end_time");
			if (endTime > 0L) {
				reroll.put("p_end_time", endTime);
			}
			long sStartTime = PrefStore.getLong(this.context, "p_s_start_time");
			if (sStartTime > 0L) {
				reroll.put("p_s_start_time", sStartTime);
			}
			long sEndTime = PrefStore.getLong(this.context, "p_s_end_time");
			if (sEndTime > 0L) {
				reroll.put("p_s_end_time", sEndTime);
			}
			long snsEndTime = PrefStore.getLong(this.context, "p_sns_end_time");
			if (snsEndTime > 0L) {
				reroll.put("p_sns_end_time", snsEndTime);
			}
			String uuid = PrefStore.getString(this.context, "p_uuid");
			if (!TextUtils.isEmpty(uuid)) {
				reroll.put("p_uuid", uuid);
			}
			String sessionId = PrefStore.getString(this.context, "p_session_id");
			if (!TextUtils.isEmpty(sessionId)) {
				reroll.put("p_session_id", sessionId);
			}
			if (this.cloudEnabled) {
				reroll.put("cloud", 1);
			}
			// p_reroll is always attached once enabled, even as an empty object or one holding
			// only cloud:1.
			request.put("p_reroll", reroll);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isCleared() {
		// p_session_id is not checked, so a stored session id does not stop this from returning
		// true.
		return (PrefStore.getLong(this.context, "p_start_time") == 0) &&
				(PrefStore.getLong(this.context, "p_end_time") == 0) &&
				(PrefStore.getLong(this.context, "p_s_start_time") == 0) &&
				(PrefStore.getLong(this.context, "p_s_end_time") == 0) &&
				(PrefStore.getLong(this.context, "p_sns_end_time") == 0) &&
				(TextUtils.isEmpty(PrefStore.getString(this.context, "p_uuid")));
	}
	
	public void newSessionId() {
		if (this.enabled) {
			String sessionId = UUID.randomUUID().toString();
			PrefStore.putString(this.context, "p_session_id", sessionId);
		}
	}
	
	public void clearStoredTimes() {
		// Zero and the empty string are the values that appendRerollInfo skips and isCleared
		// treats as unset. After this call only the session id and the cloud flag can still be
		// sent.
		PrefStore.putLong(this.context, "p_start_time", 0L);
		PrefStore.putLong(this.context, "p_end_time", 0L);
		PrefStore.putLong(this.context, "p_s_start_time", 0L);
		PrefStore.putLong(this.context, "p_s_end_time", 0L);
		PrefStore.putLong(this.context, "p_sns_end_time", 0L);
		PrefStore.putString(this.context, "p_uuid", "");
	}

	public static long currentTimeSeconds() {
		// Integer division truncates, so 1,699,999 ms gives 1699 seconds.
		return System.currentTimeMillis() / 1000L;
	}
}
