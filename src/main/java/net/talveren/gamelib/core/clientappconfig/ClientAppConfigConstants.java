package net.talveren.gamelib.core.clientappconfig;

/**
 * CAC 関連の定数定義。
 */
public final class ClientAppConfigConstants {

  // =====================================================
  // 定数
  // =====================================================

  /** CAC 取得を有効にするパラメータのキー。 */
  public static final String ENABLED_KEY = "client_app_config_enabled";
  /**
   * This is the SharedPreferences file name and also the key prefix, so changing it orphans all
   * existing cache entries.
   */
  public static final String CACHE_PREF_NAME = "gamelib_client_app_config";

  /** CAC リクエスト全体のタイムアウト（ミリ秒）。 */
  public static final int REQUEST_TIMEOUT_MILLIS = 60000;
  /** CAC 取得完了を通知するメッセージコード。 */
  public static final int MESSAGE_CODE_READY = 130001;
  /** CAC API エンドポイントのパス。 */
  public static final String ENDPOINT_PATH = "/v1.0/client/app/config";
  /** CAC 取得対象プラットフォーム: Google Play。 */
  public static final String PLATFORM_GOOGLE = "google";
  /** CAC 取得対象プラットフォーム: Google PC。 */
  public static final String PLATFORM_GOOGLE_PC = "google_pc";
  public static final String CACHE_KEY_PREFIX = CACHE_PREF_NAME;
}
