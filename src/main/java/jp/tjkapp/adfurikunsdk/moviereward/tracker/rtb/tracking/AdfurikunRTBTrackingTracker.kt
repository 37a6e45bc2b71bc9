/*
 * Sends RTB tracking URLs by GET through one shared primary tracker and passes any event that runs
 * out of retries to a failed-event tracker held in the same singleton. Start, retry and finish
 * callbacks on both listeners are only logged. onMaxRetryCount on either listener enqueues into
 * the failed tracker, so an event exhausted there is queued into it again. Callers pass a list of
 * URLs for one event id, and clearEventData empties both trackers.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

object AdfurikunRTBTrackingTracker {

    private val logTag = "AdfurikunRTBTrackingTracker"
    private var trackingTracker = GlossomAdsRTBTrackingTracker()
    private var failedTrackingTracker = GlossomAdsFailedRTBTrackingTracker()
    private var initialized: Boolean = false

    /**
     * Only onMaxRetryCount acts: it forwards the URL, event id and error details to
     * failedTrackingTracker.
     */
    private val trackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(eventUrl: String, eventId: String) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onStartEvent url= $eventUrl")
        }

        override fun onRetryEvent(
            eventUrl: String,
            retryCount: Int,
            errorStatus: Int,
            retryFlag: Boolean,
            eventId: String
        ) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onRetryEvent url= $eventUrl, retryCount= $retryCount")
        }

        override fun onFinishEvent(eventUrl: String, finishFlag: Boolean, eventId: String) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onFinishEvent url= $eventUrl, isSuccess= $finishFlag")
        }

        override fun onMaxRetryCount(eventUrl: String, eventId: String, errorCode: Int, errorMessage: String,
                                     errorStatus: Int) {
            failedTrackingTracker.enqueue(eventUrl, eventId, errorCode, errorMessage, errorStatus)
        }
    }

    private val failedTrackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(eventUrl: String, eventId: String) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onStartEvent url= $eventUrl")
        }

        override fun onRetryEvent(
            eventUrl: String,
            retryCount: Int,
            errorStatus: Int,
            retryFlag: Boolean,
            eventId: String
        ) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onRetryEvent url= $eventUrl, retryCount= $retryCount")
        }

        override fun onFinishEvent(eventUrl: String, finishFlag: Boolean, eventId: String) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onFinishEvent url= $eventUrl, isSuccess= $finishFlag")
        }

        override fun onMaxRetryCount(eventUrl: String, eventId: String, errorCode: Int, errorMessage: String,
                                     errorStatus: Int) {
            failedTrackingTracker.enqueue(eventUrl, eventId, errorCode, errorMessage, errorStatus)
        }
    }

    /**
     * This block comes after the listener properties, which are initialized in declaration order,
     * so init() registers listeners that already exist.
     */
    init {
        init()
    }

    fun clearEventData() {
        trackingTracker.clearEventData()
        failedTrackingTracker.clearEventData()
    }

    /**
     * Guarded by initialized, so repeated public calls never register the listeners again.
     */
    fun init() {
        if (initialized) {
            return
        }

        //取り終わった時に呼ばれるリスナーの登録
        trackingTracker.setGlossomAdsEventListener(trackerListener)
        failedTrackingTracker.setGlossomAdsEventListener(failedTrackerListener)
        initialized = true
    }

    /**
     * Turns a synchronous exception from trackingTracker.sendEvent into false. The delivery result
     * is reported only through trackerListener.
     */
    private fun sendEventSafely(url: String, eventId: String?): Boolean {
        return try {
            trackingTracker.sendEvent(url, eventId)
            true
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
            false
        }
    }

    /**
     * Sends every URL independently. An exception on one is caught in sendEventSafely, so the
     * remaining URLs are still sent, and the per-URL results are discarded. An empty list sends
     * nothing.
     */
    fun sendEvents(eventId: String?, urls: List<String>) {
        urls.forEach {
            sendEventSafely(it, eventId)
        }
    }
}
