/*
 * Wraps one interstitial ad as a bidder in the MAB engine and relays the ad's lifecycle to that
 * engine. The constructor's init registers this object as the ad's listener, so every ad callback
 * lands here. Load starts the ad's load, logs analytics and posts a timeout on the engine's shared
 * handler. Callbacks cancel that timeout, record load time and revenue, and forward each event to
 * the engine through sendMessage tagged with this bidder's id. Cache expiry is tracked twice:
 * isExpired answers on demand, and a delayed message tells the engine when the cached ad lapses.
 */
package guru.ads.fusion.engine.mab.interstitial

import android.app.Activity
import android.os.SystemClock
import androidx.core.os.HandlerCompat
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdUnitSpec
import guru.ads.fusion.engine.AggregatorConfig
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.LoadAdTimeoutError
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine
import guru.ads.fusion.engine.mab.base.MabAnalyticEvents
import guru.ads.fusion.engine.mab.base.MabBidder
import guru.ads.fusion.engine.mab.base.MabBiddingRequest
import guru.ads.fusion.utils.log.Logger
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

internal class InterstitialBidder(
    private val engine: InterstitialAdEngine,
    override val config: AggregatorConfig,
    private val ad: GuruInterstitialAd,
    private val adUnitSpec: AdUnitSpec,
    private val faUnitId: String,
) : MabBidder, FusionAdListener {

    companion object {
        const val TAG = "InterstitialBidder"

        /**
         * Shared by every instance, so each bidder gets a distinct id starting at 1.
         */
        private val idPool = AtomicInteger(0)
    }

    private val handler inline get() = engine.handler

    private var loadedTimeInMillis: Long? = null

    override val adUnitId: String inline get() = adUnitSpec.adUnitId

    private var lastBiddingRequest: MabBiddingRequest? = null

    override var revenue: Double = 0.0

    /**
     * A zero cacheExpireInSecond means a loaded ad never expires. Null means nothing is loaded,
     * which MabWinners treats as expired. Example: with 30 s and a load at 1000 ms, a check at
     * 31001 ms gives 30001 > 30000, so the ad is expired.
     */
    override fun isExpired(): Boolean? {
        if (config.cacheExpireInSecond == 0.0) {
            return false
        }
        return loadedTimeInMillis?.let {
            SystemClock.elapsedRealtime() - it > config.cacheExpireInSecond * 1000
        }
    }

    var fusionAd: FusionAd? = null
        private set

    /**
     * Only a loaded ad that is known to be unexpired counts; a null from isExpired fails the
     * check.
     */
    fun isFilled(): Boolean {
        return loaded && isExpired() == false
    }

    /**
     * The engine receives this id in every EventParams and uses it to tell which bidder sent a
     * message.
     */
    override val id: Int = idPool.incrementAndGet()

    private val loaded: Boolean
        inline get() = loadedTimeInMillis != null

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
        // The load analytics are sent before this call, so they are recorded even when the ad
        // refuses to load.
        val loading = ad.load(FullscreenAdLoadRequest(biddingRequest.requiredFloorPrice))
        if (loading) {
            // A new load replaces any cached ad, so the old expiry timer and loaded time are
            // dropped. The timeout converts loadTimeoutInSecond to milliseconds, for example 2.5 s
            // becomes 2500 ms; without a setting it falls back to the engine constant.
            handler.removeCallbacksAndMessages(cacheExpireToken)
            loadedTimeInMillis = null
            loadStartTime = SystemClock.elapsedRealtime()
            HandlerCompat.postDelayed(
                handler,
                ::performLoadTimeout,
                loadTimeOutToken,
                config.loadTimeoutInSecond?.let { (it * 1000).toLong() } ?: MabInterstitialEngine.BIDDING_LOAD_TIMEOUT_MILLIS
            )
        }
        // This is kept even when loading fails, and the later load, fail and impression logs read
        // their request fields from it.
        lastBiddingRequest = biddingRequest
        return loading
    }

    /**
     * After a show attempt the ad is no longer cached: its loaded state and expiry timer are
     * cleared whether or not the show succeeded.
     */
    fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        val success = ad.show(activity, request)
        handler.removeCallbacksAndMessages(cacheExpireToken)
        loadedTimeInMillis = null
        return success
    }

    /**
     * Each instance has its own tokens, so cancelling removes only this bidder's callbacks from
     * the handler it shares with the engine.
     */
    private val loadTimeOutToken = UUID.randomUUID()
    private val cacheExpireToken = UUID.randomUUID()
    private var loadStartTime: Long? = null

    init {
        ad.listener = this
    }

    /**
     * The ad is destroyed first, and then the timeout follows the normal failure path, so it is
     * logged and reported to the engine like any other load failure.
     */
    private fun performLoadTimeout() {
        ad.destroy()
        // 强制超时，使用工程定义的 LoadAdTimeoutError 错误
        onAdLoadFailed(
            LoadFailedInfo(
                ad.engineId,
                ad.adPlatform,
                engine.adType,
                ad.adUnitId,
                error = LoadAdTimeoutError(),
            )
        )
    }

    private fun performCacheExpired() {
        engine.sendMessage(MabInterstitialEngine.EVENT_CACHE_EXPIRED, EventParams(id = id))
    }

    /**
     * Cancels both timers and resets every piece of per-load state, so nothing from an earlier
     * load leaks into the next one.
     */
    override fun destroy() {
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        handler.removeCallbacksAndMessages(cacheExpireToken)
        revenue = 0.0
        ad.destroy()
        fusionAd = null
        loadedTimeInMillis = null
        loadStartTime = null
        lastBiddingRequest = null
    }

    /**
     * Returns the duration only once per load, then clears the start time. A second outcome for
     * the same load, such as a late callback after a timeout, gets null. Example: start 1000 ms,
     * end 3500 ms gives 2500.
     */
    private fun consumeLoadDuration(): Long? {
        return loadStartTime?.let {
            loadStartTime = null
            SystemClock.elapsedRealtime() - it
        }
    }

    private fun logLoadFailed(errorCode: Int) {
        val duration = consumeLoadDuration()
        // There is no pending load to measure, so the failure is not logged again.
        if (duration == null) {
            Logger.w(TAG, "logLoadFailed but duration is null, ignored")
            return
        }
        MabAnalyticEvents.faFailed(
            faUnitId,
            engine.adType,
            config.aggregatorId,
            ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            duration,
            errorCode,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
        )
    }

    private fun logLoaded(fusionAd: FusionAd) {
        val duration = consumeLoadDuration()
        if (duration == null) {
            Logger.w(TAG, "logLoaded but duration is null, ignored")
            return
        }
        MabAnalyticEvents.faLoaded(
            faUnitId,
            engine.adType,
            fusionAd.networkName,
            config.aggregatorId,
            ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            duration,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
            adPrice = fusionAd.revenue,
        )
    }

    /**
     * A failure without an error object is logged with the UNKNOWN code.
     */
    override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
        logLoadFailed(loadFailedInfo.error?.errorCode ?: FusionError.ErrorCodes.UNKNOWN.code)
        loadedTimeInMillis = null
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_LOAD_FAILED, EventParams(loadFailedInfo = loadFailedInfo, id = id))
    }

    /**
     * Revenue is set before the engine is notified, so the engine reads the adjusted value when it
     * handles EVENT_ON_LOADED.
     */
    override fun onAdLoaded(fusionAd: FusionAd) {
        logLoaded(fusionAd)
        handler.removeCallbacksAndMessages(loadTimeOutToken)
        this.fusionAd = fusionAd
        loadedTimeInMillis = SystemClock.elapsedRealtime()
        revenue = MabBidder.adjustRevenue(fusionAd, adUnitSpec.floor)
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_LOADED, EventParams(ad = fusionAd, id = id))
        handler.removeCallbacksAndMessages(cacheExpireToken)
        val delayInMillis = (config.cacheExpireInSecond * 1000).toLong()
        if (delayInMillis > 0) {
            // The extra 50 ms makes isExpired's strict comparison already true when the message
            // arrives. Example: 30 s becomes a 30050 ms delay.
            HandlerCompat.postDelayed(handler, ::performCacheExpired, cacheExpireToken, delayInMillis + 50)
        }
    }

    override fun onAdDisplayFailed(fusionAd: FusionAd, error: FusionError?) {
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_DISPLAY_FAILED, EventParams(ad = fusionAd, displayFailedInfo = error, id = id))
    }

    /**
     * The impression analytics are logged before the event is forwarded to the engine.
     */
    override fun onAdDisplayed(fusionAd: FusionAd) {
        MabAnalyticEvents.faImp(
            faUnitId,
            engine.adType,
            fusionAd.networkName,
            config.aggregatorId,
            ad.adUnitId,
            lastBiddingRequest?.isSelfRaise ?: false,
            lastBiddingRequest?.extraStats,
            lastBiddingRequest?.requiredFloorPrice,
            adPrice = fusionAd.revenue,
        )
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_DISPLAYED, EventParams(ad = fusionAd, id = id))
    }

    override fun onAdRevenuePaid(fusionAd: FusionAd) {
        engine.sendMessage(MabInterstitialEngine.EVENT_REVENUE_PAID, EventParams(ad = fusionAd, id = id))
    }

    override fun onAdClicked(fusionAd: FusionAd) {
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_CLICK, EventParams(ad = fusionAd, id = id))
    }

    override fun onAdHidden(fusionAd: FusionAd) {
        engine.sendMessage(MabInterstitialEngine.EVENT_ON_HIDDEN, EventParams(ad = fusionAd, id = id))
    }

    override fun toString(): String {
        return "$TAG[$aggregatorId(${adUnitSpec.adUnitId})]"
    }
}
