package net.talveren.gamelib.core.clientappconfig;

/**
 * {@link ClientAppConfigManager#await} の結果状態。
 */
public enum ClientAppConfigAwaitState {
  /** サーバ取得または 304 再利用に成功し、設定値を利用可能な状態。 */
  LOADED,
  /** 通信またはレスポンス解析に失敗し、有効な設定値を取得できなかった状態。 */
  FAILED,
  /** {@code client_app_config_enabled!=true} により取得を行わず終了した状態。 */
  SKIPPED,
  /** await のタイムアウト到達時に、まだ読み込み中である状態。 */
  TIMEOUT
}
