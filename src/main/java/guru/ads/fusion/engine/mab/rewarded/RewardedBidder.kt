/*
 * Wraps one rewarded ad unit as a bidder that the engine can load, show and destroy, and turns the
 * ad's listener callbacks into messages sent to the engine. A successful load request starts a
 * timeout on the engine's handler. A load callback cancels that timeout, records the load time and
 * adjusted revenue, and schedules a cache-expiry message, while a failure or timeout clears the
 * loaded state. Each kind of delayed callback is posted under its own token so it can be cancelled
 * separately. Analytics events for load, load result and impression take their floor price,
 * self-raise flag and stats from the last bidding request.
 */
package guru.ads.fusion.engine.mab.rewarded

import android.app.Activity
import android.os.Handler
import android.os.SystemClock

import androidx.core.os.HandlerCompat

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdUnitSpec
import guru.ads.fusion.engine.AggregatorConfig
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.LoadAdTimeoutError
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.mab.base.MabAnalyticEvents
import guru.ads.fusion.engine.mab.base.MabBidder
import guru.ads.fusion.engine.mab.base.MabBiddingRequest
import guru.ads.fusion.utils.log.Logger

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registers itself as the wrapped ad's listener in init, so every ad callback arrives here and is
 * forwarded to the engine tagged with this bidder's id.
 */
