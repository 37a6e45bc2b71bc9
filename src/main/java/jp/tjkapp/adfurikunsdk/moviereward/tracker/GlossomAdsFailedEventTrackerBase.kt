/*
 * Tracks events whose sends failed and resends them on a schedule, built on the base tracker's
 * queue, handler and listener. A failed_retry_count stored under prefName counts attempts across
 * runs. incrementRetryCount raises it, scheduleRetry reads it to either drop the event or wait a
 * quadratic backoff, and onSendFinished resets it to 0. enqueue stamps each stored event with a
 * next_retry_time, and loadNextEvent holds an event back until that time has passed.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

import org.json.JSONObject

open class GlossomAdsFailedEventTrackerBase : GlossomAdsEventTrackerBase {

    constructor(trackerType: TrackerType, prefName: String, queueName: String, eventHandlerName: String,
                maxRetryCount: Int, backoffSec: Int, maxQueueingSize: Int,
                httpMethod: GlossomAdsLoader.HttpMethod):
            super(trackerType, prefName, queueName, eventHandlerName,
                    maxRetryCount, backoffSec, maxQueueingSize, httpMethod)

    /**
     * Both limits are read once, when the tracker is built. A retryCountForRemove of 0 or less
     * turns auto-removal in scheduleRetry off.
     */
    private val retryCountForRemove = FileUtil.getRetryCountForRemove()
    /**
     * Seconds added to the current time for next_retry_time. At 0 or less, enqueue stores nothing
     * and prepareNextEvent clears all data.
     */
    private val resendMinInterval = FileUtil.getResendMinInterval()

    override fun onSendFinished() {
        // 失敗イベント用の送信回数は常に0に戻す
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), prefName, "failed_retry_count", 0)
        super.onSendFinished()
    }

    /**
     * With no connection this returns before changing any state, so the event is neither counted
     * nor dropped.
     */
    override fun scheduleRetry() {
        val context = AdfurikunSdk.getAppContext()
        if(!GlossomAdsUtils.isConnected(context)) {
            return
        }

        currentStat = TrackerStat.RUNNING

        // 失敗のイベント数を加算
        val failedRetryCount = GlossomAdsPreferencesUtil.getInt(context, prefName, "failed_retry_count", 0)
        // The event is counted as failed on the pass where the stored count has reached exactly
        // maxRetryCount, which is also the pass on which one of the branches below drops it.
        if(failedRetryCount == maxRetryCount && !url.isNullOrBlank()) {
            failedEventCount++
        }

        // Auto-remove and onMaxRetryCount see the count from before the increment. With
        // retryCountForRemove 3, an event is dropped on the pass after its third try.
        val oldRetryCount = retryCount
        incrementRetryCount()

        // 自動削除: リトライ回数＝前ステップの試行回数をもとに削除する
        val autoRemoveCount = retryCountForRemove
        if(autoRemoveCount > 0 && oldRetryCount >= autoRemoveCount){
            eventListener?.let {
                    val decodedUrl = GlossomAdsUtils.decode(url)
                    if (decodedUrl.isNullOrBlank()) {
                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null, trash event")
                    } else {
                        it.onFinishEvent(decodedUrl, false, currentUniqueId)
                    }
                }
            // onSendFinished resets the stored failed count, so the next event starts its backoff
            // from zero.
            onSendFinished()
            return
        }

        // 最大リトライ回数に達していれば後始末して削除
        if(failedRetryCount >= maxRetryCount){
            eventListener?.let {
                    val decodedUrl = GlossomAdsUtils.decode(url)
                    if (decodedUrl.isNullOrBlank()) {
                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                    } else {
                        it.onFinishEvent(decodedUrl, false, currentUniqueId)
                    }
                    it.onMaxRetryCount(
                        url,
                        currentUniqueId,
                        oldRetryCount,
                        pramString,
                        bodyCompression
                    )
                }
            onSendFinished()
            return
        }

        // 未接続なら再送はしないで終わる
        if(!GlossomAdsUtils.isConnected(context)){
            return
        }

        // 次回送信まで待機してリトライする
        // （リトライ数 * リトライ数 * バックオフ秒）
        val sec = failedRetryCount * failedRetryCount * retryBackoffSec
        LogUtil.v("adfurikun", "wait before retry event(${sec} sec)")
        handler?.removeCallbacks(retryRunnable)
        GlossomAdsHandlerUtils.postDelayed(handler, retryCallback, sec * 1000)
    }

    override fun incrementRetryCount() {
        super.incrementRetryCount()

        val context = AdfurikunSdk.getAppContext()

        // 失敗イベント用のリトライ回数をインクリメント
        val failedRetryCount = GlossomAdsPreferencesUtil.getInt(context, prefName, "failed_retry_count", 0) + 1
        GlossomAdsPreferencesUtil.setInt(context, prefName, "failed_retry_count", failedRetryCount)
    }

    /**
     * The queue work runs on handler. If handler is null, or an exception is swallowed there, the
     * event is not stored.
     */
    fun enqueue(url: String?, uniqueId: String?, retryCount: Int, pramString: String?, method: Int) {
        val sendEvent = resendMinInterval
        if(sendEvent <= 0){
            return
        }
        handler?.post {
            try {
                queue?.let {
                    val data = HashMap<String, String>()
                    // A null url is stored as an empty string, and blank uniqueId and pramString
                    // are left out.
                    data["url"] = url ?: ""
                    if (!uniqueId.isNullOrBlank()) {
                        data["uniqueId"] = uniqueId
                    }
                    if (httpMethod == GlossomAdsLoader.HttpMethod.POST && !pramString.isNullOrBlank()) {
                        data["pramString"] = pramString
                    }
                    data["retryCount"] = retryCount.toString()
                    // With resendMinInterval 60, an event enqueued at time T becomes loadable at T
                    // + 60000 ms.
                    data["next_retry_time"] = (System.currentTimeMillis() + sendEvent * 1000).toString()
                    data["bodyCompression"] = method.toString()
                    it.add(JSONObject(data))

                    // サイズ超過時はトリムする
                    trimQueue(it)
                }
            }catch (e: Exception){
                // do nothing
            }
        }
    }

    override fun prepareNextEvent() {
        // 最小間隔を迎えているかのチェックはloadNextEventで行う

        // 再送最小間隔が0以下の場合、全削除する
        if(resendMinInterval <= 0){
            clearAllData()
        }

        // サイズ超過時はトリムする
        trimQueue(queue)
        sendNext()
    }

    override fun loadNextEvent(): JSONObject? {
        synchronized(this) {
            val event = super.loadNextEvent()
            event ?: return null

            // If next_retry_time is missing, the fallback -1 is always in the past, so the event
            // goes at once. A blank value holds it back.
            val next = event.optString("next_retry_time", "-1") ?: "-1"
            if (next.isNullOrBlank()) {
                return null
            } else if (System.currentTimeMillis() >= next.toLong()) {
                return event
            }
            return null
        }
    }

    companion object
}
