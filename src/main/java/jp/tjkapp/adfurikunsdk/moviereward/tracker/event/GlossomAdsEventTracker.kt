/*
 * Sends the SDK's general events through the base tracker, set to POST with 10 retries, a 2-second
 * backoff and a queue size of 4. It also keeps a second file-backed queue named discarded_event.
 * addDiscardedEvent stores parameter strings there, trimDiscardedQueue keeps that queue within its
 * limits, and sendDiscardedEvent drains it into AdfurikunApplicationLogSender. All work on that
 * queue is posted to the base tracker's handler, and clearEventData empties both queues.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunApplicationLogSender
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

import org.json.JSONObject

class GlossomAdsEventTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.EVENT, "GlossomAdsLibrary_Event",
    "event", "glossomAdsLibraryEvent",
    10,
    2,
    4, GlossomAdsLoader.HttpMethod.POST) {

    // 破棄があった際に送信したいイベントを保存するキュー
    private var discardedQueue: GlossomAdsFileBasedQueue? = GlossomAdsFileBasedQueue.getInstance(
        "discarded_event",
        AdfurikunSdk.getAppContext(),
        handler,
        object: GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener{
            // Once the queue has been restored from its file, it is trimmed at once, so an
            // oversized saved queue is cut back.
            override fun onComplete() {
                trimDiscardedQueue()
            }
        }
    )

    /**
     * This keeps the newest remainQueuePercentage percent when the entry count or the file size is
     * over its limit. With 50 entries at 60 percent, fitCount is 30 and removeCount is 20. At 0
     * percent or less the queue is emptied. When fitCount rounds down to 0, as with 1 entry at 60
     * percent, nothing is removed.
     */
    private fun trimDiscardedQueue() {
        try {
            discardedQueue ?: return
            val disQueue = discardedQueue!!
            // サイズをオーバーしていたらトリムする
            if (isQueueOverSize(disQueue) || isQueueFileOversize(disQueue)) {
                val percentage = remainQueuePercentage
                if (percentage <= 0) {
                    disQueue.clear()
                    return
                }
                val originalCount = disQueue.size()
                val fitCount = (originalCount * percentage / 100.toFloat()).toInt()
                val removeCount = originalCount - fitCount
                if (removeCount > 0 && fitCount > 0) {
                    // The oldest removeCount entries are dropped and the newest fitCount kept.
                    repeat(removeCount) { disQueue.poll() }
                    // The kept entries are read out, the queue is cleared, and they are written
                    // back in the same order.
                    val adList = ArrayList<JSONObject>()
                    repeat(fitCount) {
                        disQueue.poll()?.let {
                            adList.add(it)
                        }
                    }
                    disQueue.clear()
                    for (item in adList) {
                        item?.let { disQueue.add(it) }
                    }
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    fun addDiscardedEvent(eventInfo: String) {
        handler?.post {
            try {
                discardedQueue ?: return@post
                // アプリケーションログイベント
                val data = HashMap<String, String>()
                // Only the raw eventInfo string is stored. It is parsed as JSON only when it is
                // sent.
                data["pramString"] = eventInfo
                discardedQueue!!.add(JSONObject(data))

                // サイズ超過時はトリムする
                trimDiscardedQueue()
            } catch (e: Exception) {
                // do nothing
            }
        }
    }

    @Synchronized
    fun sendDiscardedEvent() {
        handler?.post {
            try {
                discardedQueue ?: return@post
                if (discardedQueue!!.size() > 0) {
                    // 廃棄されたイベントを取り出して送信する
                    var event = discardedQueue!!.poll()
                    while (event != null) {
                        val params = JSONObject(event.optString("pramString", ""))
                        val jsonString = params.toString()
                        if (!jsonString.isNullOrBlank()) {
                            val adId = params.optString("id", "")
                            // A missing sdk_time_ms falls back to the time of sending. An entry
                            // without application_log is removed without being sent.
                            val curTimeMilli = params.optLong("sdk_time_ms", System.currentTimeMillis())
                            val appEvents = params.optJSONArray("application_log")
                            if (appEvents != null) {
                                AdfurikunApplicationLogSender.sendEvent(appEvents, adId, curTimeMilli)
                            }
                        }
                        // 送信後、次の行を取り出す
                        event = discardedQueue!!.poll()
                    }
                }
            } catch (e: Exception) {
                // do nothing
            }
        }
    }

    private val discardedEventName = "discarded_event"

    private var eventParams = HashMap<String, String>()

    override fun clearEventData() {
        super.clearEventData()
        try {
            // discarded_eventに残っているイベントも全削除
            discardedQueue?.clear()
        } catch (e: Exception) {
            // do nothing
        }
    }

    fun sendEvent(eventName: String, params: JSONObject?) {
        // A null params object is passed on as a null string.
        sendEvent(eventName, params?.toString())
    }

    fun sendEvent(eventName: String, params: JSONObject?, uniqueId: String? = null, bodyCompression: Int = 0) {
        sendEvent(eventName, params?.toString(), uniqueId, bodyCompression)
    }

}