internal class RewardedBidder(
    private val engine: RelayAdEngine,
    override val config: AggregatorConfig,
    private val ad: GuruRewardedAd,
    private val adUnitSpec: AdUnitSpec,
    private val faUnitId: String,
) : MabBidder, FusionAdListener {

    /**
     * Set only by onAdLoaded and cleared only by destroy, so it still holds the ad after show.
     */
    var fusionAd: FusionAd? = null
        private set
    private var lastBiddingRequest: MabBiddingRequest? = null

    /**
     * Set by load and cleared by consumeLoadDuration, so each load yields at most one logged
     * duration.
     */
    private var loadStartTime: Long? = null
    /**
     * Non-null means an ad is loaded; load, show, load failure and destroy reset it to null.
     */
    private var loadedTimeInMillis: Long? = null

    override var revenue: Double = 0.0

    /**
     * Taken from a counter shared by all instances and starting at 1, so each bidder gets a
     * distinct id within the process.
     */
    override val id: Int = idPool.incrementAndGet()

    init {
        ad.listener = this
    }

    /**
     * Passed as the token to postDelayed, so removeCallbacksAndMessages with one token cancels
     * only that kind of pending callback.
     */
    private val loadTimeOutToken: UUID = UUID.randomUUID()
    private val cacheExpireToken: UUID = UUID.randomUUID()

    private val handler: Handler
        get() = engine.handler

    private val loaded: Boolean
        get() = loadedTimeInMillis != null

    /**
     * Returns null on a second call for the same load, so a late second result is not logged
     * again.
     */
    private fun consumeLoadDuration(): Long? {
        val start = loadStartTime ?: return null
        loadStartTime = null
        return SystemClock.elapsedRealtime() - start
    }

    private fun logLoaded(ad: FusionAd) {
        val loadDuration = consumeLoadDuration() ?: run {
            Logger.w(TAG, "logLoaded but duration is null, ignored")
            return
        }
        MabAnalyticEvents.faLoaded(
            faUnitId,
            engine.adType,
            ad.networkName,
            config.aggregatorId,
            this.ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            loadDuration,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
            ad.revenue,
        )
    }

    private fun logLoadFailed(code: Int) {
        val loadDuration = consumeLoadDuration() ?: run {
            Logger.w(TAG, "logLoadFailed but duration is null, ignored")
            return
        }
        MabAnalyticEvents.faFailed(
            faUnitId,
            engine.adType,
            config.aggregatorId,
            this.ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            loadDuration,
            code,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
        )
    }

    /**
     * The loaded check runs first, so isExpired only runs with a load time set and the non-null
     * assertion holds.
     */
    val isFilled: Boolean
        get() = loaded && !isExpired()!!

    override val adUnitId: String
        get() = adUnitSpec.adUnitId

    /**
     * Only a successful ad.load clears any previous loaded state and starts the timeout, but the
     * request is recorded either way for later analytics.
     */
    override fun load(biddingRequest: MabBiddingRequest): Boolean {
        MabAnalyticEvents.faLoad(
            faUnitId,
            engine.adType,
            config.aggregatorId,
            adUnitSpec.adUnitId,
            biddingRequest.isSelfRaise,
            biddingRequest.extraStats,
            biddingRequest.requiredFloorPrice,
            biddingRequest.reason,
        )
        val result = ad.load(FullscreenAdLoadRequest(biddingRequest.requiredFloorPrice))
        if (result) {
            handler.removeCallbacksAndMessages(cacheExpireToken)
            loadedTimeInMillis = null
            loadStartTime = SystemClock.elapsedRealtime()
            // Converts the configured seconds to milliseconds, so 2.5 gives 2500 ms. A null
            // setting falls back to the engine's default timeout.
            HandlerCompat.postDelayed(
                handler,
                ::performLoadTimeout,
                loadTimeOutToken,
                config.loadTimeoutInSecond?.let { (it * 1000L).toLong() } ?: MabRewardedEngine.BIDDING_LOAD_TIMEOUT_MILLIS,
            )
        }
        lastBiddingRequest = biddingRequest
        return result
    }

    /**
     * Returns null when nothing is loaded. With a 30 s expiry and a load at 100000 ms, an elapsed
     * time of 130001 ms gives true.
     */
    override fun isExpired(): Boolean? {
        val cacheExpireInSecond = config.cacheExpireInSecond
        if (cacheExpireInSecond == 0.0) {
            // If cacheExpireInSecond == 0, then cache never expires
            return false
        }
        val loadedTimeInMillis = loadedTimeInMillis ?: return null
        return SystemClock.elapsedRealtime() - loadedTimeInMillis > cacheExpireInSecond * 1000L
    }

    /**
     * Cancels both pending callbacks before destroying the ad, so neither a timeout nor an expiry
     * message fires for a destroyed bidder, and resets all load state.
     */
    override fun destroy() {
        Logger.i(TAG, "destroy")
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        handler.removeCallbacksAndMessages(cacheExpireToken)
        revenue = 0.0
        ad.destroy()
        fusionAd = null
        loadedTimeInMillis = null
        loadStartTime = null
        lastBiddingRequest = null
    }

    override fun onAdClicked(ad: FusionAd) {
        engine.sendMessage(MabRewardedEngine.EVENT_ON_CLICK, EventParams(ad, id = id))
    }

    override fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) {
        engine.sendMessage(MabRewardedEngine.EVENT_ON_DISPLAY_FAILED, EventParams(ad, displayFailedInfo = error, id = id))
    }

    override fun onAdDisplayed(ad: FusionAd) {
        MabAnalyticEvents.faImp(
            faUnitId,
            engine.adType,
            ad.networkName,
            config.aggregatorId,
            this.ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
            ad.revenue,
        )
        engine.sendMessage(MabRewardedEngine.EVENT_ON_DISPLAYED, EventParams(ad, id = id))
    }

    override fun onAdHidden(ad: FusionAd) {
        engine.sendMessage(MabRewardedEngine.EVENT_ON_HIDDEN, EventParams(ad, id = id))
    }

    /**
     * Removes the load timeout so it cannot report a second failure for the same load.
     */
    override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
        logLoadFailed(loadFailedInfo.error?.errorCode ?: FusionError.ErrorCodes.UNKNOWN.code)
        loadedTimeInMillis = null
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        engine.sendMessage(MabRewardedEngine.EVENT_ON_LOAD_FAILED, EventParams(loadFailedInfo = loadFailedInfo, id = id))
    }

    /**
     * Cancels the timeout and any earlier expiry before recording the new load, so only one expiry
     * is pending at a time.
     */
    override fun onAdLoaded(ad: FusionAd) {
        logLoaded(ad)
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        handler.removeCallbacksAndMessages(cacheExpireToken)
        fusionAd = ad
        loadedTimeInMillis = SystemClock.elapsedRealtime()
        // Revenue is set before EVENT_ON_LOADED so the engine reads the new value when it handles
        // the load.
        revenue = MabBidder.adjustRevenue(ad, adUnitSpec.floor)
        engine.sendMessage(MabRewardedEngine.EVENT_ON_LOADED, EventParams(ad, id = id))
        // If cacheExpireInSecond is 0, then cache never expires
        val cacheExpireInMillis = (config.cacheExpireInSecond * 1000L).toLong()
        if (cacheExpireInMillis > 0L) {
            HandlerCompat.postDelayed(
                handler,
                ::performCacheExpired,
                cacheExpireToken,
                cacheExpireInMillis + 50, // small margin so the expiry check already holds when this runs
            )
        }
    }

    override fun onAdRevenuePaid(ad: FusionAd) {
        engine.sendMessage(MabRewardedEngine.EVENT_REVENUE_PAID, EventParams(ad, id = id))
    }

    override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {
        engine.sendMessage(MabRewardedEngine.EVENT_USER_REWARDED, EventParams(ad, reward = reward, id = id))
    }

    private fun performCacheExpired() {
        engine.sendMessage(MabRewardedEngine.EVENT_CACHE_EXPIRED, EventParams(id = id))
    }

    /**
     * Destroys the pending ad and reports the timeout through the normal failure path, so the
     * engine handles it like any other load failure.
     */
    private fun performLoadTimeout() {
        ad.destroy()
        onAdLoadFailed(
            LoadFailedInfo(
                ad.engineId,
                ad.adPlatform,
                engine.adType,
                ad.adUnitId,
                LoadAdTimeoutError(),
            ),
        )
    }

    /**
     * Cancels the expiry and clears the loaded state whatever show returns, so the bidder stops
     * counting as filled and needs another load.
     */
    fun show(activity: Activity, request: RewardedShowRequest?): Boolean {
        val result = ad.show(activity, request)
        handler.removeCallbacksAndMessages(cacheExpireToken)
        loadedTimeInMillis = null
        return result
    }

    override fun toString(): String {
        // aggregatorId is not declared in this class; it comes from the MabBidder interface.
        return "RewardedBidder[$aggregatorId(${adUnitSpec.adUnitId})]"
    }

    companion object {
        const val TAG = "RewardedBidder"

        private val idPool = AtomicInteger(0)
    }
}
