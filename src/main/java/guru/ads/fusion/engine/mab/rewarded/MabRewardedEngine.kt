/*
 * Loads and shows rewarded ads through a message-driven state machine with idle, loading, loaded
 * and showing states. A MabAuctioneer decides which aggregator to request next and which cached ad
 * wins, and a MabRetryScheduler handles retry backoff. Callers post ACTION_ messages, and ad
 * callbacks arrive as EVENT_ messages carrying EventParams. Each state's processMessage updates
 * the auctioneer and picks the next state. Messages a state does not handle pass through
 * handleUnhandledMessage, which reports load or show failures and handles destroy, before falling
 * back to the base state.
 */
package guru.ads.fusion.engine.mab.rewarded

import android.app.Activity
import android.content.Context
import android.os.Message
import android.os.SystemClock
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.ActivityNotAvailableError
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdUnitSpec
import guru.ads.fusion.engine.AggregatorConfig
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.InvalidFusionAd
import guru.ads.fusion.engine.LoadAdNotAvailableError
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.engine.MabRewardedConfig
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.engine.ShowAdTimeoutError
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine
import guru.ads.fusion.engine.mab.base.MabAuctioneer
import guru.ads.fusion.engine.mab.base.MabNetworkAvailabilityMonitor
import guru.ads.fusion.engine.mab.base.MabRetryCounter
import guru.ads.fusion.engine.mab.base.MabRetryMessageScheduler
import guru.ads.fusion.engine.mab.base.MabRetryScheduler
import guru.ads.fusion.engine.mab.base.RequestReason
import guru.ads.fusion.utils.state.IState

/**
 * Builds the platform ad for a bidder from a platform and config; a null result makes createBidder
 * return null as well.
 */
private typealias RewardedAdObtainer = (AdPlatform, AdConfig) -> GuruRewardedAd?

/**
 * Manage the loading of Rewarded ad using a MAB(Multi armed bandit) algorithm
 */
