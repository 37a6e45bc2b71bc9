/*
 * Queues outgoing HTTP requests in a file-backed queue and sends them one at a time on a dedicated
 * handler thread, retrying failures with a growing delay. sendEvent appends a JSON record on the
 * handler thread and calls sendNext, which peeks the head into currentEvent, marks the tracker
 * RUNNING and starts a loader in doSend. The loader's finish listener either schedules a retry or
 * calls onSendFinished, which removes the record and posts the next send. When the main queue
 * passes its count or file-size limit, trimQueue parks its newest part in timestamped backup
 * queues that loadNextEvent drains back once the main queue is empty. For the EVENT type, POST
 * bodies are enriched with running statistics that are cleared after each send.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDataLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsResponse
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the tuning values: sendIntervalSec throttles identical consecutive requests,
 * retryBackoffSec is multiplied by the attempt count for the retry delay, and maxRetryCount caps
 * the failures per record before it is dropped.
 */
internal abstract class GlossomAdsEventTrackerBase(
    private val trackerType: TrackerType,
    private val prefName: String,
    private val queueName: String,
    private val eventHandlerName: String,
    private val sendIntervalSec: Int,
    private val retryBackoffSec: Int,
    private val maxRetryCount: Int,
    private val httpMethod: GlossomAdsLoader.HttpMethod)
{
    /**
     * IDLE lets sendNext start a request. RUNNING blocks it while a request or its retry is
     * pending. PAUSE, set only through setState, blocks sending and stops onSendFinished from
     * posting the next send.
     */
    protected enum class TrackerStat {
        IDLE, RUNNING, PAUSE
    }
    /**
     * Only EVENT gets statistics attached to its body and an event id read from it; the other
     * types send their parameters unchanged.
     */
    enum class TrackerType {
        EVENT ,
        BEACON ,
        TRACKING
    }

    /**
     * Reference point for the runtime statistic, reported in whole seconds since this tracker was
     * created.
     */
    private val startTimeMillis: Long = System.currentTimeMillis()
    /**
     * Counts restore callbacks from the main queue and from every backup queue found in init.
     */
    private var restoredQueueCount = 0
    private fun isSendBlocked(): Boolean {
        // While paused or offline, sendNext and retrySend simply return, so a later sendEvent or
        // posted send has to restart sending.
        return state == TrackerStat.PAUSE ||
                !GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)
    }
    private fun onQueueRestored() {
        restoredQueueCount++
        if (restoredQueueCount == (backupQueues.size + 1)) {
            prepareNextEvent()
        }
    }
    /**
     * The head is only peeked while in flight, never polled, so it leaves the queue only here,
     * after a completed send or when retrying is given up.
     */
    private fun removeCurrentEvent() {
        currentEvent?.let {
            queue?.remove(it)
        }
        currentEvent = null
    }
    /**
     * Time of the last attempt that had a non-blank URL, used by sendNext to throttle repeats;
     * resetState zeroes it.
     */
    private var lastSendTimeMillis: Long = 0
    /**
     * Start of the current request, used to compute lastLatency in seconds.
     */
    private var sendStartTimeMillis: Long = 0
    /**
     * Successful sends with a non-blank URL, reported as increment_count.
     */
    private var incrementCount = 0
    /**
     * Records that reached the retry limit with a non-blank URL; subclasses may overwrite it
     * through setFailedEventCount.
     */
    private var failedEventCount = 0
    private var lastLatency = 0f
    /**
     * Backup queue names are this prefix plus a millisecond timestamp; init finds existing ones by
     * this prefix and the .q suffix.
     */
    private var backupQueuePrefix = queueName + "_backup_"
    /**
     * maxFileSize is compared in megabytes and maxQueueingSize in records; both are read once in
     * init.
     */
    private val maxFileSize: Float
    private val maxQueueingSize: Int
    /**
     * Percentage of records that trimQueue moves into a backup queue; zero or less makes trimming
     * discard the whole queue and prepareNextEvent drop every backup queue.
     */
    private val remainQueuePercentage: Int
    /**
     * Kept in insertion order, so loadNextEvent restores the oldest backup first.
     */
    private val backupQueues = ConcurrentLinkedQueue<GlossomAdsFileBasedQueue>()
    /**
     * The last* fields hold the latest success and failure details until attachStatistics reports
     * and clears them.
     */
    private var lastEventId = ""
    private var lastEventType = ""
    private var lastFailedEventId = ""
    private var lastFailedEventType = ""
    private var lastErrorReason = ""

    // インターフェース
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onFinishEvent(url: String?, result: Boolean, uniqueId: String?)
        fun onRetryEvent(url: String?, retryCount: Int, code: Int, isTimeOut: Boolean, uniqueId: String?)
        fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, pramString: String?, bodyCompression: Int)
    }

    private var state = TrackerStat.IDLE

    private var handler: Handler? = null

    private var eventListener: GlossomAdsEventListener? = null

    private var queue: GlossomAdsFileBasedQueue? = null

    /**
     * The record being sent or retried; it is the peeked queue head and carries the in-memory
     * retry count.
     */
    private var currentEvent: JSONObject? = null

    /**
     * Created on first use and shared by every loader this tracker starts.
     */
    private var loadFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * Empty string when the record has no unique id; null only when there is no current record.
     */
    protected fun getCurrentUniqueId(): String? = currentEvent?.optString(KEY_UNIQUE_ID, "")

    /**
     * Reads the id field from the POST parameter JSON; non-EVENT trackers, blank parameters and
     * unparsable JSON all yield an empty string.
     */
    private fun getCurrentEventId(): String {
        var eventId = ""
        try {
            if (trackerType != TrackerType.EVENT) {
                return ""
            }
            val pramString = getPramString() ?: ""
            if (pramString.isNotBlank()) {
                eventId = JSONObject(pramString).optString("id", "") ?: ""
            }
        } catch (e: JSONException) {
        }
        return eventId
    }

    /**
     * Runs once every queue has been restored: it drops backups when the percentage disables them,
     * trims the main queue to its limits and preloads the head into currentEvent without sending
     * it.
     */
    protected open fun prepareNextEvent() {
        if (0 >= remainQueuePercentage) {
            clearBackupQueues()
        }
        trimQueue(queue)

        currentEvent = loadNextEvent()
    }
    
    protected fun setFailedEventCount(count: Int) {
        failedEventCount = count
    }

    /**
     * Subclasses pause or resume with this; returning to IDLE does not by itself trigger a send.
     */
    protected fun setState(state: TrackerStat) {
        this.state = state
    }

    /**
     * Called when no record is left, so the next request is not throttled against an old send
     * time.
     */
    private fun resetState() {
        lastSendTimeMillis = 0
        state = TrackerStat.IDLE
    }

    protected open fun onSendFinished() {
        removeCurrentEvent()
        // The stored response code and timeout flag are reset so a retry of the next record does
        // not report this record's values.
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, prefName, "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, prefName, "is_timeout", false)

        // The record is already removed; a paused tracker posts nothing, so sending waits for a
        // later sendNext call.
        if (state == TrackerStat.PAUSE) {
            return
        }

        state = TrackerStat.IDLE
        // Removing before posting keeps at most one pending send callback.
        getHandler()?.removeCallbacks(sendRunnable)
        getHandler()?.post(sendRunnable)
    }

    protected open fun scheduleRetry() {
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            return
        }

        // 上限回数を超えたら停止
        state = TrackerStat.RUNNING
        // Read before incrementing, so it equals the failures before this one. With maxRetryCount
        // 3 a record is sent four times: failures at counts 0, 1 and 2 are retried, the failure at
        // count 3 gives up.
        val retryCount = getRetryCount()

        incrementRetryCount()

        // Counted once per record, at the failure that reaches the limit, and only when the record
        // has a URL.
        if (retryCount == maxRetryCount && !getUrl().isNullOrBlank()) {
            failedEventCount++
        }

        // Giving up reports a failed finish and the retry limit, then removes the record through
        // the same path as a completed send.
        if (retryCount >= maxRetryCount) {
            eventListener?.let {
                val url = GlossomAdsUtils.decode(getUrl())
                if (!url.isNullOrBlank()) {
                    it.onFinishEvent(url, false, getCurrentUniqueId())
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
                it.onMaxRetryCount(getUrl(), getCurrentUniqueId(), retryCount, getPramString(), getBodyCompression())
            }
            onSendFinished()
            return
        } else if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            return
        }

        // リトライ間隔を延ばす
        val triggerTimeMillis = retryBackoffSec * retryCount * 1000

        LogUtil.v("adfurikun", "wait before retry event(${triggerTimeMillis / 1000} sec)")
        // Cancels any earlier retry so only one is pending.
        getHandler()?.removeCallbacks(retryRunnable)
        GlossomAdsHandlerUtils.postDelayed(getHandler(), retryRunnable, triggerTimeMillis.toLong())
    }

    /**
     * Returns currentEvent until onSendFinished clears it, so retries and throttled sends reuse
     * the same record. Otherwise it peeks the main queue head; when the main queue is empty it
     * moves every record of the oldest backup queue into it, empties that backup, and peeks again.
     */
    @Synchronized
    protected open fun loadNextEvent(): JSONObject? {
        var nextEvent = currentEvent
        if (nextEvent == null) {
            nextEvent = if (queue != null && queue!!.size() > 0) {
                queue!!.peek()
            } else {
                null
            }
            if (nextEvent == null && backupQueues.isNotEmpty()) {
                backupQueues.poll()?.let {
                    for (storedEvent in it) {
                        queue?.add(storedEvent)
                    }
                    it.clear()
                }
                if (queue != null && queue!!.size() > 0) {
                    nextEvent = queue!!.peek()
                }
            }
        }
        return nextEvent
    }

    /**
     * Runnables are kept as fields so removeCallbacks can cancel earlier postings of the same one.
     */
    private val sendRunnable = Runnable {
        sendNext()
    }

    private val retryRunnable = Runnable {
        retrySend()
    }

    fun sendEvent(url: String?, pramString: String?, uniqueId: String? = null, bodyCompression: Int = 0) {
        // Adding the record and the send attempt run on the handler thread, in the order sendEvent
        // was called.
        getHandler()?.post {
            try {
                queue?.let { q ->
                    val eventMap = HashMap<String, String>().apply {
                        put(KEY_URL, url ?: "")
                        uniqueId?.let {
                            if (it.isNotBlank()) {
                                put(KEY_UNIQUE_ID, uniqueId)
                            }
                        }
                        if (httpMethod == GlossomAdsLoader.HttpMethod.POST &&
                            !pramString.isNullOrBlank())
                                put(KEY_PRAM_STRING, pramString)
                        put(KEY_BODY_COMPRESSION, bodyCompression.toString())
                    }

                    q.add(JSONObject(eventMap))
                    // Trimming right after each add keeps the queue within its limits even while
                    // sending is blocked.
                    trimQueue(q)
                }
            } catch (e: Exception) {
            }
              // Runs even when building or storing the record failed, so records already queued
              // still get sent.
              sendNext()
        }
    }

    /**
     * Only APP_INIT events with an ext object change: six key/value entries with queue file counts
     * are appended to ext.information, which is created when missing. The object is changed in
     * place, so the caller's event is updated.
     */
    private fun addAppInitInfo(json: JSONObject?): JSONObject? {
        if (json != null && json.optString("type") == AdInfoEvent.EventType.APP_INIT.key) {
            val ext = json.optJSONObject("ext")
            ext?.let { extJson ->
                val information = extJson.optJSONArray("information") ?: JSONArray()
                information.put(JSONObject().put("key", "event_file_count")
                    .put("value", GlossomAdsUtils
                        .getEventFileCount("event").toString()))

                information.put(
                    JSONObject().put("key","event_failed_file_count")
                    .put(
                        "value",
                        GlossomAdsUtils.getEventFileCount("event_failed").toString())
                )
                information.put(
                    JSONObject().put("key","rtb_beacon_file_count")
                    .put(
                        "value",
                        GlossomAdsUtils.getEventFileCount("beacon").toString())
                )
                information.put(
                    JSONObject().put("key","rtb_beacon_failed_file_count")
                    .put(
                        "value",
                        GlossomAdsUtils.getEventFileCount("beacon_failed").toString())
                )
                information.put(
                    JSONObject().put("key","rtb_tracking_data_file_count")
                    .put(
                        "value",
                        GlossomAdsUtils.getEventFileCount("tracking").toString())
                )

                information.put(JSONObject().put("key","rtb_tracking_data_failed_file_count")
                    .put(
                        "value",
                        GlossomAdsUtils.getEventFileCount("tracking_failed").toString())
                )
                extJson.put("information", information)
            }
        }
        return json
    }

    /**
     * For EVENT trackers the POST body is parsed, stamped with event_send_time in seconds, and its
     * event object gets status and statistics blocks; the body is re-serialized only when an event
     * object exists, and a parse error leaves it as given.
     */
    private fun attachStatistics(pramString: String?): String? {
        var pramString = pramString
        try {
            if (trackerType != TrackerType.EVENT) {
                return pramString
            }
            if (!pramString.isNullOrBlank()) {
                val eventObj = JSONObject(pramString)

                eventObj.put("event_send_time", System.currentTimeMillis() / 1000)

                val event = eventObj.optJSONObject("event")

                event?.let {
                    addAppInitInfo(it)

                    val status = JSONObject()
                    status.put("last_error_reason", lastErrorReason)
                    status.put("retry_count", getRetryCount())

                    it.put("status", status)

                    val statistics = JSONObject()
                    // Whole seconds since creation: 125,400 ms gives 125.
                    statistics.put("runtime", ((System.currentTimeMillis() - startTimeMillis) / 1000f).toInt())
                    statistics.put("increment_count", incrementCount)
                    statistics.put("failed_event_count", failedEventCount)
                    statistics.put("last_failed_event_id", lastFailedEventId)
                    statistics.put("last_failed_event_type", lastFailedEventType)
                    statistics.put("last_latency", lastLatency)
                    statistics.put("last_event_id", lastEventId)
                    statistics.put("last_event_type", lastEventType)
                    statistics.put("queuing_event_count", queue?.size() ?: 0)

                    it.put("statistics", statistics)

                    // Each value is reported once; after clearing, the next body reports only what
                    // happens after this send.
                    lastFailedEventId = ""
                    lastFailedEventType = ""
                    lastEventId = ""
                    lastEventType = ""
                    lastErrorReason = ""

                    pramString = eventObj.toString()
                }
            }
        } catch (e: JSONException) {
        }

        return pramString
    }

    /**
     * Tells whether the newly loaded record repeats the previous one: the URL must match, plus the
     * parameters for POST. Without a previous record it is never a repeat.
     */
    private fun isSameRequest(prevRequest: JSONObject?): Boolean {
        return if (null == prevRequest || null == currentEvent) {
            false
        } else {
            val urlEquals = prevRequest.optString(KEY_URL, "") == getUrl()

            if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                urlEquals && prevRequest.optString(KEY_PRAM_STRING, "") == getPramString()
            } else {
                urlEquals
            }
        }
    }

    protected fun isQueueOverSize(queue: GlossomAdsFileBasedQueue): Boolean = queue.size() > maxQueueingSize

    protected fun isQueueFileOversize(queue: GlossomAdsFileBasedQueue): Boolean {
        val queueFile = File(queue.filePath)
        if (!queueFile.exists()) {
            return false
        }
        // Kilobytes are compared against maxFileSize times 1024, so maxFileSize is in megabytes:
        // with 1.5 the limit is 1536 KB. A missing file never counts as oversize.
        return queueFile.length() / 1024.0 > maxFileSize * 1024.0
    }

    private fun createBackupQueue(): GlossomAdsFileBasedQueue {
        val backupQueueName = backupQueuePrefix + System.currentTimeMillis()
        // Its restore listener does nothing, so queues created at runtime never count toward
        // onQueueRestored.
        return GlossomAdsFileBasedQueue.getInstance(backupQueueName, AdfurikunSdk.appContext, getHandler(),
            object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                }
            })
    }

    protected fun trimQueue(targetQueue: GlossomAdsFileBasedQueue?) {
        if (targetQueue == null) {
            return
        }

        try {
            if (isQueueOverSize(targetQueue) || isQueueFileOversize(targetQueue)) {
                if (0 >= remainQueuePercentage) {
                    targetQueue.clear()
                    return
                }
                val total = targetQueue.size()
                // With 100 records at 30 percent, numberOfRequestDump is 30 and
                // numberOfRequestBackup 70. The 70 oldest are polled into memory, the next 30, the
                // newest, go to a new backup queue, and the 70 are re-added in order, so the main
                // queue keeps its oldest records.
                val numberOfRequestDump = (total * remainQueuePercentage / 100f).toInt()
                val numberOfRequestBackup = total - numberOfRequestDump
                // Small queues are left alone when either part truncates to zero, for example 3
                // records at 30 percent give 0.9, which becomes 0.
                if (numberOfRequestBackup <= 0 || numberOfRequestDump <= 0) {
                    return
                }
                val dumpRequests: MutableList<JSONObject> = ArrayList()
                for (i in 0 until numberOfRequestBackup) {
                    val requestJson = targetQueue.poll()
                    if (requestJson != null) {
                        dumpRequests.add(requestJson)
                    }
                }
                val backupQueue = createBackupQueue()
                for (i in 0 until numberOfRequestDump) {
                    val requestJson = targetQueue.poll()
                    if (requestJson != null) {
                        backupQueue.add(requestJson)
                    }
                }
                backupQueues.add(backupQueue)
                for (requestJson in dumpRequests) {
                    targetQueue.add(requestJson)
                }
            }
        } catch (e: Exception) {
        }
    }

    protected fun sendNext() {
        // Only one request is in flight at a time; a RUNNING tracker waits for onSendFinished or
        // the retry runnable.
        if (TrackerStat.RUNNING == state || isSendBlocked()) {
            return
        }

        val prevEvent = currentEvent
        currentEvent = loadNextEvent()
        currentEvent?.let {
            val sameRequest = isSameRequest(prevEvent)
            // Throttles identical consecutive requests: with sendIntervalSec 10, a repeat 3
            // seconds after the last send is posted again after the full 10 seconds, not the
            // remaining 7.
            val shouldWait = (sameRequest && System.currentTimeMillis() < lastSendTimeMillis + sendIntervalSec * 1000)

            if (shouldWait) {
                // Same request within the send interval: reschedule
                getHandler()?.removeCallbacks(sendRunnable)
                GlossomAdsHandlerUtils.postDelayed(getHandler(), sendRunnable, (sendIntervalSec * 1000).toLong())
                state = TrackerStat.IDLE
                return
            }

           state = TrackerStat.RUNNING

            doSend()
        } ?: let {
            // Nothing left to send: the tracker goes idle and forgets the last send time.
            resetState()
        }
    }

    private fun doSend() {
        val url = getUrl()
        if (!url.isNullOrBlank()) {
            // Records without a URL do not update the throttle timestamp.
            lastSendTimeMillis = System.currentTimeMillis()
        }
        val decodedUrl = GlossomAdsUtils.decode(getUrl())
        eventListener?.onStartEvent(decodedUrl, getCurrentUniqueId())

        // A record whose URL decodes to nothing cannot be sent; it is reported as failed and
        // removed without any retry.
        if (decodedUrl.isNullOrBlank()) {
            eventListener?.onFinishEvent("", false, getCurrentUniqueId())
            onSendFinished()
            return
        }

        AdfurikunSdk.appContext?.let {
            getUrl()?.let {
                if (!it.isBlank()) {
                    sendStartTimeMillis = System.currentTimeMillis()
                }
            }
            // Only POST loaders get a body, with statistics attached for EVENT trackers; both
            // loaders get the same 15000 values and the record's compression flag.
            val loader = if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                val pramString = attachStatistics(getPramString())
                GlossomAdsDataLoader(getHandler(), getLoadFinishListener(), decodedUrl, httpMethod, pramString, 15000, 15000, getBodyCompression())
            } else {
                GlossomAdsDataLoader(getHandler(), getLoadFinishListener(), decodedUrl, httpMethod, 15000, 15000, getBodyCompression())
            }

            // When the loader does not start, the record stays current and queued and a send is
            // posted after one second; this path leaves the retry count unchanged.
            if (!loader.load()) {
                eventListener?.let {
                    val decodedUrl = GlossomAdsUtils.decode(decodedUrl)
                    if (!decodedUrl.isNullOrBlank()) {
                        it.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                    } else {
                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                    }
                }
                loader.cancel()

                state = TrackerStat.IDLE

                getHandler()?.removeCallbacks(sendRunnable)
                GlossomAdsHandlerUtils.postDelayed(getHandler(), sendRunnable, 1 * 1000L)
            }
        }
    }

    private fun retrySend() {
        if (isSendBlocked()) {
            return
        }

        val retryCount = getRetryCount()

        // Response code and timeout flag were saved by the failure path of the finish listener; -1
        // and false mean nothing was saved.
        val responseCode = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, prefName, "response_code", -1)
        val isTimeOut = GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.appContext, prefName, "is_timeout", false)
        eventListener?.let {
            val decodedUrl = GlossomAdsUtils.decode(getUrl())
            if (!decodedUrl.isNullOrBlank()){
                it.onRetryEvent(decodedUrl, retryCount, responseCode, isTimeOut, getCurrentUniqueId())
            } else {
                LogUtil.v("adfurikun", "retry event failed. decoded url is null")
            }
        }

        LogUtil.v("adfurikun", "retry event request (url = ${GlossomAdsUtils.decode(getUrl())}, count = $retryCount)")
        // Resends currentEvent, whose retry count scheduleRetry has already raised.
        doSend()
    }

    protected open fun incrementRetryCount() {
        val retryCount =  getRetryCount() + 1
        // The count lives in the record's JSON as a string, so it belongs to that record alone and
        // is gone once the record is removed.
        currentEvent?.put(KEY_RETRY_COUNT, retryCount.toString())
    }

    private fun clearQueue() {
        queue?.let {
            it.clear()
        }
    }
    private fun clearBackupQueues() {
        // Each backup queue's contents are cleared before the list of backups is emptied.
        for (backupQueue in backupQueues) {
            backupQueue.clear()
        }
        backupQueues.clear()
    }
    /**
     * Public entry that drops every queued and backed-up record, ignoring errors; currentEvent is
     * not cleared.
     */
    open fun clearEventData() {
        try {
            clearAllData()
        } catch (e: Exception) {
        }
    }

    protected fun clearAllData() {
        try {
            clearQueue()
            clearBackupQueues()
        } catch (e: Exception) {
        }
    }

    protected fun getBodyCompression(): Int {
        var bodyCompression = 0
        try {
            // Defaults to 0 when there is no record, no flag or a non-numeric value.
            val compressionStr = currentEvent?.optString(KEY_BODY_COMPRESSION, "0") ?: "0"
            if (!compressionStr.isNullOrBlank()) {
                bodyCompression = compressionStr.toInt()
            }
        } catch (e: Exception) {
            // do nothing
        }
        return bodyCompression
    }

    protected fun getHandler(): Handler? {
        // Lazily starts a single HandlerThread named eventHandlerName; queues, sends and retries
        // all post to its looper.
        if (handler == null) {
        val handlerThread = HandlerThread(eventHandlerName)
        handlerThread.start()
            handler = Handler(handlerThread.looper)
        }
        return handler
    }

    protected fun getPramString(): String? = currentEvent?.optString(KEY_PRAM_STRING, "")

    protected fun getUrl(): String? = currentEvent?.optString(KEY_URL, "")

    protected fun getFailedEventCount(): Int = failedEventCount

    protected fun getHttpMethod(): GlossomAdsLoader.HttpMethod = httpMethod

    protected fun getEventListener(): GlossomAdsEventListener? = eventListener

    protected fun getMaxRetryCount(): Int = maxRetryCount

    protected fun getPrefName(): String = prefName

    private fun getSendRunnable(): Runnable = sendRunnable

    protected fun getQueue(): GlossomAdsFileBasedQueue? = queue

    fun setGlossomAdsEventListener(eventListener: GlossomAdsEventListener?) {
        this.eventListener = eventListener
    }

    protected fun getRemainQueuePercentage(): Int = remainQueuePercentage

    protected fun getRetryBackoffSec(): Int = retryBackoffSec

    protected fun getRetryCallback(): Runnable {
        return retryRunnable;
    }

    protected fun getRetryCount(): Int {
        // Reads the string stored by incrementRetryCount; with no record the count is 0.
        return currentEvent?.optString(KEY_RETRY_COUNT, "0")?.toInt() ?: 0
    }

    protected fun getRetryRunnable(): Runnable = retryRunnable

    private fun getLoadFinishListener(): GlossomAdsLoader.OnLoaderFinishListener? {
        if (loadFinishListener == null) {
            loadFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(response: GlossomAdsResponse?) {
                    // A null response is handled as a failure with a blank URL and code 0.
                    val requestUrl = response?.requestUrl ?: ""
                    val responseCode = response?.responseCode ?: 0
                    val isTimeOut = response?.isTimeout ?: false
                    val isSuccess = response?.isSuccess ?: false
                    if (!requestUrl.isNullOrBlank()) {
                        // Latency in seconds: a request started 850 ms earlier gives 0.85.
                        lastLatency = ((System.currentTimeMillis() - sendStartTimeMillis))/ 1000f
                    }

                    if (isTimeOut || !isSuccess) {
                        // failed & retry
                        val errorMessage = response?.errorMessage ?: ""
                        LogUtil.v("adfurikun", "failed to send event url = ${GlossomAdsUtils.decode(requestUrl)}, reason = $errorMessage")
                        // Only failures with a request URL are retried: the code and timeout flag
                        // are saved for retrySend, and scheduleRetry takes over, so onSendFinished
                        // is skipped.
                        if (!requestUrl.isNullOrBlank()) {
                            lastErrorReason = errorMessage ?: ""
                            lastFailedEventId = getCurrentEventId()
                            lastFailedEventType = requestUrl
                            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, getPrefName(), "response_code", responseCode)
                            GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, getPrefName(), "is_timeout", isTimeOut)
                            scheduleRetry()
                            return
                        } else {
                            // A failure without a URL is reported once, and the record is then
                            // dropped by onSendFinished below.
                            getEventListener()?.let {
                                val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                                if (!decodedUrl.isNullOrBlank()) {
                                    it.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                                } else {
                                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                                }
                            }
                        }
                    } else {
                        // success
                        if (!requestUrl.isNullOrBlank()) {
                            // Success statistics keep the event id and use the request URL as the
                            // event type.
                            incrementCount ++
                            lastEventId = getCurrentEventId()
                            lastEventType = requestUrl
                        }

                        getEventListener()?.let {
                            val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                            if (!decodedUrl.isNullOrBlank()) {
                                it.onFinishEvent(decodedUrl, true, getCurrentUniqueId())
                            }else {
                                LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                            }
                        }

                        LogUtil.v("adfurikun", "send event url = " + GlossomAdsUtils.decode(requestUrl))
                    }

                    // Reached on success and on failures without a request URL; both remove the
                    // record and move on.
                    onSendFinished()
                }
            }
        }
        return loadFinishListener
    }

    /**
     * Runs after every property initializer above it, so backupQueuePrefix, backupQueues and the
     * runnables already exist when the queues are opened.
     */
    init {
        val fileUtil = FileUtil.Companion

        maxFileSize = fileUtil.getEventMaxFileSize()
        maxQueueingSize = fileUtil.getEventMaxQueueingSize()
        remainQueuePercentage = fileUtil.getRemainQueuePercentage()

        // Backup queue files already present under the prefix are reopened with a restore
        // listener, so each one counts toward onQueueRestored.
        val backupQueueNames = FileUtil.findMatchingFileNames(AdfurikunSdk.appContext, backupQueuePrefix, ".q")

        queue = GlossomAdsFileBasedQueue.getInstance(
            queueName,
            AdfurikunSdk.appContext, getHandler(),
            object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                    onQueueRestored()
                }
            })

        for (backupQueueName in backupQueueNames) {
            val backupQueue =
                GlossomAdsFileBasedQueue.getInstance(backupQueueName, AdfurikunSdk.appContext, getHandler(),
                    object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                    override fun onComplete() {
                        onQueueRestored()
                    }
                })
            backupQueues.add(backupQueue)
        }
    }
    companion object {
        /**
         * Keys of the stored record JSON; records already saved in queue files are read back by
         * these same names.
         */
        const val KEY_URL = "url"
        const val KEY_UNIQUE_ID = "uniqueId"
        const val KEY_PRAM_STRING = "pramString"
        const val KEY_RETRY_COUNT = "retryCount"
        const val KEY_BODY_COMPRESSION = "bodyCompression"
    }
}
