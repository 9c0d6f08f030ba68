/*
 * Runs an interstitial ad engine as a message-driven state machine with idle, loading, loaded and
 * showing states, backed by a multi-aggregator auction in MabAuctioneer. Public requests and ad
 * callbacks both arrive as handler messages. Each state's processMessage passes callbacks to the
 * auctioneer, then picks the next state from requestNext, hasWinner or peekMaxRevenue. The
 * auctioneer gets its bidders from createBidder, which wraps whatever adObtainer returns. Once
 * every source has failed, MabRetryScheduler posts ACTION_RETRY on the same handler. Messages a
 * state does not handle go to handleUnhandledMessage and then to the base state.
 */
package guru.ads.fusion.engine.mab.interstitial

import android.content.Context
import android.os.Message
import android.os.SystemClock
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.ActivityNotAvailableError
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdUnitSpec
import guru.ads.fusion.engine.AggregatorConfig
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.InvalidFusionAd
import guru.ads.fusion.engine.LoadAdNotAvailableError
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.engine.MabInterstitialConfig
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.engine.ShowAdTimeoutError
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine
import guru.ads.fusion.engine.mab.base.MabAuctioneer
import guru.ads.fusion.engine.mab.base.MabNetworkAvailabilityMonitor
import guru.ads.fusion.engine.mab.base.MabRetryCounter
import guru.ads.fusion.engine.mab.base.MabRetryMessageScheduler
import guru.ads.fusion.engine.mab.base.MabRetryScheduler
import guru.ads.fusion.engine.mab.base.RequestReason
import guru.ads.fusion.utils.state.IState

