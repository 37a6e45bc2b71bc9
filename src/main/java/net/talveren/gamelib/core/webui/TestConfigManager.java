/*
 * Fetches a test config in the background, caches it in lastConfig and delivers independent copies
 * to registered observers. The fetching flag lets only one fetch run at a time and is cleared when
 * fetchConfig ends. Observers added later get the cached config replayed at once, and feature
 * lookups read the same cache.
 */
package net.talveren.gamelib.core.webui;

import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.talveren.gamelib.core.BackgroundThreadInvoker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebUI から取得したテスト設定を各リスナーに配信するためのマネージャ。
 */
public class TestConfigManager {

    /** 取得した TestConfig を受け取るためのインターフェース */
    public interface Observer {
        void onTestConfigUpdated(JSONObject testConfig);

        void onTestConfigError();
    }

    public interface FeatureConfigListener {
        void onFeatureConfig(JSONObject featureData);

        void onFeatureConfigError();

        void onFeatureConfigMissing();
    }

    /**
     * Copy-on-write lets the background fetch iterate while other threads add or remove observers.
     */
    public final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    public final WebUIRestApi api;
    public final String appId;

    /**
     * Written on the background thread and read from callers' threads; readers take a local
     * reference before use.
     */
    public volatile JSONObject lastConfig;
    public final AtomicBoolean fetching = new AtomicBoolean(false);

    public TestConfigManager(WebUIRestApi api, String appId) {
        this.api = api;
        this.appId = appId;
        // 常にデバッグ観察者を追加
        addObserver(new DebugTestConfigObserver());
        // The debug observer is registered before any fetch starts; with an empty appId no fetch
        // runs and the cache stays null.
        if (!TextUtils.isEmpty(appId)) {
            fetchAsync();
        }
    }

    /**
     * Runs on the background thread. A null API result becomes an error callback to each observer;
     * otherwise each observer gets its own copy, so mutations cannot leak between observers or
     * into the cache.
     */
    private void fetchConfig() {
        try {
            JSONObject config = api.requestTestConfig(appId);
            if (config != null) {
                JSONObject normalized = copyConfig(config);
                lastConfig = normalized;
                if (normalized != null && !observers.isEmpty()) {
                    for (Observer observer : observers) {
                        if (observer == null) {
                            continue;
                        }
                        try {
                            JSONObject copy = copyConfig(normalized);
                            if (copy != null) {
                                observer.onTestConfigUpdated(copy);
                            } else {
                                observer.onTestConfigError();
                            }
                        } catch (Exception ignore) {
                            observer.onTestConfigError();
                        }
                    }
                }
            } else if (!observers.isEmpty()) {
                for (Observer observer : observers) {
                    if (observer == null) {
                        continue;
                    }
                    observer.onTestConfigError();
                }
            }
        } finally {
            // Cleared in finally so a later fetchAsync can start even after a throw.
            fetching.set(false);
        }
    }

    /**
     * 最新の Test Config を取得してキャッシュする非同期リクエストを開始します。
     */
    public void fetchAsync() {
        if (api == null || TextUtils.isEmpty(appId)) {
            if (!observers.isEmpty()) {
                for (Observer observer : observers) {
                    if (observer == null) {
                        continue;
                    }
                    observer.onTestConfigError();
                }
            }
            return;
        }
        // Only the caller that flips the flag from false to true starts a fetch; concurrent
        // callers return with no callback and rely on the in-flight fetch.
        if (!fetching.compareAndSet(false, true)) {
            return;
        }
        BackgroundThreadInvoker.runAsync(this::fetchConfig);
    }

    /**
     * 指定したキーの feature を探し、data を返します。
     */
    public JSONObject getFeatureData(String featureKey) {
        if (TextUtils.isEmpty(featureKey)) {
            return null;
        }
        // Reads the cache only and never fetches, so it returns null until a fetch has succeeded.
        JSONObject config = lastConfig;
        if (config == null) {
            return null;
        }
        JSONObject feature = findFeatureByKey(config, featureKey);
        if (feature == null) {
            return null;
        }
        JSONObject data = feature.optJSONObject("data");
        return data != null ? copyConfig(data) : null;
    }

    /**
     * 取得済みの raw テストコンフィグを返します。
     */
    public JSONObject getCachedConfig() {
        JSONObject config = lastConfig;
        return config == null ? null : copyConfig(config);
    }

    /**
     * Deep-copies by serialising and reparsing, so nested objects are not shared with the source;
     * null input or a parse failure gives null.
     */
    public static JSONObject copyConfig(JSONObject source) {
        if (source == null) {
            return null;
        }
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first entry of the "features" array whose "key" matches, as a reference into
     * config rather than a copy; non-object entries are skipped.
     */
    public static JSONObject findFeatureByKey(JSONObject config, String featureKey) {
        JSONArray features = config.optJSONArray("features");
        if (features == null) {
            return null;
        }
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            if (feature == null) {
                continue;
            }
            if (featureKey.equals(feature.optString("key"))) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Returns the wrapper so it can later be passed to removeObserver, or null when nothing was
     * registered.
     */
    public Observer addFeatureObserver(String featureKey, FeatureConfigListener listener) {
        if (TextUtils.isEmpty(featureKey) || listener == null) {
            return null;
        }
        FeatureConfigObserver observer = new FeatureConfigObserver(listener, featureKey);
        addObserver(observer);
        return observer;
    }

    /** 指定した観察者を登録 */
    public void addObserver(Observer observer) {
        if (observer == null) {
            return;
        }

        // 同じデバッグ観察者が既に登録されていないか確認
        if (observer instanceof DebugTestConfigObserver) {
            // Removing the existing debug observer first keeps a single debug observer registered
            // through this method.
            for (Observer existingObserver : observers) {
                if (existingObserver instanceof DebugTestConfigObserver) {
                    observers.remove(existingObserver);
                    break;
                }
            }
        }

        if (!observers.contains(observer)) {
            observers.add(observer);
        }

        // Replays the cache synchronously on the caller's thread, so an observer may get callbacks
        // both here and from the background fetch.
        JSONObject cached = lastConfig;
        if (cached != null) {
            JSONObject copy = copyConfig(cached);
            if (copy != null) {
                observer.onTestConfigUpdated(copy);
            }
        }
    }

    /** 指定した観察者を削除 */
    public void removeObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        observers.remove(observer);
    }


}
