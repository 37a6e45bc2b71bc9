/*
 * Immutable account record whose only behavior is serializing itself to JSON for the game.
 */
package net.talveren.gamelib.socialkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in account: the platform type, the account's id on that platform and its token.
 */
public class SocialUserAccount {
    private final int mType;
    private final String mId;
    private final String mToken;

    public SocialUserAccount(int type, String id, String token) {
        mType = type;
        mId = id;
        mToken = token;
    }

    /**
     * The account as JSON ({"type", "id", "token"}): the form the game receives.
     */
    @Override
    public String toString() {
        try {
            // For type 3, id "a1" and token "t" this gives an object with type 3, id "a1" and
            // token "t"; a null id or token leaves that key out.
            return new JSONObject().put("type", mType).put("id", mId).put("token", mToken).toString();
        } catch (JSONException e) {
            // A serialization failure yields an empty string rather than throwing to the caller.
            return "";
        }
    }
}
