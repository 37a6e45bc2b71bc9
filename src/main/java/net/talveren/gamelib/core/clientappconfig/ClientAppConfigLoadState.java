package net.talveren.gamelib.core.clientappconfig;

/**
 * CAC（ClientAppConfig）取得結果の状態列挙。
 */
public enum ClientAppConfigLoadState {
  /** サーバからの取得処理中。 */
  LOADING,
  /** サーバまたは 304 再利用によるフェッチ成功（platform 未指定時を含む）・設定値が利用可能な状態。 */
  LOADED,
  /** 通信またはサーバ起因のエラーにより失敗。有効な設定値なし。 */
  FAILED,
  /** {@code client_app_config_enabled!=true} により取得処理自体が開始されなかった状態。 */
  SKIPPED
}