class MabRewardedEngine(
    applicationContext: Context,
    id: Int,
    private val faUnitId: String,
    private val mabConfig: MabRewardedConfig,
    private val adObtainer: RewardedAdObtainer
    ) : RewardedAdEngine(
    applicationContext,
    id,
    strategyName = "Mab"
) {
    // The auctioneer creates its bidders through createBidder, so every bidder it holds refers
    // back to this engine, its ad unit spec and faUnitId.
    private val auctioneer = MabAuctioneer(id, faUnitId, mabConfig.aggregatorConfigs, mabConfig.maxCacheCount,
        ::createBidder)

    // Retries are delivered as ACTION_RETRY messages on the engine's own queue, so they run in
    // order with every other state-machine message. The clock is elapsedRealtime, so wall-clock
    // changes do not shift the backoff timing.
    private val retryScheduler = MabRetryScheduler(
        retryCounter = MabRetryCounter(),
        networkMonitor = MabNetworkAvailabilityMonitor(applicationContext, handler),
        messageScheduler = object : MabRetryMessageScheduler {
            override fun sendRetryMessageDelayed(delayMillis: Long) {
                sendMessageDelayed(ACTION_RETRY, delayMillis)
            }
            override fun removeRetryMessage() {
                removeMessages(ACTION_RETRY)
            }
        },
        nowMillis = { SystemClock.elapsedRealtime() }
    )

    // Returns null when AdPlatform.fromName does not recognise the aggregator's platform name, or
    // when the obtainer yields no ad.
    internal fun createBidder(config: AggregatorConfig, spec: AdUnitSpec): RewardedBidder? {
        val adPlatform = AdPlatform.fromName(config.adPlatform) ?: return null

        val adConfig = AdConfig(id, spec.adUnitId,
            spec.adAmazonSlotId,
            true,
            providerConfigKey = spec.providerConfigKey,
            providerConfig = spec.providerConfig,
            aggregatorCapabilities = config.capabilities.ifEmpty { null }
        )

        return adObtainer(adPlatform, adConfig)?.let { ad ->
            RewardedBidder(
                engine = this,
                config = config,
                ad = ad,
                adUnitSpec = spec,
                faUnitId = faUnitId
            )
        }
    }

    override val idleState = IdleImpl()
    override val loadingState = LoadingImpl()
    // loadedState and showingState are declared here without initialisers and are assigned in the
    // init block below.
    override val loadedState: LoadedImpl
    override val showingState: ShowingImpl

    // ACTION_ codes are requests posted by callers and by the retry scheduler, while EVENT_ codes
    // carry ad callbacks and the show timeout.
    companion object {
        const val ACTION_LOAD = 1
        const val ACTION_SHOW = 2
        const val ACTION_DESTROY = 4
        const val ACTION_RETRY = 5
        const val EVENT_ON_LOADED = 100
        const val EVENT_ON_LOAD_FAILED = 101
        const val EVENT_ON_DISPLAYED = 102
        const val EVENT_ON_DISPLAY_FAILED = 103
        const val EVENT_ON_CLICK = 104
        const val EVENT_ON_HIDDEN = 105
        const val EVENT_SHOW_TIMEOUT = 109
        /**
         * 收到激励时的回调
         */
        const val EVENT_USER_REWARDED = 106
        const val EVENT_REVENUE_PAID = 107
        const val EVENT_CACHE_EXPIRED = 110

        const val BIDDING_LOAD_TIMEOUT_MILLIS = 60_000L
        /**
         * The default show timeout of 120 seconds, used when the config gives no
         * showTimeoutInSecond.
         */
        const val SHOW_TIMEOUT_MILLIS = 120_000L
    }

    init {
        loadedState = LoadedImpl()
        showingState = ShowingImpl()
    }

    // Entering loading tells the retry scheduler that an attempt has started, and exiting tells it
    // that loading has ended, so the scheduler sees every attempt.
    inner class LoadingImpl : Loading() {

        override fun enter(state: IState?, params: Any?) {
            super.enter(state, params)
            retryScheduler.onAttemptStarted()
        }

        override fun exit(state: IState?) {
            super.exit(state)
            retryScheduler.onLoadingExit()
        }
        override fun processMessage(message: Message?): Boolean {
            when(message?.what) {
                // A load that arrives during loading is swallowed, with no failure callback,
                // unlike loaded and showing, where handleUnhandledMessage reports an error.
                ACTION_LOAD -> {
                    logWarn("Already loading! Ignore load request")
                    return true
                }
                // Moving to idle resets the auctioneer on entry. The re-posted ACTION_LOAD is then
                // handled by IdleImpl, which picks a fresh source.
                ACTION_RETRY -> {
                    retryScheduler.onRetryAction()
                    transitionTo(idleState)
                    requestLoad()
                    return true
                }
                EVENT_ON_LOADED -> {
                    (message.obj as? EventParams)?.let { eventParams ->
                        if (eventParams.ad != null) {
                            // The event is deferred rather than dropped. The auctioneer then
                            // records the fill and starts the next request. The engine moves to
                            // loaded only once the auctioneer reports a winner, so a fill that
                            // does not yet produce a winner keeps the engine loading.
                            deferMessage(message)
                            auctioneer.onLoaded(eventParams.id)
                            auctioneer.requestNext()

                            if (auctioneer.hasWinner) {
                                transitionTo(loadedState, eventParams)
                            }
                        }
                    }
                    return true
                }

                EVENT_ON_LOAD_FAILED -> {
                    (message.obj as? EventParams)?.let { params ->
                        auctioneer.onLoadFailed(params.id)

                        val result = auctioneer.requestNext()
                        // Only NoAvailableSource ends the attempt with a failure and a scheduled
                        // retry; CacheFull or a newly started request leaves the engine loading.
                        if (result == MabAuctioneer.RequestResult.NoAvailableSource) {
                            processUnavailableAfterAllAggregators(params)
                        }
                    }
                    return true
                }
            }
            return handleUnhandledMessage(message)  || super.processMessage(message)
        }

        /**
         * Uses the failing event's own info when present, otherwise a generic not-available error.
         * The failure is reported before the retry is scheduled.
         */
        private fun processUnavailableAfterAllAggregators(params: EventParams) {
            adLoadFailed(
                params.loadFailedInfo
                    ?: LoadFailedInfo(
                        id,
                        AdPlatform.fusion,
                        adType,
                        "mab_rewarded",
                        LoadAdNotAvailableError()
                    )
            )
            retryScheduler.scheduleAfterLoadFailed()
        }

    }

    inner class IdleImpl : Idle() {

        /**
         * Every entry into idle resets the auctioneer and clears any pending show timeout, so a
         * load from idle always starts from a clean auction.
         */
        override fun enter(state: IState?, params: Any?) {
            super.enter(state, params)
            reset()
        }

        override fun exit(state: IState?) {
            super.exit(state)
        }

        override fun processMessage(message: Message?): Boolean {

            when(message?.what) {
                ACTION_LOAD -> {
                    val result = auctioneer.requestNext()
                    // For example, a result of NoAvailableSource or CacheFull does not start a
                    // request. In that case the retry backoff is reset and the failure is reported
                    // at once, without a scheduled retry.
                    if (result.startsRequest()) {
                        transitionTo(loadingState)
                    } else {
                        retryScheduler.reset()
                        logError("No available source")
                        adLoadFailed(
                            LoadFailedInfo(
                                id,
                                AdPlatform.fusion,
                                adType,
                                "mab_rewarded",
                                LoadAdNotAvailableError()
                            )
                        )
                    }
                    return true
                }
            }

            return handleUnhandledMessage(message)  || super.processMessage(message)
        }
    }

    inner class LoadedImpl : Loaded() {

        override fun enter(state: IState?, params: Any?) {
            (params as? EventParams)?.ad?.let {
                adLoaded(it)
            }  ?: run {
                logWarn("Loaded state enter with invalid params")
                transitionTo(idleState)
            }
            super.enter(state, params)
        }

        override fun exit(state: IState?) {
            super.exit(state)
        }

        override fun processMessage(message: Message?): Boolean {
            when(message?.what) {
                ACTION_SHOW -> {
                    val params = message.obj as? ShowActionParams
                    val activity = params?.obtainValidActivity()
                    // With no usable activity, the show fails and the engine stays in loaded,
                    // keeping its cached ads.
                    if (activity == null || params == null) {
                        adDisplayFailed(InvalidFusionAd.Rewarded(id), ActivityNotAvailableError())
                        return true
                    }

                    // Holds the result of the last show() call. Null means no filled candidate was
                    // tried, and this picks the error text: for example, two filled candidates
                    // that both return false yield "Show Ad returns false", while an empty queue
                    // yields the no-winner message.
                    var showResult : Boolean? = null
                    val winner = selectWinnerAndShowAd(activity, params) { show ->
                        showResult = show
                    }

                    if (winner != null) {
                        // The auctioneer is told which bidder was shown before the engine waits in
                        // showing for display callbacks.
                        auctioneer.onShown(winner)
                        transitionTo(showingState)
                    } else {
                        adDisplayFailed(
                            InvalidFusionAd.Rewarded(id),
                            ShowAdRequestError(info =
                                showResult?.let { "Show Ad returns false"} ?: "requestShow while NO winner in candidates")
                        )

                        // After a failed show, the engine tries to start another request and go to
                        // loading; if none can start, it restarts the whole cycle from idle.
                        val result = auctioneer.requestNext()
                        if (result.startsRequest()) {
                            transitionTo(loadingState)
                        } else {
                            transitionTo(idleState)
                            requestLoad()
                        }
                    }

                    return true
                }

                // While loaded, further fills only update the auctioneer and trigger the next
                // request, building up the cache without changing state.
                EVENT_ON_LOADED -> {
                    (message.obj as? EventParams)?.let { eventParams ->
                        if (eventParams.ad != null) {
                            auctioneer.onLoaded(eventParams.id)
                            auctioneer.requestNext()
                        }
                    }
                    return true
                }

                EVENT_ON_LOAD_FAILED -> {
                    processLoadFailed(message)
                    return true
                }

                EVENT_CACHE_EXPIRED -> {
                    // Expired entries are evicted and candidates are refilled with the EXPIRATION
                    // reason. If no winner remains after the new request, the engine restarts from
                    // idle.
                    auctioneer.evictCache()
                    auctioneer.refillCandidatesQueue(RequestReason.EXPIRATION)

                    auctioneer.requestNext()
                    if (!auctioneer.hasWinner) {
                        transitionTo(idleState)
                        requestLoad()
                    }

                    return true
                }
            }

            return handleUnhandledMessage(message)  || super.processMessage(message)
        }

        private fun processLoadFailed(message: Message) {
            (message.obj as? EventParams)?.let { params ->
                auctioneer.onLoadFailed(params.id)
                auctioneer.requestNext()
            }
        }

        /**
         * Takes candidates in order of pollMaxRevenue, skipping unfilled ones and those whose show
         * returns false. It returns the first bidder whose show returns true, or null once the
         * auctioneer has no more candidates. The loop exits only through break or a null winner.
         */
        private fun selectWinnerAndShowAd(activity: Activity, params: ShowActionParams ,onResult: (Boolean) -> Unit) : RewardedBidder? {

            var winner = auctioneer.pollMaxRevenue()

            while (winner != null) {
                if (winner.isFilled) {
                    val result = winner.show(activity, params.request)
                    onResult(result)
                    if (result) break
                }
                winner = auctioneer.pollMaxRevenue()
            }

            return winner
        }
    }

    // Converts the configured seconds to milliseconds on each access, so 30 gives 30_000; without
    // a configured value it falls back to SHOW_TIMEOUT_MILLIS.
    private val showingTimeoutMillis
        get() = mabConfig.showTimeoutInSecond?.let {
            (it * 1000).toLong()
        } ?: SHOW_TIMEOUT_MILLIS

    // The timeout is armed on enter and cleared on exit. A display or click event also cancels it,
    // so only a show that never reports either of these times out.
    inner class ShowingImpl : Showing() {
        override fun enter(state: IState?, params: Any?) {
            sendMessageDelayed(EVENT_SHOW_TIMEOUT, showingTimeoutMillis)
            super.enter(state, params)
        }

        override fun exit(state: IState?) {
            removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(state)
        }

        override fun processMessage(message: Message?): Boolean {
            when(message?.what) {
                EVENT_ON_DISPLAYED -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adDisplayed(eventParams.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    removeMessages(EVENT_SHOW_TIMEOUT)
                    return true
                }

                EVENT_ON_CLICK -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adClicked(eventParams.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    removeMessages(EVENT_SHOW_TIMEOUT)
                    return true
                }

                // Hidden, display failure and timeout all end the show, and each of them goes
                // through processRequestAfterConsumed to choose the next state.
                EVENT_ON_HIDDEN -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adHidden(eventParams.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    processRequestAfterConsumed()
                    return true
                }

                EVENT_ON_DISPLAY_FAILED -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adDisplayFailed(eventParams.ad, eventParams.displayFailedInfo)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    processRequestAfterConsumed()
                    return true
                }

                EVENT_SHOW_TIMEOUT -> {
                    adDisplayFailed(InvalidFusionAd.Rewarded(id), ShowAdTimeoutError())
                    processRequestAfterConsumed()
                    return true
                }

                // Reward and revenue events are reported without any state change.
                EVENT_USER_REWARDED -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adUserRewarded(eventParams.ad, eventParams.reward)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    return true
                }

                EVENT_REVENUE_PAID -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        adRevenuePaid(eventParams.ad)
                    } else {
                        logWarn("revenue paid event with invalid params")
                    }
                    return true
                }

                // Fills during showing are only recorded, with no requestNext, because
                // processRequestAfterConsumed requests again once the shown ad ends.
                EVENT_ON_LOADED -> {
                    (message.obj as? EventParams)?.let { eventParams ->
                        auctioneer.onLoaded(eventParams.id)
                    }
                    return true
                }

                EVENT_ON_LOAD_FAILED -> {
                    (message.obj as? EventParams)?.let { eventParams ->
                        auctioneer.onLoadFailed(eventParams.id)
                    }
                    return true
                }
            }

            return handleUnhandledMessage(message)  || super.processMessage(message)
        }

        /**
         * Refills the queue and requests the next source. If a cached candidate exists, the engine
         * goes to loaded with that candidate's fusionAd, so adLoaded fires for it. Otherwise it
         * goes to loading if a request started, or restarts from idle.
         */
        private fun processRequestAfterConsumed() {
            auctioneer.refillCandidatesQueue()
            val result = auctioneer.requestNext()
            val next = auctioneer.peekMaxRevenue()

            if (next != null) {
                transitionTo(loadedState, EventParams(next.fusionAd))
            } else if (result.startsRequest()) {
                transitionTo(loadingState)
            } else {
                transitionTo(idleState)
                requestLoad()
            }
        }
    }

    // Returns true only for destroy, load and show, which stops them from reaching the base state.
    // The three logged events return false, so the base state still receives them.
    private fun handleUnhandledMessage(message: Message?): Boolean {
        when(message?.what) {
            ACTION_DESTROY -> {
                logWarn("Destroy may not supported in a Mab Engine, may lead memory leakages if you are trying to destroy one.")
                // Destroy resets the retry backoff and goes to idle, which also resets the
                // auctioneer; the engine can still be used afterwards.
                retryScheduler.reset()
                transitionTo(idleState)
                return true
            }
            // Reached for loads in loaded or showing, since idle and loading handle ACTION_LOAD
            // themselves. Such a load reports a request error instead of starting another load.
            ACTION_LOAD -> {
                logWarn("ACTION_LOAD on ${effectiveState?.name}")
                adLoadFailed(
                    LoadFailedInfo(
                        id,
                        AdPlatform.fusion,
                        adType,
                        "mab_rewarded",
                        LoadAdRequestError(
                            info = "unhandled ACTION_LOAD, current state is ${effectiveState?.name}"
                        )
                    )
                )
                return true
            }
            // A show in any state other than loaded fails at once.
            ACTION_SHOW -> {
                adDisplayFailed(InvalidFusionAd.Rewarded(id), ShowAdRequestError())
                return true
            }
            EVENT_REVENUE_PAID -> {
                logWarn("revenue paid event unhandled!")
            }
            EVENT_ON_LOADED -> {
                logWarn("event EVENT_ON_LOADED unhandled!")
            }
            EVENT_ON_LOAD_FAILED -> {
                logWarn("event EVENT_ON_LOAD_FAILED unhandled!")
            }
        }
        return false
    }

    override val supportedAdPlatforms: Set<AdPlatform>
        get() = setOf(AdPlatform.fusion)

    // The public requests only post messages. The current state handles each one later, in queue
    // order.
    override fun requestShow(params: ShowActionParams) = sendMessage(ACTION_SHOW, params)

    override fun requestLoad() = sendMessage(ACTION_LOAD)

    override fun requestDestroy() = sendMessage(ACTION_DESTROY)

    private fun reset() {
        auctioneer.reset()
        removeMessages(EVENT_SHOW_TIMEOUT)
    }

    // NoAvailableSource and CacheFull return false; any other result counts as a started request.
    private fun MabAuctioneer.RequestResult.startsRequest(): Boolean {
        return this != MabAuctioneer.RequestResult.NoAvailableSource
            && this != MabAuctioneer.RequestResult.CacheFull
    }
}
