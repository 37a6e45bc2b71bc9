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

	/**
	 * Adds "p_reroll" only when enabled. Zero times and empty strings are left out, so the object
	 * may be empty.
	 */
	public void appendRerollInfo(JSONObject request) {
		if (!this.enabled) return;
		
		try {
			JSONObject reroll = new JSONObject();
			RerollStats.currentTimeSeconds();
			long stime = PrefStore.getLong(this.context, "p_start_time");
			if (stime > 0L) {
				reroll.put("p_start_time", stime);
			}
			long etime = PrefStore.getLong(this.context, "p_end_time");
			if (etime > 0L) {
				reroll.put("p_end_time", etime);
			}
			long ssetime = PrefStore.getLong(this.context, "p_s_start_time");
			if (ssetime > 0L) {
				reroll.put("p_s_start_time", ssetime);
			}
			long setime = PrefStore.getLong(this.context, "p_s_end_time");
			if (setime > 0L) {
				reroll.put("p_s_end_time", setime);
			}
			long snsetime = PrefStore.getLong(this.context, "p_sns_end_time");
			if (snsetime > 0L) {
				reroll.put("p_sns_end_time", snsetime);
			}
			String uuid = PrefStore.getString(this.context, "p_uuid");
			if (!TextUtils.isEmpty(uuid)) {
				reroll.put("p_uuid", uuid);
			}
			String sessionID = PrefStore.getString(this.context, "p_session_id");
			if (!TextUtils.isEmpty(sessionID)) {
				reroll.put("p_session_id", sessionID);
			}
			if (this.cloudEnabled) {
				// Sent as the number 1 and left out when cloud is off.
				reroll.put("cloud", 1);
			}
			request.put("p_reroll", reroll);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when all five times read 0 and p_uuid is empty. p_session_id is not checked.
	 */
	public boolean isCleared() {
		return (PrefStore.getLong(this.context, "p_start_time") == 0) &&
				(PrefStore.getLong(this.context, "p_end_time") == 0) &&
				(PrefStore.getLong(this.context, "p_s_start_time") == 0) &&
				(PrefStore.getLong(this.context, "p_s_end_time") == 0) &&
				(PrefStore.getLong(this.context, "p_sns_end_time") == 0) &&
				(TextUtils.isEmpty(PrefStore.getString(this.context, "p_uuid")) == true);
	}
	
	/**
	 * Replaces any stored session id, and does nothing when disabled.
	 */
	public void newSessionId() {
		if (this.enabled) {
			String sessionId = UUID.randomUUID().toString();
			PrefStore.putString(this.context, "p_session_id", sessionId);
		}
	}
	
	/**
	 * Resets exactly the keys isCleared reads, whether or not enabled is set. The session id is
	 * kept.
	 */
	public void clearStoredTimes() {
		PrefStore.putLong(this.context, "p_start_time", 0L);
		PrefStore.putLong(this.context, "p_end_time", 0L);
		PrefStore.putLong(this.context, "p_s_start_time", 0L);
		PrefStore.putLong(this.context, "p_s_end_time", 0L);
		PrefStore.putLong(this.context, "p_sns_end_time", 0L);
		PrefStore.putString(this.context, "p_uuid", "");
	}

	/**
	 * Whole seconds, truncated: 1500 ms gives 1.
	 */
	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}
}
