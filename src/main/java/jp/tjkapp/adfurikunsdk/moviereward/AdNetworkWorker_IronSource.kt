/*
 * Adapts IronSource demand-only rewarded video and interstitial ads to the AdNetworkWorker base
 * class, turning IronSource callbacks into the base class's notify calls. IronSource holds one
 * demand-only listener per ad type, so the companion keeps one router per type plus synchronized
 * maps from instance id to each worker's listener; the router forwards every callback to the entry
 * for the instance id it carries. The expected order is initWorker (reads app_key and instance_id,
 * starts the SDK), preload (registers the worker in the map, starts a load), play (installs the
 * worker's own listener directly, shows the ad) and destroy (drops the map entry). The next
 * registration through the companion puts the router back in place. Lifecycle hooks pause
 * IronSource on the first activity created after play() and resume it when that activity is
 * destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.util.Collections
import java.util.HashMap

/**
 * One instance serves one IronSource instance id, read from the network params in initWorker;
 * whether it handles interstitial or rewarded ads follows isInterstitial throughout.
 */
internal open class AdNetworkWorker_IronSource(private val networkKey: String) : AdNetworkWorker() {
    companion object {
        /**
         * Cache for the rewarded router, so every registration hands IronSource the same object.
         */
        private var defaultRewardListener: ISDemandOnlyRewardedVideoListener? = null

        // Shared listener registered with IronSource; routes callbacks to the worker listener of the instance id
        private val getDefaultRewardListener: ISDemandOnlyRewardedVideoListener
            get() {
                // Builds the router on first use and keeps it in defaultRewardListener; later
                // reads return the cached object.
                return defaultRewardListener ?: run {
                    object : ISDemandOnlyRewardedVideoListener {
                        override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                            // A callback whose instance id has no entry, because it was never
                            // registered or was already removed, is silently dropped.
                            mRewardListenerList[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId)
                        }

                        override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdLoadFailed(instanceId, error)
                        }

                        override fun onRewardedVideoAdOpened(instanceId: String?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdOpened(instanceId)
                        }

                        override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdShowFailed(instanceId, error)
                        }

                        override fun onRewardedVideoAdClicked(instanceId: String?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdClicked(instanceId)
                        }

                        override fun onRewardedVideoAdClosed(instanceId: String?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdClosed(instanceId)
                        }

                        override fun onRewardedVideoAdRewarded(instanceId: String?) {
                            mRewardListenerList[instanceId]?.onRewardedVideoAdRewarded(instanceId)
                        }
                    }.also {
                        defaultRewardListener = it
                    }
                }
            }

        /**
         * Cache for the interstitial router, filled on first read of
         * getDefaultInterstitialListener.
         */
        private var defaultInterstitialListener: ISDemandOnlyInterstitialListener? = null

        // Shared listener registered with IronSource; routes callbacks to the worker listener of the instance id
        private val getDefaultInterstitialListener: ISDemandOnlyInterstitialListener
            get() {
                // Same lazy build-and-cache pattern as the rewarded router; an unknown instance id
                // drops the callback.
                return defaultInterstitialListener ?: run {
                    object : ISDemandOnlyInterstitialListener {
                        override fun onInterstitialAdReady(instanceId: String?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdReady(instanceId)
                        }

                        override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdLoadFailed(instanceId, error)
                        }

                        override fun onInterstitialAdOpened(instanceId: String?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdOpened(instanceId)
                        }

                        override fun onInterstitialAdClosed(instanceId: String?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdClosed(instanceId)
                        }

                        override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdShowFailed(instanceId, error)
                        }

                        override fun onInterstitialAdClicked(instanceId: String?) {
                            mInterstitialListenerList[instanceId]?.onInterstitialAdClicked(instanceId)
                        }
                    }.also {
                        defaultInterstitialListener = it
                    }
                }
            }

        /**
         * Keys are instance ids, values are per-worker listeners; the maps are synchronized
         * because IronSource callbacks and worker calls may run on different threads.
         */
        private val mRewardListenerList = Collections.synchronizedMap(HashMap<String?, ISDemandOnlyRewardedVideoListener>())
        private val mInterstitialListenerList = Collections.synchronizedMap(HashMap<String?, ISDemandOnlyInterstitialListener>())

        /**
         * Removing the entry lets a later setInterstitialListener for the same id store a new
         * listener, since registration never overwrites an existing entry. Any exception is
         * swallowed.
         */
        fun removeInterstitialListener(instanceId: String?) {
            try {
                mInterstitialListenerList.remove(instanceId)
            } catch (e: Exception) {
            }
        }

        /**
         * Rewarded counterpart of removeInterstitialListener; a null or unknown id just leaves the
         * map unchanged.
         */
        fun removeRewardListener(instanceId: String?) {
            try {
                mRewardListenerList.remove(instanceId)
            } catch (e: Exception) {
            }
        }

        /**
         * Stores the worker's listener under its instance id, then registers the shared router
         * with IronSource.
         */
        fun setInterstitialListener(instanceId: String?, listener: ISDemandOnlyInterstitialListener?) {
            try {
                // The first listener registered for an instance id wins, and later calls with the
                // same id keep it until that entry is removed. Null or blank ids are never
                // stored.
                if (instanceId.isNullOrBlank() || listener == null) {
                    return
                }
                // Example: worker A registers "x", then worker B registers "x"; callbacks for "x"
                // still reach A until removeInterstitialListener("x") runs.
                if (!mInterstitialListenerList.containsKey(instanceId)) {
                    mInterstitialListenerList[instanceId] = listener
                }
                // The router is passed again on each registration, so it becomes the
                // IronSource demand-only interstitial listener again after play() has replaced it.
                IronSource.setISDemandOnlyInterstitialListener(getDefaultInterstitialListener)
            } catch (e: Exception) {
            }
        }

        /**
         * Rewarded counterpart of setInterstitialListener, with the same first-wins rule and the
         * same silent handling of exceptions.
         */
        fun setRewardListener(instanceId: String?, listener: ISDemandOnlyRewardedVideoListener?) {
            try {
                // A blank id or null listener returns before the router is re-registered.
                if (instanceId.isNullOrBlank() || listener == null) {
                    return
                }
                // An existing entry is kept, so a second worker with the same id gets no callbacks
                // while the first entry is still present.
                if (!mRewardListenerList.containsKey(instanceId)) {
                    mRewardListenerList[instanceId] = listener
                }
                // The router is passed again on each registration, so it becomes the
                // IronSource demand-only rewarded listener again after play() has replaced it.
                IronSource.setISDemandOnlyRewardedVideoListener(getDefaultRewardListener)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Set from the instance_id param in initWorker; it stays null when initWorker exits early, and
     * IronSource calls then receive null.
     */
    private var instanceId: String? = null

    override fun getAdNetworkKey() = networkKey

    override fun getAdNetworkName() = "IronSource"

    /**
     * Cache so preload and play pass the same listener object each time.
     */
    private var rewardVideoListener: ISDemandOnlyRewardedVideoListener? = null

    /**
     * Maps rewarded callbacks onto base class notifications; load success only logs and sends no
     * prepare notification.
     */
    private val getRewardVideoListener: ISDemandOnlyRewardedVideoListener
        get() {
            return rewardVideoListener ?: run {
                object : ISDemandOnlyRewardedVideoListener {
                    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                        // A null error is reported as code 0 with an empty message, both to
                        // notifyPrepareFailed and to notifyLoadError.
                        notifyPrepareFailed(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                        notifyLoadError(AdNetworkError(getAdNetworkKey(), error?.errorCode
                                ?: 0, error?.errorMessage ?: ""))
                    }

                    /**
                     * A show failure is reported through notifyFailedPlaying, not as a load error.
                     */
                    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                        notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $instanceId")
                        notifyOpened()
                    }

                    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $instanceId")
                    }

                    /**
                     * Close sends notifyAdClose and then notifyClosed; completion was already
                     * reported by the rewarded callback.
                     */
                    override fun onRewardedVideoAdClosed(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $instanceId")
                        notifyAdClose()
                        notifyClosed()
                    }

                    override fun onRewardedVideoAdClicked(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $instanceId")
                    }

                    /**
                     * Completion is notified before the reward flag is set, in that order.
                     */
                    override fun onRewardedVideoAdRewarded(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $instanceId")
                        notifyFinishPlaying()
                        setRewarded(true)
                    }
                }.also {
                    rewardVideoListener = it
                }
            }
        }

    /**
     * Cache so preload and play pass the same interstitial listener object.
     */
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null

    private val getInterstitialListener: ISDemandOnlyInterstitialListener
        get() {
            return interstitialListener ?: run {
                object : ISDemandOnlyInterstitialListener {
                    /**
                     * Same null-error defaults as the rewarded load failure (code 0, empty
                     * message).
                     */
                    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                        notifyPrepareFailed(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                        notifyLoadError(AdNetworkError(getAdNetworkKey(), error?.errorCode
                                ?: 0, error?.errorMessage ?: ""))
                    }

                    override fun onInterstitialAdOpened(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $instanceId")
                        notifyOpened()
                    }

                    /**
                     * Interstitials have no reward callback, so closing counts as finishing
                     * playback; notifyFinishPlaying runs before the close notifications.
                     */
                    override fun onInterstitialAdClosed(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $instanceId")
                        notifyFinishPlaying()
                        notifyAdClose()
                        notifyClosed()
                    }

                    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                        notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
                    }

                    override fun onInterstitialAdClicked(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $instanceId")
                    }

                    /**
                     * Unlike the rewarded path, readiness is reported here through
                     * notifyPrepareSuccess.
                     */
                    override fun onInterstitialAdReady(instanceId: String?) {
                        LogUtil.d("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $instanceId")
                        notifyPrepareSuccess()
                    }
                }.also {
                    interstitialListener = it
                }
            }
        }

    // Name of the activity paused while an ad plays; resumed when that activity is destroyed
    private var pausedActivityName: String? = null

    /**
     * Runs only when a current activity exists; with no activity nothing is initialized and no
     * failure is reported.
     */
    override fun initWorker() {
        LogUtil.d("adfurikun", "${logTag()}: init")
        // A missing app_key falls through to the run block below, which reports notifyInitFailed;
        // a missing instance_id does not fail here.
        AdfurikunSdk.currentActivity?.let { activity ->
            networkParams()?.getString("app_key")?.let { appKey ->
                FileUtil.saveAdnwState(getAppContext(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                // Read before removeListener below, so the map entry cleared is the one for this
                // worker's id.
                instanceId = networkParams()?.getString("instance_id")
                // The application context is passed, not the activity, and all three ad units are
                // requested in one call.
                IronSource.initISDemandOnly(activity.applicationContext, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)

                AdNetworkSetting.setIronSource()
                // Clears any stale map entry for this id so the next preload can register this
                // worker's listener under the first-wins rule.
                removeListener()
                mSdkVersion = IronSourceUtils.getSDKVersion()
                LogUtil.d("adfurikun", "${logTag()}: >>>>>> sdk_version:$mSdkVersion")
                LogUtil.d("adfurikun", "${logTag()}: init success")
                // The saved state returns to NOTHING after the synchronous init calls above have
                // finished.
                FileUtil.saveAdnwState(getAppContext(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
            } ?: run {
                val msg = "${logTag()}: init is failed. app_key is empty"
                LogUtil.e("adfurikun", msg)
                notifyInitFailed(msg)
            }
        }
    }

    override fun isCheckParams(params: Bundle?) = AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)

    override fun isPrepared(): Boolean {
        // Readiness comes directly from IronSource for this instance id; the type checked follows
        // isInterstitial.
        val prepared = if (isInterstitial) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.d("adfurikun", "${logTag()}: try isPrepared: $prepared")
        return prepared
    }

    override fun isProvideTestMode() = false

    /**
     * Records only the first activity created after play() while mIsPlaying is set; later
     * activities are ignored until the record is cleared.
     */
    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)

        activity?.let {
            // The blank check keeps a second created activity from overwriting the recorded name.
            if (mIsPlaying && pausedActivityName.isNullOrBlank()) {
                pausedActivityName = it.javaClass.name

                IronSource.onPause(it)
            }
        }
    }

    /**
     * Matches by class name only, so any destroyed activity of the recorded class triggers the
     * resume.
     */
    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)

        val activityName = activity?.javaClass?.name ?: ""
        // A null activity gives an empty name, which never matches a non-blank recorded name.
        if (!pausedActivityName.isNullOrBlank() && pausedActivityName == activityName) {
            IronSource.onResume(activity)
            pausedActivityName = null
        }
    }

    /**
     * Installing the worker's own listener replaces the router, so during playback IronSource
     * calls this worker directly whatever instance id it reports.
     */
    override fun play() {
        super.play()
        mIsPlaying = true
        // Clears a name left over from an earlier playback so the next created activity can be
        // recorded.
        pausedActivityName = null

        // Load used the router and the map; show uses the direct listener, and the router returns
        // only on the next companion registration.
        if (isInterstitial) {
            IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener)
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(getRewardVideoListener)
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    /**
     * Skipped while a load is in progress; with no current activity nothing happens and
     * super.preload is not called.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.d("adfurikun", "${logTag()}: preload - already loading... skip")
        } else {
            // The listener is registered before the load call, so load callbacks find an entry for
            // this instance id.
            AdfurikunSdk.currentActivity?.let {
                super.preload()
                if (isInterstitial) {
                    // Goes through the companion, which also puts the router back as IronSource's
                    // listener after a previous play().
                    setInterstitialListener(instanceId, getInterstitialListener)
                    IronSource.loadISDemandOnlyInterstitial(it, instanceId)
                } else {
                    setRewardListener(instanceId, getRewardVideoListener)
                    IronSource.loadISDemandOnlyRewardedVideo(it, instanceId)
                }
            }
        }
    }

    /**
     * Picks the map from isInterstitial, so the entry removed is the one matching this worker's ad
     * type.
     */
    private fun removeListener() {
        if (isInterstitial) {
            removeInterstitialListener(instanceId)
        } else {
            removeRewardListener(instanceId)
        }
    }

    /**
     * After removal, router callbacks for this instance id are dropped until another worker
     * registers it.
     */
    override fun destroy() {
        super.destroy()
        removeListener()
    }
}
