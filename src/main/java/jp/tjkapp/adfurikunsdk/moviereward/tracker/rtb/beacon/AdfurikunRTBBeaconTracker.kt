/*
 * Sends RTB beacons through one shared primary tracker and passes every event that runs out of
 * retries to a failed-event tracker held in the same singleton, so all callers share both queues.
 * Each tracker reports through its own listener. Start, retry and finish callbacks are only
 * logged, while onMaxRetryCount on either listener enqueues into the failed tracker. Listeners are
 * attached once, on first access to the object.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

object AdfurikunRTBBeaconTracker {

    private val logTag = "AdfurikunRTBBeaconTracker"
    private var beaconTracker = GlossomAdsRTBBeaconTracker()
    private var failedBeaconTracker = GlossomAdsFailedRTBBeaconTracker()
    private var initialized: Boolean = false

    /**
     * Receives callbacks from beaconTracker. Only onMaxRetryCount changes state: it forwards the
     * URL, event id and error details to failedBeaconTracker.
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
            failedBeaconTracker.enqueue(eventUrl, eventId, errorCode, errorMessage, errorStatus)
        }
    }

    /**
     * Receives callbacks from failedBeaconTracker itself, so an event that exhausts its retries
     * here is enqueued back into the same tracker.
     */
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
            failedBeaconTracker.enqueue(eventUrl, eventId, errorCode, errorMessage, errorStatus)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so placing this
     * block after both listeners means init() registers listeners that already exist. The
     * initialized flag then turns any later public init() call into a no-op.
     */
    init {
        init()
    }

    fun clearEventData() {
        beaconTracker.clearEventData()
        failedBeaconTracker.clearEventData()
    }

    fun init() {
        if (initialized) {
            return
        }

        //取り終わった時に呼ばれるリスナーの登録
        beaconTracker.setGlossomAdsEventListener(trackerListener)
        failedBeaconTracker.setGlossomAdsEventListener(failedTrackerListener)
        initialized = true
    }

    /**
     * Returns false only when beaconTracker.sendEvent throws synchronously. A true result means
     * the request was handed to the tracker, not that it was delivered; the delivery result is
     * reported only through trackerListener. appId is passed on as the tracker's uniqueId.
     */
    fun sendEvent(url: String, appId: String, body: String): Boolean {
        return try {
            beaconTracker.sendEvent(url, appId, body)
            true
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
            false
        }
    }
}
