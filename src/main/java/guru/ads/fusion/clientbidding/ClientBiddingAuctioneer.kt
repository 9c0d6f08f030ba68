/*
 * Runs a client-side auction for a fullscreen ad: a load asks the SDK for a bid on each bidding
 * spec, picks the highest price, tells every bidder whether it won, then builds and starts loading
 * the winning ad. A generation counter, bumped by every reset, lets a still-running load see that
 * it has been superseded and drop its results. The stored ad and winning bid are guarded by the
 * instance lock, which withInnerAd also takes. A load reports failure at most once, on the main
 * dispatcher.
 */
package guru.ads.fusion.clientbidding

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.LoadAdNotAvailableError
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.utils.log.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClientBiddingAuctioneer<T : GuruFullscreenAd<*>>(
    private val biddingAdsSdk: FusionBiddingAdsSdk,
    private val adConfig: AdConfig,
    private val buildLoadFailedInfo: (FusionError?) -> LoadFailedInfo,
) {
    private val logTag = "ClientBiddingAuctioneer"
    /**
     * SupervisorJob keeps one failed load from cancelling the scope; once dispose cancels it,
     * later launches start cancelled, so load still returns true but its body never runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A load captures the value returned by its reset; e.g. load A holds 1, a later load bumps it
     * to 2, so A's isLatest(1) turns false.
     */
    private val generation = AtomicInteger(0)

    private var loadJob: Job? = null
    private var innerAd: T? = null
    private var winningBid: ClientBid? = null

    private fun isLatest(loadGeneration: Int): Boolean = generation.get() == loadGeneration

    /**
     * Cancellation is cooperative, so the old coroutine may still be inside a bid call; the new
     * generation is what makes it discard its work.
     */
    private fun resetCurrent(destroy: Boolean): Int {
        loadJob?.cancel()
        loadJob = null
        val captured = clearInnerAd()
        // Destroy happens after clearInnerAd has released the lock.
        if (destroy) captured?.destroy()
        return generation.incrementAndGet()
    }

    /** Returns the ad it cleared, for a caller that destroys it. */
    fun clearInnerAd(): T? = synchronized(this) {
        val ad = innerAd
        // The cleared ad keeps no reference to the caller's listener.
        ad?.listener = null
        innerAd = null
        winningBid = null
        ad
    }

    fun destroyCurrent() {
        resetCurrent(destroy = true)
    }

    fun dispose() {
        destroyCurrent()
        scope.cancel()
    }

    fun load(
        adType: AdType,
        request: FullscreenAdLoadRequest?,
        listener: FusionAdListener,
        obtainAd: (ClientBid, AdConfig) -> T,
        onLoadFailed: (LoadFailedInfo) -> Unit,
    ): Boolean {
        // Any previous ad is destroyed before a new auction starts; failures are reported only
        // through onLoadFailed.
        val loadGeneration = resetCurrent(destroy = true)
        loadJob = scope.launch {
            var callbackReported = false
            suspend fun dispatchLoadFailed(error: FusionError?, reason: String) {
                val info = buildLoadFailedInfo(error)
                if (callbackReported) {
                    Logger.w(
                        logTag,
                        "suppress duplicate onLoadFailed generation=$loadGeneration " +
                                "adUnitId=${adConfig.adUnitId} reason=$reason errorCode=${info.error?.errorCode}",
                    )
                    return
                }
                callbackReported = true
                try {
                    // Runs the callback on the main thread, without redispatch when already there;
                    // an exception it throws is logged, not rethrown.
                    withContext(Dispatchers.Main.immediate) {
                        onLoadFailed(info)
                    }
                } catch (error: Throwable) {
                    Logger.e(
                        logTag,
                        "onLoadFailed callback threw generation=$loadGeneration " +
                                "adUnitId=${adConfig.adUnitId} reason=$reason " +
                                "errorCode=${info.error?.errorCode} message=${error.message}",
                        error,
                    )
                }
            }

            try {
                // Bidders are queried one after another; a failing bidder is skipped.
                val bids = ArrayList<ClientBid>()
                // Each bid uses the request's floor price when given, else the config default.
                for (bidInfo in biddingAdsSdk.obtainBiddingSpecs(adConfig)) {
                    val bid = runCatching {
                        biddingAdsSdk.bid(
                            bidInfo,
                            BiddingRequest(
                                adType,
                                request?.requiredFloorPrice ?: adConfig.requiredDefaultFloorPrice,
                            ),
                        )
                    }.getOrNull()
                    if (bid != null) bids.add(bid)
                }
                // Bidding may take long; a superseded or cancelled load stops here without
                // reporting.
                if (!isLatest(loadGeneration) || !isActive) {
                    return@launch
                }

                // Ties keep the first bid in spec order: prices 1.2, 3.0, 3.0 pick the second bid.
                val winner = bids.maxByOrNull { it.price }
                if (winner == null) {
                    dispatchLoadFailed(LoadAdNotAvailableError(), "no_winner")
                    return@launch
                }

                // Identity comparison, so an equal-priced loser is not told it won.
                bids.forEach { it.notifyIsWinner(it === winner) }

                val ad = obtainAd(winner, adConfig)
                // The ad is not yet stored, so a superseded load must destroy it itself.
                if (!isLatest(loadGeneration) || !isActive) {
                    ad.destroy()
                    return@launch
                }
                // Locks the auctioneer, the monitor clearInnerAd and withInnerAd share; a bare
                // this here would be the coroutine scope.
                synchronized(this@ClientBiddingAuctioneer) {
                    winningBid = winner
                    innerAd = ad
                    ad.listener = listener
                }
                val loadStarted = ad.load(request)
                if (!loadStarted) {
                    clearInnerAd()
                    ad.destroy()
                    dispatchLoadFailed(LoadAdRequestError(), "real_ad_load_false")
                }
            } catch (error: Throwable) {
                // Cancellation also lands here, but isActive is then false, so cancelled loads
                // report nothing.
                if (isLatest(loadGeneration) && isActive) {
                    // Still the latest load, so a stored ad is this load's own; it goes with it.
                    clearInnerAd()?.destroy()
                    dispatchLoadFailed(
                        LoadAdRequestError(message = error.message ?: "Fusion bidding load failed", cause = error),
                        "coroutine_exception",
                    )
                }
            }
        }
        return true
    }

    fun withInnerAd(block: (T) -> Boolean): Boolean = synchronized(this) {
        // Runs block under the lock and returns false when no ad is stored.
        innerAd?.let(block) == true
    }
}