internal class MabInterstitialEngine(
    applicationContext: Context,
    id: Int,
    private val faUnitId: String,
    private val mabConfig: MabInterstitialConfig,
    private val adObtainer: (AdPlatform, AdConfig) -> GuruInterstitialAd?
) : InterstitialAdEngine(applicationContext, id, "Mab") {

    override val idleState: Idle = IdleImpl()
    override val loadingState: Loading = LoadingImpl()
    override val loadedState: Loaded = LoadedImpl()
    override val showingState: Showing = ShowingImpl()

    /**
     * A new set is built on each read, and the engine reports only the fusion platform, whichever
     * aggregator platforms its bidders use.
     */
    override val supportedAdPlatforms: Set<AdPlatform> get() {
        return setOf(AdPlatform.fusion)
    }

    /**
     * The auctioneer calls the trailing lambda with an aggregator config and ad unit spec to build
     * a bidder, and its cache capacity is mabConfig.maxCacheCount.
     */
    private val auctioneer = MabAuctioneer(
        engineId = id,
        faUnitId = faUnitId,
        aggregatorConfigs = mabConfig.aggregatorConfigs,
        capacity = mabConfig.maxCacheCount
    ) { aggregatorConfig, spec ->
        createBidder(aggregatorConfig, spec)
    }

    /**
     * Returns null when the aggregator's platform name does not resolve to an AdPlatform or when
     * adObtainer yields no ad. Auto retries are turned off in the AdConfig because retrying here
     * is driven by retryScheduler. An empty capabilities collection is passed on as null rather
     * than as an empty value.
     */
    private fun createBidder(aggregatorConfig: AggregatorConfig, spec: AdUnitSpec): InterstitialBidder? {
        val platform = AdPlatform.fromName(aggregatorConfig.adPlatform) ?: return null
        val guruInterstitialAd = adObtainer.invoke(
            platform,
            AdConfig(
                engineId = id,
                adUnitId = spec.adUnitId,
                adAmazonSlotId = spec.adAmazonSlotId,
                requireDisableAutoRetries = true,
                providerConfigKey = spec.providerConfigKey,
                providerConfig = spec.providerConfig,
                aggregatorCapabilities = aggregatorConfig.capabilities.takeIf { it.isNotEmpty() }
            )
        ) ?: return null

        return InterstitialBidder(
            engine = this,
            config = aggregatorConfig,
            ad = guruInterstitialAd,
            adUnitSpec = spec,
            faUnitId = faUnitId,
        )
    }

    /**
     * The retry timer is just an ACTION_RETRY message on this engine's handler, so only
     * LoadingImpl reacts to it. In other states it falls through handleUnhandledMessage, which
     * returns false, and goes on to the base state. Time is read from elapsedRealtime, which keeps
     * counting in deep sleep and does not follow wall-clock changes.
     */
    private val retryScheduler: MabRetryScheduler = MabRetryScheduler(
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
        nowMillis = SystemClock::elapsedRealtime
    )

    /**
     * Shared fallback for every state. It returns true when the message is fully handled here. It
     * returns false for the event codes so that super.processMessage still sees them after the
     * warning is logged.
     */
    private fun handleUnhandledMessage(message: Message?): Boolean {
        when (message?.what) {
            // A load that arrives in a state not handling ACTION_LOAD, such as loaded or showing,
            // is reported as a failure at once instead of being queued.
            ACTION_LOAD -> {
                logWarn("ACTION_LOAD on ${effectiveState?.name}")
                adLoadFailed(
                    loadFailedInfo = LoadFailedInfo(
                        id,
                        AdPlatform.fusion,
                        adType,
                        "mab_interstitial",
                        LoadAdRequestError(
                            info = "unhandled ACTION_LOAD, current state is ${effectiveState?.name}"
                        )
                    ),
                )
                return true
            }

            // A show outside the loaded state fails immediately, using a placeholder invalid ad
            // because no real ad is involved.
            ACTION_SHOW -> {
                adDisplayFailed(
                    ad = InvalidFusionAd.Interstitial(id),
                    e = ShowAdRequestError(),
                )
                return true
            }

            // Destroy only clears the retry state and moves to idle, whose enter resets the
            // auctioneer and the show timeout. Nothing else is torn down.
            ACTION_DESTROY -> {
                logWarn("Destroy may not supported in a Mab Engine, may lead memory leakages if you are trying to destroy one.")
                retryScheduler.reset()
                transitionTo(idleState)
                return true
            }

            EVENT_REVENUE_PAID -> {
                logWarn("revenue paid event unhandled!")
                return false
            }

            EVENT_ON_LOADED -> {
                logWarn("event EVENT_ON_LOADED unhandled!")
                return false
            }

            EVENT_ON_LOAD_FAILED -> {
                logWarn("event EVENT_ON_LOAD_FAILED unhandled!")
                return false
            }

            else -> return false
        }
    }

    /**
     * Called from IdleImpl.enter, so every return to idle drops the auction state and any pending
     * show timeout.
     */
    private fun reset() {
        auctioneer.reset()
        removeMessages(EVENT_SHOW_TIMEOUT)
    }

    /**
     * 不是所有的请求都会开始一次广告请求（比如无可用源/缓存已满的情况）
     */
    private fun startsRequest(result: MabAuctioneer.RequestResult): Boolean =
        result != MabAuctioneer.RequestResult.NoAvailableSource &&
            result != MabAuctioneer.RequestResult.CacheFull

    /**
     * All three request methods only post messages, so the work runs later on the handler, in the
     * order the messages were sent.
     */
    override fun requestDestroy() {
        sendMessage(ACTION_DESTROY)
    }

    override fun requestLoad() {
        sendMessage(ACTION_LOAD)
    }

    override fun requestShow(param: ShowActionParams<InterstitialShowRequest>) {
        sendMessage(ACTION_SHOW, param)
    }

    inner class IdleImpl : Idle() {

        override fun enter(fromState: IState?, params: Any?) {
            super.enter(fromState, params)
            // Because reset runs on every entry, a retry or a forced reload that goes through idle
            // starts a fresh auction.
            reset()
        }

        override fun exit(toState: IState?) {
            super.exit(toState)
        }

        override val name: String
            get() = super.name

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {
                ACTION_LOAD -> {
                    // Only results other than NoAvailableSource and CacheFull count as a started
                    // request, so only those move the engine to loading.
                    if (startsRequest(auctioneer.requestNext())) {
                        transitionTo(loadingState)
                    } else {
                        retryScheduler.reset() // 从 Idle 切入，重试计数从头开始
                        logError("No available source")
                        // No retry is scheduled on this path; the caller gets
                        // LoadAdNotAvailableError and the engine stays idle.
                        adLoadFailed(
                            LoadFailedInfo(
                                id,
                                AdPlatform.fusion,
                                adType,
                                "mab_interstitial",
                                LoadAdNotAvailableError()
                            )
                        )
                    }
                    true
                }

                else -> handleUnhandledMessage(message) || super.processMessage(message)
            }
        }

    }

    inner class LoadingImpl : Loading() {

        override fun enter(fromState: IState?, params: Any?) {
            super.enter(fromState, params)
            // Every entry counts as one attempt, and retries pass through idle first, so each
            // retry is counted as well.
            retryScheduler.onAttemptStarted()
        }

        override fun exit(toState: IState?) {
            super.exit(toState)
            // Lets the scheduler react each time loading ends, whether the engine leaves through a
            // fill, a retry or a message.
            retryScheduler.onLoadingExit()
        }

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {
                ACTION_LOAD -> {
                    logWarn("Already loading! Ignore load request")
                    true
                }

                // Retry order: onRetryAction updates the scheduler, the transition to idle resets
                // the auctioneer, and the posted ACTION_LOAD is then handled by idle to start a
                // new auction.
                ACTION_RETRY -> {
                    retryScheduler.onRetryAction()
                    transitionTo(idleState)
                    requestLoad()
                    true
                }

                EVENT_ON_LOADED -> {
                    val eventParams = message.obj as? EventParams
                    // After a fill, requestNext keeps the remaining candidates loading. The engine
                    // moves to loaded only once the auctioneer reports a winner and otherwise
                    // keeps waiting in loading.
                    if (eventParams?.ad != null) {
                        auctioneer.onLoaded(eventParams.id)
                        auctioneer.requestNext()
                        if (auctioneer.hasWinner) {
                            transitionTo(loadedState, eventParams)
                        }
                    }
                    true
                }

                EVENT_ON_LOAD_FAILED -> {
                    val eventParams = message.obj as? EventParams
                    eventParams?.let {
                        auctioneer.onLoadFailed(it.id)
                        // The failure is reported and a retry is scheduled only when requestNext
                        // finds no source left. Any other result keeps the engine in loading while
                        // other bidders may still answer.
                        if (auctioneer.requestNext() == MabAuctioneer.RequestResult.NoAvailableSource) {
                            adLoadFailed(
                                eventParams.loadFailedInfo
                                    ?: LoadFailedInfo(
                                        engineId = id,
                                        adPlatform = AdPlatform.fusion,
                                        adType = adType,
                                        adUnitId = "mab_interstitial",
                                        error = LoadAdNotAvailableError(),
                                    )
                            )
                            retryScheduler.scheduleAfterLoadFailed()
                        }
                    }
                    true
                }

                else -> handleUnhandledMessage(message) || super.processMessage(message)
            }
        }

    }

    inner class LoadedImpl : Loaded() {

        override fun enter(fromState: IState?, params: Any?) {
            // adLoaded fires before super.enter. Without an ad in the params the engine goes
            // straight back to idle instead of claiming a load.
            val eventParams = params as? EventParams
            if (eventParams?.ad != null) {
                adLoaded(eventParams.ad)
            } else {
                logWarn("Loaded state enter with invalid params")
                transitionTo(idleState)
            }
            super.enter(fromState, params)
        }

        override fun exit(toState: IState?) {
            super.exit(toState)
        }

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {
                // Fills that arrive while already loaded are only recorded, and requestNext tops
                // up the cache; the state does not change.
                EVENT_ON_LOADED -> {
                    val eventParams = message.obj as? EventParams
                    if (eventParams?.ad != null) {
                        auctioneer.onLoaded(eventParams.id)
                        auctioneer.requestNext()
                    }
                    true
                }

                // Expired entries are evicted and the candidate queue is refilled with the
                // EXPIRATION reason. If no winner is left, the engine restarts through idle and a
                // fresh load.
                EVENT_CACHE_EXPIRED -> {
                    auctioneer.evictCache()
                    auctioneer.refillCandidatesQueue(RequestReason.EXPIRATION)
                    auctioneer.requestNext()
                    if (!auctioneer.hasWinner) {
                        transitionTo(idleState)
                        requestLoad()
                    }
                    true
                }

                EVENT_ON_LOAD_FAILED -> {
                    // A failure here reports nothing and keeps the loaded state, because a winner
                    // is still cached.
                    processLoadFailed(message)
                    true
                }

                ACTION_SHOW -> {
                    val params =
                        message.obj as? ShowActionParams<*>

                    // Without a usable activity the show fails before any bidder is polled, so the
                    // cache is left untouched.
                    val validActivity = params?.obtainValidActivity()
                    if (validActivity == null) {
                        adDisplayFailed(
                            InvalidFusionAd.Interstitial(id),
                            ActivityNotAvailableError(),
                        )
                        return true
                    }

                    // on display, find max revenue, if no winner, that's fine
                    var shownBidder: InterstitialBidder? = null
                    // showResult stays null when no filled bidder was polled; it is false when the
                    // last show call returned false. Example: A is unfilled, B is filled but show
                    // returns false, and then the queue is empty. The result is false, so the
                    // error reads "Show Ad returns false".
                    var showResult: Boolean? = null
                    while (true) {
                        // pollMaxRevenue takes bidders in descending revenue order. Bidders that
                        // are polled but unfilled or fail to show are not put back by this loop.
                        val bidder = auctioneer.pollMaxRevenue() ?: break
                        if (bidder.isFilled()) {
                            showResult = bidder.show(
                                validActivity,
                                params?.request as? InterstitialShowRequest
                            )
                            if (showResult) {
                                shownBidder = bidder
                                break
                            }
                        }
                    }

                    // onShown runs before the state change so the auctioneer knows which bidder is
                    // now on screen.
                    if (shownBidder != null) {
                        auctioneer.onShown(shownBidder)
                        transitionTo(showingState)
                    } else {
                        adDisplayFailed(
                            ad = InvalidFusionAd.Interstitial(id),
                            e = ShowAdRequestError(
                                info = if (showResult == null) {
                                    "requestShow while NO winner in candidates"
                                } else {
                                    "Show Ad returns false"
                                }
                            )
                        )
                        // After a failed show the engine reloads. It goes to loading if a request
                        // started, and otherwise goes through idle and reissues the load.
                        if (startsRequest(auctioneer.requestNext())) {
                            transitionTo(loadingState)
                        } else {
                            transitionTo(idleState)
                            requestLoad()
                        }
                    }
                    true
                }

                else -> handleUnhandledMessage(message) || super.processMessage(message)
            }
        }

        /**
         * Same bookkeeping as in loading, but with no failure callback and no retry, since a
         * winner is still present.
         */
        private fun processLoadFailed(message: Message?) {
            val eventParams = message?.obj as? EventParams
            eventParams?.let {
                auctioneer.onLoadFailed(it.id)
                auctioneer.requestNext()
            }
        }
    }

    inner class ShowingImpl : Showing() {

        override fun enter(fromState: IState?, params: Any?) {
            // The timeout comes from showTimeoutInSecond in seconds, so 5 gives 5000 ms; when it
            // is null the default of 120000 ms is used.
            sendMessageDelayed(
                EVENT_SHOW_TIMEOUT,
                mabConfig.showTimeoutInSecond?.times(1000)?.toLong() ?: SHOW_TIMEOUT_MILLIS,
            )
            super.enter(fromState, params)
        }

        override fun exit(toState: IState?) {
            // Removing the timeout on every exit stops a late EVENT_SHOW_TIMEOUT from reaching the
            // next state.
            removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(toState)
        }

        /**
         * Runs after the shown ad has finished, whether hidden, failed or timed out. The queue is
         * refilled and a request is issued. If a filled bidder is already cached, the engine goes
         * straight to loaded with that bidder's fusionAd. Otherwise it goes to loading if a
         * request started, or back through idle with a reload.
         */
        private fun processRequestAfterConsumed() {
            auctioneer.refillCandidatesQueue()
            val result = auctioneer.requestNext()
            val maxRevenue = auctioneer.peekMaxRevenue()
            if (maxRevenue != null) {
                transitionTo(loadedState, EventParams(maxRevenue.fusionAd))
            } else if (startsRequest(result)) {
                transitionTo(loadingState)
            } else {
                transitionTo(idleState)
                requestLoad()
            }
        }

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {
                // Displaying cancels the timeout but keeps the showing state; the engine leaves it
                // only when the ad is hidden, fails or times out.
                EVENT_ON_DISPLAYED -> {
                    val params = message.obj as? EventParams
                    if (params?.ad != null) {
                        adDisplayed(params.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    removeMessages(EVENT_SHOW_TIMEOUT)
                    true
                }

                EVENT_ON_DISPLAY_FAILED -> {
                    val params = message.obj as? EventParams
                    if (params?.ad != null) {
                        // The display failure is passed to callers first, and then the engine
                        // reloads as if the ad had been consumed.
                        adDisplayFailed(params.ad, params.displayFailedInfo)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    processRequestAfterConsumed()
                    true
                }

                EVENT_ON_HIDDEN -> {
                    val params = message.obj as? EventParams
                    if (params?.ad != null) {
                        adHidden(params.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }

                    processRequestAfterConsumed()
                    true
                }

                // A timeout is treated like a finished ad: callers get ShowAdTimeoutError and the
                // engine moves on to the next candidate or a reload.
                EVENT_SHOW_TIMEOUT -> {
                    adDisplayFailed(
                        ad = InvalidFusionAd.Interstitial(id),
                        e = ShowAdTimeoutError(),
                    )
                    processRequestAfterConsumed()
                    true
                }


                EVENT_ON_CLICK -> {
                    val params = message.obj as? EventParams
                    if (params?.ad != null) {
                        adClicked(params.ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    // A click also proves the ad is on screen, so it cancels the show timeout as
                    // well.
                    removeMessages(EVENT_SHOW_TIMEOUT)

                    true
                }

                EVENT_REVENUE_PAID -> {
                    val params = message.obj as? EventParams
                    val fusionAd = params?.ad
                    if (fusionAd != null) {
                        // Revenue is forwarded only in this state; in other states it falls
                        // through to handleUnhandledMessage and the base state.
                        adRevenuePaid(fusionAd)
                    } else {
                        logWarn("revenue paid event with invalid params")
                    }
                    true
                }

                EVENT_ON_LOADED -> {
                    val eventParams = message.obj as? EventParams
                    // Loads that finish during a show are only recorded, and any state change
                    // waits until processRequestAfterConsumed runs.
                    eventParams?.let {
                        auctioneer.onLoaded(it.id)
                    }
                    true
                }

                EVENT_ON_LOAD_FAILED -> {
                    val eventParams = message.obj as? EventParams
                    // Failures during a show are only recorded; no failure is reported and no
                    // retry is scheduled from here.
                    eventParams?.let {
                        auctioneer.onLoadFailed(it.id)
                    }
                    true
                }


                else -> handleUnhandledMessage(message) || super.processMessage(message)
            }
        }

    }

    /**
     * ACTION_ and EVENT_ codes share a single Message.what space on one handler, so the values
     * must stay distinct.
     */
    companion object {
        internal const val ACTION_LOAD = 1
        internal const val ACTION_SHOW = 2
        internal const val ACTION_DESTROY = 4

        /**
         * Posted only through the retryScheduler's message scheduler, and acted on only in the
         * loading state.
         */
        internal const val ACTION_RETRY = 5

        internal const val EVENT_ON_LOADED = 100
        internal const val EVENT_ON_LOAD_FAILED = 101
        internal const val EVENT_ON_DISPLAYED = 102
        internal const val EVENT_ON_DISPLAY_FAILED = 103
        internal const val EVENT_ON_CLICK = 104
        internal const val EVENT_ON_HIDDEN = 105

        internal const val EVENT_REVENUE_PAID = 107
        internal const val EVENT_CACHE_EXPIRED = 110
        /**
         * Posted by ShowingImpl.enter, removed on display, click, showing exit and idle reset.
         */
        internal const val EVENT_SHOW_TIMEOUT = 109

        /**
         * mab 单次竞价加载超时（毫秒）。
         */
        internal const val BIDDING_LOAD_TIMEOUT_MILLIS = 60L * 1000

        /**
         * Default show timeout of 120 s, used when mabConfig.showTimeoutInSecond is null.
         */
        internal const val SHOW_TIMEOUT_MILLIS = 120L * 1000
    }
}
