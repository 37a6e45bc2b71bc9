package net.talveren.gamelib.core.clientappconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * CAC レスポンスのキャッシュ永続化を担当する。
 *
 * <p>ETag・body・{@code fetched_at} を保存し、保存した ETag は再取得時のリクエストヘッダに使われる。
 * 保存・読み込み・削除の各操作を提供する。
 */
public class ClientAppConfigCache {

  // =====================================================
  // フィールド
  // =====================================================

  public final SharedPreferences prefs;

  // =====================================================
  // コンパニオンオブジェクト
  // =====================================================

  /**
   * 1 アプリ・1 platform 単位のキャッシュ値。
   */
  public static class Entry {
    /** サーバから受け取った ETag ヘッダの値。存在しない場合は {@code null}。 */
    public final String etag;
    /** サーバから受け取ったレスポンス本文（JSON 文字列）。 */
    public final String body;
    /** キャッシュを保存した時刻（UNIX EPOCH 秒）。 */
    public final long fetchedAt;

    /**
     * @param etag      ETag ヘッダの値（存在しない場合は {@code null}）
     * @param body      レスポンス本文の JSON 文字列
     * @param fetchedAt キャッシュを保存した時刻（UNIX EPOCH 秒）
     */
    public Entry(String etag, String body, long fetchedAt) {
      this.etag = etag;
      this.body = body;
      this.fetchedAt = fetchedAt;
    }
  }

  // =====================================================
  // コンストラクタ
  // =====================================================

  /**
   * @param context Android コンテキスト（アプリケーションコンテキストを内部で取得）
   */
  public ClientAppConfigCache(Context context) {
    // A null context leaves prefs null, and then every method below does nothing or returns null.
    Context appContext = (context == null) ? null : context.getApplicationContext();
    this.prefs = (appContext == null)
        ? null
        : appContext.getSharedPreferences(ClientAppConfigConstants.CACHE_PREF_NAME, Context.MODE_PRIVATE);
  }

  // =====================================================
  // パブリックメソッド
  // =====================================================

  /**
   * 前回の保存内容を読み込む。存在しない場合は {@code null}。
   *
   * @param platform 対象プラットフォーム
   * @return 保存済みエントリ。未保存またはパラメータ不正の場合は {@code null}
   */
  public Entry load(String platform) {
    if (prefs == null || TextUtils.isEmpty(platform)) {
      return null;
    }
    // An entry exists only while body is non-empty; a stored etag or fetched_at without a body
    // does not count as cached.
    String body = prefs.getString(cacheKey(platform, "body"), null);
    if (TextUtils.isEmpty(body)) {
      return null;
    }
    String etag = prefs.getString(cacheKey(platform, "etag"), null);
    // A missing fetched_at reads as 0.
    long fetchedAt = prefs.getLong(cacheKey(platform, "fetched_at"), 0L);
    // An empty stored etag is reported as null, so callers see a single "no ETag" value.
    return new Entry(TextUtils.isEmpty(etag) ? null : etag, body, fetchedAt);
  }

  /**
   * 既知 platform（google / google_pc）のキャッシュを削除する。
   */
  public void clearKnownPlatforms() {
    // Only these two platform names are cleared, whichever one was last used; any other platform's
    // keys are left as they are.
    clear(ClientAppConfigConstants.PLATFORM_GOOGLE);
    clear(ClientAppConfigConstants.PLATFORM_GOOGLE_PC);
  }

  /**
   * 指定 platform のキャッシュを保存する。
   *
   * @param platform 対象プラットフォーム
   * @param entry    保存するキャッシュエントリ
   */
  public void save(String platform, Entry entry) {
    // An empty body is never saved, which keeps load()'s rule that a stored body means a usable
    // entry.
    if (prefs == null || TextUtils.isEmpty(platform) || entry == null || TextUtils.isEmpty(entry.body)) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    // The old etag is removed rather than kept, so an earlier ETag is never paired with a new
    // body.
    if (TextUtils.isEmpty(entry.etag)) {
      editor.remove(cacheKey(platform, "etag"));
    } else {
      editor.putString(cacheKey(platform, "etag"), entry.etag);
    }
    editor.putString(cacheKey(platform, "body"), entry.body);
    editor.putLong(cacheKey(platform, "fetched_at"), entry.fetchedAt);
    // no_store is only ever removed, never written; each save drops any earlier marker.
    editor.remove(cacheKey(platform, "no_store"));
    // apply() writes to disk asynchronously, but later reads through the same prefs already see
    // the edit.
    editor.apply();
  }

  /**
   * 指定 platform のキャッシュを全項目削除する。
   *
   * @param platform 対象プラットフォーム
   */
  public void clear(String platform) {
    if (prefs == null || TextUtils.isEmpty(platform)) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(cacheKey(platform, "etag"));
    editor.remove(cacheKey(platform, "body"));
    editor.remove(cacheKey(platform, "fetched_at"));
    editor.remove(cacheKey(platform, "no_store"));
    editor.apply();
  }

  /**
   * SharedPreferences のキー名を生成する。
   *
   * @param platform 対象プラットフォーム
   * @param field    フィールド名（"etag"・"body"・"fetched_at"・"no_store"）
   * @return キー名文字列（例: {@code "gamelib_client_app_config:google:etag"}）
   */
  public static String cacheKey(String platform, String field) {
    // For example, platform "google" and field "body" give
    // "gamelib_client_app_config:google:body".
    return ClientAppConfigConstants.CACHE_KEY_PREFIX + ":" + platform + ":" + field;
  }

}
