/*
 * Holds the latest client app config JSON, its platform and the load state, all guarded by one
 * lock. update replaces the config and platform together. The readers return copies made by
 * reparsing the JSON text, so callers can change what they receive without touching the stored
 * object. isReady turns true once the state leaves LOADING, whatever the outcome.
 */
package net.talveren.gamelib.core.clientappconfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAppConfigStore {

    public final Object stateLock = new Object();

    public JSONObject rawConfig = new JSONObject();
    public String latestPlatform = "";
    /**
     * Starts as LOADING, so isReady is false until some caller sets another state.
     */
    public ClientAppConfigLoadState loadState = ClientAppConfigLoadState.LOADING;

    public void setLoadState(ClientAppConfigLoadState nextState) {
        synchronized (stateLock) {
            loadState = nextState;
        }
    }

    public String getLatestPlatform() {
        synchronized (stateLock) {
            return latestPlatform;
        }
    }

    public ClientAppConfigLoadState getLoadState() {
        synchronized (stateLock) {
            return loadState;
        }
    }

    public boolean isReady() {
        synchronized (stateLock) {
            return loadState != ClientAppConfigLoadState.LOADING;
        }
    }

    /**
     * Returns a deep copy through a toString round trip; if reparsing fails, the caller gets an
     * empty object instead of an exception.
     */
    public JSONObject rawConfigSnapshot() {
        synchronized (stateLock) {
            if (rawConfig == null) {
                return new JSONObject();
            }
            try {
                return new JSONObject(rawConfig.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /**
     * A null key returns null, but a key that is missing or does not hold an object returns an
     * empty object, so callers can tell the two cases apart.
     */
    public JSONObject rawEntry(String key) {
        synchronized (stateLock) {
            if (key == null) {
                return null;
            }
            JSONObject value = rawConfig.optJSONObject(key);
            if (value == null) {
                return new JSONObject();
            }
            try {
                return new JSONObject(value.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    public void update(JSONObject rawConfigUpdate, String normalizedPlatform) {
        synchronized (stateLock) {
            if (rawConfigUpdate == null) {
                rawConfig = new JSONObject();
            } else {
                try {
                    rawConfig = new JSONObject(rawConfigUpdate.toString());
                } catch (JSONException e) {
                    rawConfig = new JSONObject();
                }
            }
            // A null platform is stored as "", so getLatestPlatform never returns null through
            // this path.
            latestPlatform = normalizedPlatform == null ? "" : normalizedPlatform;
        }
    }
}
