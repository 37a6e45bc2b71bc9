/*
 * Coordinates a Custom Tab flow through a lazily created singleton, with listener and launcherRef
 * held as public fields. handleResult marks success and notifies the listener, then closes the tab
 * and the result activity. cancel sends null only while no success has been delivered. onComplete
 * drops the listener after one call, so each listener hears at most once. findCustomTabPackage
 * separately picks a browser package that offers the Custom Tabs service.
 */
package net.talveren.gamelib.core.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.GLog;

/**
 * Custom Tabs の結果通知とクローズを管理するシングルトン。
 */
public final class CustomTabManager {

    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it on getInstance's unlocked fast path.
     */
    public static volatile CustomTabManager sCustomTabManager = null;

    public static CustomTabManager getInstance() {
        if (sCustomTabManager == null) {
            synchronized (CustomTabManager.class) {
                // The second null check stops two threads that both passed the first check from
                // each creating an instance.
                if (sCustomTabManager == null) {
                    sCustomTabManager = new CustomTabManager();
                }
            }
        }
        return sCustomTabManager;
    }

    // 遷移結果を受け取るリスナー
    public ResultCallback listener;
    // CustomTabsService への接続
    public CustomTabConnection connection;

    // 結果通知済みフラグ
    public volatile boolean resultDelivered = false;
    public boolean customTabOpen = false;
    // launcherへの弱参照（メモリリーク防止）
    public WeakReference<Activity> launcherRef;

    /**
     * 結果が未通知であれば、キャンセル（null）をリスナーに通知する。
     */
    public void cancel() {
        GLog.i("CustomTabManager", "cancel: mResultDelivered=" + this.resultDelivered);
        // Once handleResult has set resultDelivered for code 1, cancel returns here without
        // calling onComplete.
        if (this.resultDelivered) {
            GLog.i("CustomTabManager", "cancel: skipped (result already delivered)");
            return;
        }
        GLog.i("CustomTabManager", "cancel: mResultDelivered=false, proceeding with cancel");
        onComplete(null);
    }

    /**
     * リスナーに遷移結果を通知する。
     */
    public void onComplete(Uri url) {
        GLog.i("CustomTabManager", "onComplete: url=" + url + ", hasListener=" + (listener != null));
        // The listener is cast to BrowserViewHelper.CustomTabCallback, so it must implement that
        // type; ResultCallback itself declares no method. With no listener, a call only logs.
        if (listener != null) {
            ((BrowserViewHelper.CustomTabCallback) listener).onComplete(url);
            // 使い終わったリファレンスは破棄する
            listener = null;
        }
    }

    /**
     * CustomTabResult を受け取って、成功時はリスナーに遷移結果を通知し、Custom Tabが開いていれば閉じる。
     *
     * @param activity         finish() 対象のActivity
     * @param customTabResult  結果コードとURI
     */
    public void handleResult(Context activity,CustomTabResult customTabResult) {
        Uri url = customTabResult.uri;
        int resultCode = customTabResult.code;
        GLog.i("CustomTabManager", "onResult: code=" + ResultNames.resultName(resultCode)
                + ", uri=" + url + ", mResultDelivered(before)=" + resultDelivered);
        // Code 1 is what ResultNames logs as SUCCESS. Any other code, such as 2 (CANCEL), skips
        // notification, but the tab is still closed below.
        if (resultCode == 1) {
            resultDelivered = true;
            GLog.i("CustomTabManager", "onResult: mResultDelivered set to true");
            onComplete(url);
        }
        this.closeCustomTabIfOpen(activity);
    }

    /**
     * Custom Tabが開いていれば finishActivity で閉じ、渡されたActivityも終了する。
     */
    private void closeCustomTabIfOpen(Context activity) {
        // The launcher may already have been garbage-collected; get() then returns null and only
        // the passed activity is finished.
        Activity launcher = launcherRef != null ? launcherRef.get() : null;
        GLog.i("CustomTabManager", "closeCustomTabIfOpen: launcher alive=" + (launcher != null));
        // launcherRef をクリアして二重呼び出しを防ぐ
        launcherRef = null;

        if (launcher != null) {
            try {
                // finishActivity closes whatever this launcher started with startActivityForResult
                // using request code 1001. Any throwable is swallowed so the passed activity below
                // still gets finished.
                launcher.finishActivity(1001);
            } catch (Throwable ignored) {
            }
        }
        // 渡されたActivityを閉じる
        if (activity instanceof Activity) {
            Activity context = (Activity) activity;
            // An activity that is already finishing or destroyed is left alone.
            if (!context.isFinishing() && !context.isDestroyed()){
                context.finish();
                // 遷移アニメーションを無効にする
                context.overridePendingTransition(0,0);
            }
        }
    }

    /**
     * CustomTabsServiceが動いているpackage名を取得する
     *
     * @param context コンテキスト
     * @return String パッケージ名
     */
	public static String findCustomTabPackage(Context context) {
        final PackageManager pm = context.getPackageManager();

        // A plain http VIEW intent lists the installed browsers. Each one is then kept only if it
        // also resolves the Custom Tabs service action.
        final Intent browserActionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(browserActionIntent, 0);

        // CustomTabを提供できるパッケージ(ブラウザアプリ)の抽出
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            final Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
            }
        }

        // 抽出したパッケージが存在しない
        if (packageNameList.isEmpty()) {
            // A null return means no installed browser offers the Custom Tabs service.
            return null;
        }

        // デフォルトアプリを優先にする、デフォルトが候補になければ先頭のものにする
        ResolveInfo defaultResolveInfo = pm.resolveActivity(browserActionIntent, 0);
        String defaultPackage = defaultResolveInfo == null ? null : defaultResolveInfo.activityInfo.packageName;
        // Example: if browsers A and B both offer the service and B is the default, B is returned.
        // If the default is C without the service, A, the first match, is returned.
        if ( defaultPackage != null && packageNameList.contains(defaultPackage)){
            return defaultPackage;
        }
        return packageNameList.get(0);
	}
}
