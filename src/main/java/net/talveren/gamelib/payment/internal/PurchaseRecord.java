/*
 * Holds one purchase read from a JSON object, filled by optString, optLong and optInt. A key
 * holding JSON null gives the text "null" for the string fields. Only developerPayload can change
 * after construction. Records with purchaseState 2 are skipped by the restore loop without a
 * commit.
 */
package net.talveren.gamelib.payment.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Missing keys become "" or 0 instead of throwing.
 */
public final class PurchaseRecord {
    public final String orderId;
    public final String productId;
    public final long purchaseTime;
    public final int purchaseState;
    public String developerPayload;
    public final String signature;
    public final String receipt;
    public final String purchaseToken;
    public final String originalJson;
    public final String obfuscatedAccountId;

    public PurchaseRecord(JSONObject json) throws JSONException {
        orderId = json.optString("orderId");
        productId = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        signature = json.optString("signature");
        obfuscatedAccountId = json.optString("obfuscatedAccountId");
        purchaseToken = json.optString("purchaseToken");
        receipt = json.optString("receipt");
        originalJson = json.optString("originalJson");
    }
}
