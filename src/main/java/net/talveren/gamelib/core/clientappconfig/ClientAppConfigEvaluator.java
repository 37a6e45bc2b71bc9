package net.talveren.gamelib.core.clientappconfig;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 段階展開ロジックと CAC レスポンスの評価を担当する。
 *
 * <p>{@code rate_bps} とデバイス ID を使って決定的な展開判定を行い、
 * JSON ルールから各種設定値を取得する。
 */
public final class ClientAppConfigEvaluator {

  // =====================================================
  // 定数
  // =====================================================

  private static final int ROLLOUT_BPS_BASE = 10000;

  // =====================================================
  // パブリック静的メソッド
  // =====================================================

  /**
   * CAC レスポンス JSON から body 部分のみを取り出す。
   *
   * <p>実運用のレスポンスは {@code {"result":"OK","config":{...}}} 形式。
   * このメソッドはそこから {@code config} 内の各フィールドだけを取り出した
   * {@link JSONObject} を返す。
   *
   * <p>未保存・空文字列・不正 JSON の場合は {@code null} を返す。
   *
   * @param payload CAC レスポンスの JSON 文字列
   * @return body 部分の {@link JSONObject}、または parse 失敗時は {@code null}
   */
  public static JSONObject parseCachedConfig(String payload) {
    if (TextUtils.isEmpty(payload)) {
      return null;
    }
    // CAC レスポンスの result フィルタを経由（success+config のみ有効）
    JSONObject parsed = parseValidatedRawConfig(payload);
    if (parsed != null) {
      return parsed;
    }
    try {
      JSONObject json = new JSONObject(payload);
      // result/config/platform のいずれかを含むレスポンス形式なら config 部分のみを返し、
      // 含まなければ全体を config として扱う。result を含むものは上の検証で不合格なので null。
      final boolean containsParameter = json.has("result") || json.has("config") || json.has("platform");
      if (containsParameter) {
        JSONObject cacConfig = json.optJSONObject("config");
        // Rebuilt from its string form, so the returned object shares no state with json.
        return (cacConfig != null && !json.has("result")) ? new JSONObject(cacConfig.toString()) : null;
      }

      // A bare object without those keys is itself treated as the config, e.g.
      // {"flag":{"value":true}}.
      return new JSONObject(json.toString());
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * JSON 文字列から {@link JSONObject} に変換する。null/無効 JSON は空オブジェクトを返す。
   *
   * @param payload CAC JSON 文字列
   * @return パース済み {@link JSONObject}（失敗時は空 {@link JSONObject}）
   */
  public static JSONObject parseRawConfig(String payload) {
    JSONObject parsed = parseValidatedRawConfig(payload);
    return (parsed == null) ? new JSONObject() : parsed;
  }

  /**
   * CAC の body から {@code config} を取り出し、{@code result} が成功の場合のみ返す。
   *
   * <p>{@code result != "OK"} または {@code config} 欠損の場合は {@code null} を返す。
   * 実運用の成功レスポンスは {@code {"result":"OK","config":{...}}} 形式を前提とする。
   *
   * @param payload CAC JSON 文字列（{@code {"result":"OK","config":{...}}} 形式）
   * @return {@code config} の {@link JSONObject}、または取得失敗時は {@code null}
   */
  public static JSONObject parseValidatedRawConfig(String payload) {
    if (TextUtils.isEmpty(payload)) {
      return null;
    }
    // パース処理
    try {
      JSONObject json = new JSONObject(payload);
      // The comparison ignores case, so "ok" also passes; a missing result reads as "" and fails.
      if (!"OK".equalsIgnoreCase(json.optString("result", ""))) {
        return null;
      }
      JSONObject config = json.optJSONObject("config");
      // config must be a JSON object; a string or array in that field yields null.
      return (config != null) ? new JSONObject(config.toString()) : null;
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * キー文字列が段階展開の対象かどうかをバケット番号で判定する。
   *
   * @param rateBps  段階展開率（bps: 0〜{@value #ROLLOUT_BPS_BASE}）
   * @param key      対象キー（空の場合は不適合）
   * @param salt     ハッシュソルト（null 可）
   * @return 対象の場合は {@code true}
   */
  public static boolean isInRollout(int rateBps, String key, String salt) {
    // 0%/100% は即判定
    if (rateBps <= 0) {
      return false;
    }
    if (rateBps >= ROLLOUT_BPS_BASE) {
      return true;
    }
    // バケット値の算出
    if (TextUtils.isEmpty(key)) {
      // An empty key has no stable bucket, so partial rollouts exclude it; 0 and 10000 or more are
      // decided above without a key.
      return false;
    }

    // Key "abc" with salt "s1" hashes "abc:s1", and a null salt gives "abc:". Changing the
    // separator or the order reassigns every key's bucket.
    String seed = key + ":" + ((salt == null) ? "" : salt);
    byte[] digest = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      digest = messageDigest.digest(seed.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException ignored) {
    }

    // The value stays -1 only if SHA-256 is unavailable, and then the check returns false.
    long bucket = -1L;
    if ((digest != null) && (digest.length >= 4)) {
      byte[] head = new byte[] { digest[0], digest[1], digest[2], digest[3] };
      int value = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN).getInt();
      // Masking to unsigned 32 bits before the modulo keeps the bucket in 0..9999: int -1 becomes
      // 4294967295, and 4294967295 % 10000 = 7295. With rateBps 2500, buckets 0..2499 pass, about
      // 25% of keys.
      bucket = ((long) value) & 0xffffffffL;
      bucket = bucket % ROLLOUT_BPS_BASE;
    }

    // 判定結果の返却
    return (bucket >= 0) && (bucket < rateBps);
  }

  /**
   * {@code rate_bps} を判定して bool 値を取得する。
   *
   * @param rule エントリ用の JSON オブジェクト（null の場合は false）
   * @param key  デバイス ID などのキー文字列
   * @return {@code rate_bps} 判定後の bool 値
   */
  public static boolean boolValue(JSONObject rule, String key) {
    if (rule == null) {
      return false;
    }
    Object rateValue = rule.opt("rate_bps");
    // A missing or non-numeric rate_bps counts as 0, which turns the rule off; a fractional rate
    // is truncated, e.g. 2500.9 becomes 2500.
    int rateBps = (rateValue instanceof Number) ? ((Number) rateValue).intValue() : 0;
    if (!isInRollout(rateBps, key, rule.optString("salt", ""))) {
      return false;
    }
    Object value = rule.opt("value");
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      // Any non-zero intValue() counts as true, but 0.5 truncates to 0 and gives false.
      return ((Number) value).intValue() != 0;
    }
    return false;
  }

  /**
   * {@code rate_bps} を判定して整数値を取得する。
   *
   * @param rule エントリ用の JSON オブジェクト（null の場合は 0）
   * @param key  デバイス ID などのキー文字列
   * @return {@code rate_bps} 判定後の整数値
   */
  public static int intValue(JSONObject rule, String key) {
    if (rule == null) {
      return 0;
    }
    Object rateValue = rule.opt("rate_bps");
    int rateBps = (rateValue instanceof Number) ? ((Number) rateValue).intValue() : 0;
    if (!isInRollout(rateBps, key, rule.optString("salt", ""))) {
      return 0;
    }
    Object value = rule.opt("value");
    if (value instanceof Number) {
      // Doubles are truncated toward zero, and longs outside the int range wrap.
      return ((Number) value).intValue();
    }
    return 0;
  }

  /**
   * {@code rate_bps} を判定して文字列値を取得する。
   *
   * @param rule エントリ用の JSON オブジェクト（null の場合は空文字列）
   * @param key  デバイス ID などのキー文字列
   * @return {@code rate_bps} 判定後の文字列値
   */
  public static String stringValue(JSONObject rule, String key) {
    if (rule == null) {
      return "";
    }
    Object rateValue = rule.opt("rate_bps");
    int rateBps = (rateValue instanceof Number) ? ((Number) rateValue).intValue() : 0;
    if (!isInRollout(rateBps, key, rule.optString("salt", ""))) {
      return "";
    }
    Object value = rule.opt("value");
    // Only actual JSON strings count; a number or boolean value yields "" here, not its text.
    if (value instanceof String) {
      return (String) value;
    }
    return "";
  }

}
