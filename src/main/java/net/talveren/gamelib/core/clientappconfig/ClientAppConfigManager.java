/*
 * Fetches the client app config from the server, keeps the result in a shared store and tells
 * waiting callers once loading settles. Work runs on one single-thread executor: start and await
 * only queue tasks there, and each HTTP response is handed back to it before the cache or store is
 * touched. beginLoad chooses between skipping, an empty result and a remote fetch. fetchRemote
 * signs a GET request, sends any cached ETag and handles 304, 200 and error replies, each path
 * ending in publish. publish writes the store, clears the in-flight flag, wakes registered waiters
 * and dispatches a ready message, while awaitWithTimeout either answers at once from a settled
 * state or registers a waiter with a delayed timeout.
 */
package net.talveren.gamelib.core.clientappconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;
import net.talveren.gamelib.core.http.SignedRequest;
import net.talveren.gamelib.core.http.SignedRequestWithHeaders;
import net.talveren.gamelib.core.internal.SecretDescrambler;
import net.talveren.gamelib.core.internal.HmacSha1Signer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ全体スコープ singleton として CAC を取得・保持する。
 *
 * <p>起動フェーズでは {@link #await(long, ClientAppConfigAwaitListener)} で
 * 初回取得完了をタイムアウト付きで待機し、利き先 {@link ClientAppConfigStore}
 * では await 完了時点の最新スナップショットを参照する。
 */
public class ClientAppConfigManager {

  // =====================================================
  // フィールド
  // =====================================================

  public static final class InstanceHolder {
    /**
     * The holder class is initialized only when getInstance first reads it, so the single manager
     * is created lazily and just once under the JVM's class-initialization rules.
     */
    public static final ClientAppConfigManager INSTANCE = new ClientAppConfigManager();
  }

  public static ClientAppConfigManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * One worker thread runs beginLoad, awaitWithTimeout and every response handler in turn, so
   * along these call paths store updates and cache writes never overlap.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Guards only requestInFlight.
   */
  public final Object stateLock = new Object();
  /**
   * Guards the waiters list and each waiter's completed flag; the timeout task runs outside the
   * executor, so both sides take this lock.
   */
  public final Object waiterLock = new Object();
  /**
   * Holds listeners registered while the load state was LOADING; notifyWaiters empties it, and a
   * timeout removes only its own entry.
   */
  public final ArrayList<AwaitWaiter> waiters = new ArrayList<AwaitWaiter>();
  public final ClientAppConfigStore store;
  public final ClientAppConfigRequestBuilder requestBuilder;
  /**
   * True from the moment beginLoad commits to a remote fetch until publish runs; an enabled start
   * arriving in that window returns without sending a second request.
   */
  public boolean requestInFlight;

  // =====================================================
  // コンパニオンオブジェクト
  // =====================================================

  public static final class AwaitWaiter {
    public final ClientAppConfigAwaitListener listener;
    /**
     * Set under waiterLock by whichever of notifyWaiters or onWaitTimedOut reaches the waiter
     * first, so its listener gets only one of the settled state or TIMEOUT.
     */
    public boolean completed;

    public AwaitWaiter(ClientAppConfigAwaitListener listener) {
      this.listener = listener;
      completed = false;
    }
  }

  // =====================================================
  // コンストラクタ
  // =====================================================

  public ClientAppConfigManager() {
    store = new ClientAppConfigStore();
    requestBuilder = new ClientAppConfigRequestBuilder();
    requestInFlight = false;
  }

  // =====================================================
  // パブリックメソッド
  // =====================================================

  /**
   * CAC 取得を開始する。
   *
   * <p>params が non-null かつ {@code client_app_config_enabled=true} の場合のみ実際の
   * サーバ通信を行う。打ち切り条件に該当した場合は {@link ClientAppConfigLoadState#SKIPPED}
   * に遷移して即座に結果を通知する。
   *
   * @param params      起動パラメータ（null の場合は CAC 取得をスキップ）
   * @param coreInstance Core インスタンス
   * @param platform    取得対象プラットフォーム（"google" / "google_pc"）
   */
  public void start(Map<String, String> params, Core coreInstance, String platform) {
    // A null Core returns silently: nothing is queued, no state changes, and existing waiters keep
    // waiting until their own timeouts.
    if (coreInstance == null) {
      return;
    }
    // Queued rather than run here, so the call returns at once and loads run in call order on the
    // executor.
    executor.execute(() -> beginLoad(params, coreInstance, platform));
  }

  /**
   * CAC 取得結果を待機する。
   *
   * <p>既に成立済みの場合は await 登録を追加せず即座に再通知する。
   *
   * @param timeoutMillis  await タイムアウト時間（ミリ秒）
   * @param listener       結果通知先リスナ
   */
  public void await(long timeoutMillis, ClientAppConfigAwaitListener listener) {
    if (listener == null) {
      return;
    }
    // Running on the same executor as beginLoad means an await issued after start sees that load's
    // LOADING or settled state, never the state from before it.
    executor.execute(() -> awaitWithTimeout(timeoutMillis, listener));
  }

  /**
   * CAC から bool フラグを取得する。
   *
   * @param key  フラグキー
   * @param core Core インスタンス
   * @return 調整結果の bool 値
   */
  public boolean boolValue(String key, Core core) {
    // A missing Core or device id leaves an empty key; the evaluator then returns false for any
    // rate_bps between 1 and 9999, while 0 and 10000 or more still decide without the key.
    String deviceId = "";
    if (core != null) {
      String currentDeviceId = core.getDeviceId();
      if (currentDeviceId != null) {
        deviceId = currentDeviceId;
      }
    }
    // A null rule from the store yields false, the same as a rule outside the rollout.
    return ClientAppConfigEvaluator.boolValue(store.rawEntry(key), deviceId);
  }

  /**
   * CAC から整数値を取得する。
   *
   * @param key  値キー
   * @param core Core インスタンス
   * @return 調整結果の整数値
   */
  public int intValue(String key, Core core) {
    String deviceId = "";
    if (core != null) {
      String currentDeviceId = core.getDeviceId();
      if (currentDeviceId != null) {
        deviceId = currentDeviceId;
      }
    }
    // Yields 0 for a null rule, a rule outside the rollout, or a non-numeric value.
    return ClientAppConfigEvaluator.intValue(store.rawEntry(key), deviceId);
  }

  /**
   * CAC 設定がメモリ上に読み込み済みかを返す。
   *
   * @return 読み込み済みなら {@code true}
   */
  public boolean isReady() {
    return store.isReady();
  }

  /**
   * CAC 内部 JSON から任意キーの値を取得する公開 API。
   *
   * <p>CAC 初回取得完了（SUCCESS または TIMEOUT）を待ってからコールバックで返す。
   * キーが存在しない・取得失敗・フラグ off の場合は空文字を返す。
   *
   * <p>boolean → {@code rate_bps} フィルタ通過時に {@code "true"} を返す。
   * String → {@code rate_bps} フィルタ通過時に文字列を返す。
   *
   * @param key      文字列キー（null/空の場合は {@code ""} を返す）
   * @param core     Core インスタンス（{@code getDeviceId()} の取得に使用）
   * @param timeoutMillis CAC 完了待機タイムアウト
   * @param handler  結果通知先リスナ（必須）
   */
  public void queryClientAppConfigWithKey(String key, final Core core,
      long timeoutMillis, final CallbackListener<String> handler) {
    if (handler == null) {
      return;
    }
    // An empty key or missing Core answers "" through MainThreadInvoker without waiting, so the
    // handler is still called back asynchronously on this path.
    if (TextUtils.isEmpty(key) || core == null) {
      MainThreadInvoker.runAsync(() -> handler.onSuccess(""));
      return;
    }
    // Every await outcome, including FAILED, SKIPPED and TIMEOUT, reaches deliverValue, which
    // reads the store as it stands; the state argument does not change the result.
    await(timeoutMillis, state -> deliverValue(handler, key, core, state));
  }

  /**
   * CAC から文字列値を取得する。
   *
   * @param key  値キー
   * @param core Core インスタンス
   * @return 調整結果の文字列値
   */
  public String stringValue(String key, Core core) {
    String deviceId = "";
    if (core != null) {
      String currentDeviceId = core.getDeviceId();
      if (currentDeviceId != null) {
        deviceId = currentDeviceId;
      }
    }
    // Yields "" when the rule is null, outside the rollout, or its value is not a string.
    return ClientAppConfigEvaluator.stringValue(store.rawEntry(key), deviceId);
  }

  // =====================================================
  // トランザクションメソッド
  // =====================================================

  private void beginLoad(Map<String, String> params, Core coreInstance, String platform) {
    // Built per load; if the internal context is null the cache holds no preferences and its load,
    // save and clear calls all do nothing.
    ClientAppConfigCache cache = new ClientAppConfigCache(coreInstance.getContextForInternalUse());
    String targetPlatform = TextUtils.isEmpty(platform) ? "" : platform;
    // Only the exact string "true" enables loading; "TRUE", "1" or a missing key all take the skip
    // path.
    boolean enabled = (params != null) && "true".equals(params.get(ClientAppConfigConstants.ENABLED_KEY));

    // Disabling deletes the cached data for both known platforms and publishes SKIPPED with an
    // empty config, which also wakes waiters and sends the ready message.
    if (!enabled) {
      cache.clearKnownPlatforms();
      publish(new JSONObject(), targetPlatform, false, ClientAppConfigLoadState.SKIPPED);
      return;
    }

    // Marking LOADING first means awaits that run while the request is outstanding register
    // waiters; if a request is already in flight below, this call leaves LOADING and the
    // outstanding request's publish settles it.
    store.setLoadState(ClientAppConfigLoadState.LOADING);
    if (TextUtils.isEmpty(targetPlatform)) {
      // platform 未解決時はサーバ通信自体を行わず未設定状態で通知する。
      publish(new JSONObject(), targetPlatform, false, ClientAppConfigLoadState.LOADED);
      return;
    }

    synchronized (stateLock) {
      if (requestInFlight) {
        return;
      }
      requestInFlight = true;
    }

    // The cached entry is read before the request so its ETag can go into If-None-Match and its
    // body can be reused on a 304.
    ClientAppConfigCache.Entry cacheEntry = cache.load(targetPlatform);
    fetchRemote(coreInstance, targetPlatform, cache, cacheEntry, false);
  }

  public final void fetchRemote(Core coreInstance, String platform, ClientAppConfigCache cache,
      ClientAppConfigCache.Entry cacheEntry, boolean retryWithoutEtag) {
    // Each setup failure in this method clears the platform's cache and publishes FAILED with an
    // empty config before any request is sent.
    String url = requestBuilder.buildUrl(coreInstance, platform);
    if (TextUtils.isEmpty(url)) {
      failAndPublish(cache, platform);
      return;
    }

    SignedRequest signedRequest = coreInstance.getSignedRequest();
    if (signedRequest == null) {
      failAndPublish(cache, platform);
      return;
    }

    // Config の id/secret/scramble から署名用 secret を復元する。
    String secret = null;
    // secret stays null when the config or context is missing, which then fails the empty check
    // below.
    if ((coreInstance.getConfig() != null) && (coreInstance.getContextForInternalUse() != null)) {
      SecretDescrambler descrambler = new SecretDescrambler(coreInstance.getContextForInternalUse(),
          coreInstance.getConfig().getId(),
          coreInstance.getConfig().getSecret(),
          coreInstance.getConfig().getScramble());
      secret = descrambler.secret;
    }
    if (TextUtils.isEmpty(coreInstance.getAppId()) || TextUtils.isEmpty(secret)) {
      failAndPublish(cache, platform);
      return;
    }

    // The signer is installed on the request object from getSignedRequest before that object is
    // wrapped for extra headers.
    HmacSha1Signer signer = new HmacSha1Signer(coreInstance.getAppId(), secret);
    signedRequest.setSigner(signer);

    SignedRequestWithHeaders requestWithHeaders = new SignedRequestWithHeaders(signedRequest);
    // Only the first attempt sends an ETag; the retry passes retryWithoutEtag=true with a null
    // entry, so ifNoneMatch is null and the server has no tag to answer 304 against.
    String ifNoneMatch = (!retryWithoutEtag && cacheEntry != null) ? cacheEntry.etag : null;
    requestBuilder.applyRequestHeaders(requestWithHeaders, ifNoneMatch);

    GLog.i("ClientAppConfigManager", "[CAC] request start. platform=" + platform
        + ", retryWithoutEtag=" + retryWithoutEtag
        + ", url=" + url);

    // The request is limited by REQUEST_TIMEOUT_MILLIS, 60000 ms.
    requestWithHeaders.request(
        "ClientAppConfig.fetch",
        "GET",
        url,
        new ResponseListener() {
          @Override
          public final void onResponse(HttpResponse response, String body) {
            executor.execute(() -> {
              // A disabled start() that ran meanwhile has settled the load as SKIPPED; this late
              // response is dropped so that it neither refills the cache nor overwrites SKIPPED.
              if (store.getLoadState() == ClientAppConfigLoadState.SKIPPED) {
                return;
              }
              // A null response counts as a failure: the cache is dropped so a later request will
              // not send its ETag.
              if (response == null) {
                GLog.w("ClientAppConfigManager", "[CAC] response is null.");
                cache.clear(platform);
                publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                return;
              }

              int status = response.getStatusCode();
              // A 304 carries no body, so the config must come from a stored body.
              if (status == 304) {
                // Reached when this attempt carried no usable body, such as the ETag-free retry;
                // the stored entry is read again in case it now holds a body.
                if (cacheEntry == null || TextUtils.isEmpty(cacheEntry.body)) {
                  ClientAppConfigCache.Entry persistedEntry = cache.load(platform);
                  if ((persistedEntry != null) && !TextUtils.isEmpty(persistedEntry.body)) {
                    JSONObject restoredConfig = ClientAppConfigEvaluator.parseCachedConfig(persistedEntry.body);
                    if (restoredConfig != null) {
                      GLog.w("ClientAppConfigManager", "[CAC] 304 without request cacheEntry. restored from persisted cache.");
                      String etag = requestBuilder.headerValue(response, "ETag");
                      // Stored in whole seconds, e.g. 5123 ms becomes 5.
                      long fetchedAt = System.currentTimeMillis() / 1000L;
                      // Keeps the stored body, refreshes fetched_at, and replaces the ETag only
                      // when the response sent a non-empty one.
                      cache.save(platform, new ClientAppConfigCache.Entry(
                          TextUtils.isEmpty(etag) ? persistedEntry.etag : etag,
                          persistedEntry.body,
                          fetchedAt));
                      // cacheHit is true on both 304 reuse paths and false on a fresh 200.
                      publish(restoredConfig, platform, true, ClientAppConfigLoadState.LOADED);
                      return;
                    }
                  }

                  // Allows at most one retry: the first pass refetches without an ETag, and a
                  // second 304 still lacking a body publishes FAILED.
                  if (!retryWithoutEtag) {
                    GLog.w("ClientAppConfigManager", "[CAC] 304 without cache. retry without ETag.");
                    fetchRemote(coreInstance, platform, cache, null, true);
                  } else {
                    GLog.w("ClientAppConfigManager", "[CAC] 304 without cache after retry.");
                    cache.clear(platform);
                    publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                  }
                  return;
                }

                // parseCachedConfig accepts the full {"result":"OK","config":{...}} wrapper or a
                // bare config object; null means the stored body cannot be reused.
                JSONObject cachedConfig = ClientAppConfigEvaluator.parseCachedConfig(cacheEntry.body);
                if (cachedConfig == null) {
                  if (!retryWithoutEtag) {
                    GLog.w("ClientAppConfigManager", "[CAC] 304 with invalid cache. retry without ETag.");
                    fetchRemote(coreInstance, platform, cache, null, true);
                  } else {
                    GLog.w("ClientAppConfigManager", "[CAC] 304 with invalid cache after retry.");
                    cache.clear(platform);
                    publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                  }
                  return;
                }

                String etag = requestBuilder.headerValue(response, "ETag");
                long fetchedAt = System.currentTimeMillis() / 1000L;
                cache.save(platform, new ClientAppConfigCache.Entry(
                    TextUtils.isEmpty(etag) ? cacheEntry.etag : etag,
                    cacheEntry.body,
                    fetchedAt));
                publish(cachedConfig, platform, true, ClientAppConfigLoadState.LOADED);
                return;
              }

              // Any status other than 200 or 304, e.g. 500, clears the cache and publishes FAILED.
              if (status != 200) {
                GLog.w("ClientAppConfigManager", "[CAC] unexpected status=" + status);
                cache.clear(platform);
                publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                return;
              }

              if (TextUtils.isEmpty(body)) {
                GLog.w("ClientAppConfigManager", "[CAC] empty response body.");
                cache.clear(platform);
                publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                return;
              }

              // Accepted only when result equals "OK" ignoring case and config is a JSON object.
              JSONObject config = ClientAppConfigEvaluator.parseValidatedRawConfig(body);
              if (config == null) {
                GLog.w("ClientAppConfigManager", "[CAC] invalid response body.");
                cache.clear(platform);
                publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
                return;
              }

              String etag = requestBuilder.headerValue(response, "ETag");
              long fetchedAt = System.currentTimeMillis() / 1000L;
              // The whole response body is stored, not only config, so a later 304 passes it back
              // through parseCachedConfig, which strips the wrapper; a missing ETag header keeps
              // the previous entry's tag.
              cache.save(platform, new ClientAppConfigCache.Entry(
                  TextUtils.isEmpty(etag) ? ((cacheEntry == null) ? null : cacheEntry.etag) : etag,
                  body,
                  fetchedAt));
              publish(config, platform, false, ClientAppConfigLoadState.LOADED);
            });
          }
        },
        ClientAppConfigConstants.REQUEST_TIMEOUT_MILLIS);
  }

  public final void failAndPublish(ClientAppConfigCache cache, String platform) {
    cache.clear(platform);
    publish(new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
  }

  /**
   * Every settled outcome passes through here, and failures write an empty config, replacing
   * whatever the store held.
   */
  public final void publish(JSONObject config, String platform, boolean cacheHit, ClientAppConfigLoadState state) {
    store.update(config, platform);
    store.setLoadState(state);

    // Clearing the flag lets the next enabled start send a new request.
    synchronized (stateLock) {
      requestInFlight = false;
    }

    // Waiters are notified before the ready message is dispatched.
    notifyWaiters(state);

    JSONObject payload = new JSONObject();
    try {
      payload.put("config", config);
      payload.put("platform", (platform == null) ? "" : platform);
      payload.put("cache_hit", cacheHit);
      // from_cache is written as false on every path; cache_hit carries the reuse signal.
      payload.put("from_cache", false);
    } catch (JSONException ignored) {
      // If building fails, the dispatched payload is an empty JSON object.
      payload = new JSONObject();
    }

    MessageDispatcher.getInstance().dispatch(
        ClientAppConfigConstants.MESSAGE_CODE_READY,
        payload.toString());
  }

  public final void awaitWithTimeout(long timeoutMillis, ClientAppConfigAwaitListener listener) {
    // Fast path without the lock: a settled state is answered at once and no waiter is registered.
    ClientAppConfigAwaitState immediateState = toAwaitState(store.getLoadState());
    if (immediateState != null) {
      notifyListener(listener, immediateState);
      return;
    }

    // A zero or negative timeout while LOADING reports TIMEOUT at once instead of registering.
    if (timeoutMillis <= 0L) {
      notifyListener(listener, ClientAppConfigAwaitState.TIMEOUT);
      return;
    }

    AwaitWaiter waiter = new AwaitWaiter(listener);
    int delayMillis;
    synchronized (waiterLock) {
      // Rechecked under the lock notifyWaiters uses, so a settle landing between the two reads is
      // either seen here or finds this waiter in the list.
      ClientAppConfigAwaitState syncedState = toAwaitState(store.getLoadState());
      if (syncedState != null) {
        notifyListener(listener, syncedState);
        return;
      }
      waiters.add(waiter);
      // runDelayedAsync takes an int, so long timeouts are clamped, e.g. 3000000000 ms becomes
      // 2147483647 ms.
      delayMillis = (timeoutMillis > (long) Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) timeoutMillis;
    }

    // Scheduled after the lock is released; the waiter is already listed, so a settle before the
    // delay ends still reaches it.
    MainThreadInvoker.runDelayedAsync(() -> onWaitTimedOut(waiter), delayMillis);
  }

  private void onWaitTimedOut(AwaitWaiter waiter) {
    ClientAppConfigAwaitListener timeoutListener = null;
    synchronized (waiterLock) {
      if (waiter.completed) {
        return;
      }
      // A state that is no longer LOADING means publish has run or is running, and notifyWaiters
      // reports the real outcome instead of TIMEOUT.
      if (store.getLoadState() != ClientAppConfigLoadState.LOADING) {
        return;
      }
      waiter.completed = true;
      waiters.remove(waiter);
      timeoutListener = waiter.listener;
    }
    if (timeoutListener != null) {
      // Called directly rather than through notifyListener, after waiterLock is released.
      timeoutListener.onComplete(ClientAppConfigAwaitState.TIMEOUT);
    }
  }

  public final void notifyWaiters(ClientAppConfigLoadState loadState) {
    ClientAppConfigAwaitState awaitState = toAwaitState(loadState);
    if (awaitState == null) {
      return;
    }

    // Listeners are collected under the lock and called after it is released, so no callback runs
    // while waiterLock is held.
    ArrayList<ClientAppConfigAwaitListener> ready = new ArrayList<ClientAppConfigAwaitListener>();
    synchronized (waiterLock) {
      for (AwaitWaiter waiter : waiters) {
        if (waiter.completed) {
          continue;
        }
        waiter.completed = true;
        ready.add(waiter.listener);
      }
      waiters.clear();
    }

    for (ClientAppConfigAwaitListener listener : ready) {
      notifyListener(listener, awaitState);
    }
  }

  /**
   * null and LOADING map to null, meaning not settled; TIMEOUT never comes from here, only from
   * the two timeout paths in awaitWithTimeout and onWaitTimedOut.
   */
  public static ClientAppConfigAwaitState toAwaitState(ClientAppConfigLoadState loadState) {
    if (loadState == null) {
      return null;
    }
    switch (loadState) {
    case LOADED:
      return ClientAppConfigAwaitState.LOADED;
    case FAILED:
      return ClientAppConfigAwaitState.FAILED;
    case SKIPPED:
      return ClientAppConfigAwaitState.SKIPPED;
    case LOADING:
    default:
      return null;
    }
  }

  public static void notifyListener(ClientAppConfigAwaitListener listener, ClientAppConfigAwaitState state) {
    // Every listener call in this method is posted through MainThreadInvoker.runAsync rather than
    // run on the calling thread.
    MainThreadInvoker.runAsync(() -> listener.onComplete(state));
  }

  // =====================================================
  // ヘルパーメソッド
  // =====================================================

  /**
   * await 完了時のコールバック処理。
   * 文字列値を優先し、空なら bool 値が true の場合に "true"、それ以外は空文字を返す。
   */
  private void deliverValue(CallbackListener<String> handler, String key, Core core,
      ClientAppConfigAwaitState state) {
    // For a rule {"rate_bps":10000,"value":true} stringValue gives "" because the value is not a
    // string, boolValue gives true, and the handler gets "true"; numeric values other than 0 also
    // yield "true", and 0 yields "".
    String result = stringValue(key, core);
    if (TextUtils.isEmpty(result)) {
      result = (boolValue(key, core)) ? "true" : "";
    }
    handler.onSuccess(result);
  }

}
