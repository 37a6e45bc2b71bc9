package net.talveren.gamelib.core.clientappconfig;

/**
 * {@link ClientAppConfigManager} の {@code await} 結果を受け取るリスナ。
 */
public interface ClientAppConfigAwaitListener {
  /**
   * Called through MainThreadInvoker, at most once for each await call.
   */
  void onComplete(ClientAppConfigAwaitState state);
}
