/*
 * Drives one GuruBannerAd through a message-based state machine, so every load, show, hide and
 * destroy request and every ad callback is handled by whichever state is current. The request
 * methods and the listener set in init only post messages; the state objects' processMessage
 * methods do the work and call transitionTo. The normal path is Idle → Loading → Hidden → Showing.
 * Loading keeps retrying on a timer until a loaded callback arrives. Destroy reaches
 * handleUnhandledMessage (or Active's own branch) from each state, which destroys the ad and
 * returns to Idle.
 */
package guru.ads.fusion.engine.base.banner

import android.content.Context
import android.os.Message
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.EngineAwareRegistry
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.utils.state.IState

internal class DefaultBannerAdEngine(
    awareRegistry: EngineAwareRegistry,
    applicationContext: Context,
    id: Int,
    private val ad: GuruBannerAd,
): BannerAdEngine(
    awareRegistry = awareRegistry,
    applicationContext = applicationContext,
    id = id,
    strategyName = ad.adPlatform.name,
){
    /**
     * The engine serves exactly one platform: the one of the ad it wraps.
     */
    override val supportedAdPlatforms = setOf(ad.adPlatform)

    override fun requestLoad() {
        // Posting instead of acting directly means the request is handled later by the state
        // current at that time, not the state current now.
        sendMessage(ACTION_LOAD)
    }

    override fun requestShow(request: BannerShowRequest?) {
        // The request travels as the message obj; states read it with a safe cast, so a null or
        // wrong-typed obj shows with a null request.
        sendMessage(ACTION_SHOW, request)
    }

    override fun requestHide() {
        sendMessage(ACTION_HIDE)
    }

    override fun requestDestroy() {
        sendMessage(ACTION_DESTROY)
    }

    /**
     * Shared fallback for all states. It returns true only for ACTION_DESTROY. Revenue events are
     * logged and report false, and so does every other code, so callers then offer the message to
     * super.processMessage.
     */
    private fun handleUnhandledMessage(message: Message?): Boolean {
        return when (message?.what) {
            ACTION_DESTROY -> {
                ad.destroy()
                transitionTo(idleState)
                true
            }

            EVENT_REVENUE_PAID -> {
                logWarn("revenue paid event unhandled!")
                false
            }
            else -> {
                false
            }
        }
    }


    /**
     * Each state is a single instance reused for every entry, so per-state fields such as
     * Loading's retryCount must be reset on enter and exit.
     */
    override val idleState = IdleImpl()

    override val loadingState = LoadingImpl()

    override val activeState = ActiveImpl()

    override val showingState = ShowingImpl()

    override val hiddenState = HiddenImpl()

    inner class IdleImpl : Idle() {
        override val name: String
            get() = super.name

        override fun enter(lastState: IState?, params: Any?) {
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {

                ACTION_LOAD -> {
                    // A false return means the load was not started, so the engine stays Idle and
                    // reports the failure immediately instead of waiting for a callback.
                    if (ad.load()) {
                        transitionTo(loadingState)
                    } else {
                        // notify load failed
                        adLoadFailed(
                            loadFailedInfo = LoadFailedInfo(
                                engineId = id,
                                adPlatform = ad.adPlatform,
                                adType = adType,
                                adUnitId = ad.adUnitId,
                                error = LoadAdRequestError()
                            )
                        )
                    }
                    true
                }

                else -> {
                    // Destroy is checked before the base state so it wins over any default
                    // handling.
                    handleUnhandledMessage(message) || super.processMessage(message)
                }
            }
        }
    }

    inner class LoadingImpl : Loading() {

        /**
         * Counts ACTION_RETRY attempts during one stay in Loading; it is zeroed on both enter and
         * exit.
         */
        private var retryCount: Int = 0
        override fun enter(lastState: IState?, params: Any?) {
            retryCount = 0
            // Arms the first retry: if neither a loaded nor a failed callback arrives within
            // LOAD_TIMEOUT_MILLIS (120000 ms), EVENT_LOAD_TIMEOUT triggers ACTION_RETRY.
            this@DefaultBannerAdEngine.sendMessageDelayed(
                EVENT_LOAD_TIMEOUT, LOAD_TIMEOUT_MILLIS
            )
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            // Pending timeout and retry messages are cleared so they cannot reach the next state,
            // where they would fall through to the fallback handlers.
            this@DefaultBannerAdEngine.removeMessages(EVENT_LOAD_TIMEOUT)
            this@DefaultBannerAdEngine.removeMessages(ACTION_RETRY)
            retryCount = 0
            super.exit(nextState)

        }

        override fun processMessage(message: Message?): Boolean {
            return when (message?.what) {

                ACTION_LOAD -> {
                    // A duplicate load request is consumed so it never reaches the base state.
                    logWarn("Already loading! Ignore load request")
                    true
                }

                EVENT_ON_LOADED -> {
                    // A loaded callback without an ad in its params causes no transition, yet the
                    // message is still deferred and reported as handled.
                    val params = message.obj as? EventParams
                    params?.ad?.let {
                        transitionTo(state = hiddenState, withParams = params)
                    }
                    deferMessage(message)
                    true
                }

                EVENT_ON_LOAD_FAILED -> {
                    val params = message.obj as? EventParams
                    // Builds a generic failure record when the callback params carry none, for
                    // example for the synthetic failure posted by ACTION_RETRY.
                    val loadFailedInfo = params?.loadFailedInfo ?: LoadFailedInfo(
                        engineId = id,
                        adPlatform = ad.adPlatform,
                        adType = adType,
                        adUnitId = ad.adUnitId,
                        error = LoadAdRequestError()
                    )
                    this@DefaultBannerAdEngine.adLoadFailed(loadFailedInfo)
                    // Restarts the timer from the moment of failure. A failure at t=30 s therefore
                    // schedules the next retry at t=150 s instead of t=120 s.
                    this@DefaultBannerAdEngine.removeMessages(EVENT_LOAD_TIMEOUT)
                    this@DefaultBannerAdEngine.sendMessageDelayed(
                        EVENT_LOAD_TIMEOUT, LOAD_TIMEOUT_MILLIS
                    )
                    true
                }

                EVENT_LOAD_TIMEOUT -> {
                    // Removing a queued retry first keeps stacked timeouts from producing more
                    // than one pending retry.
                    this@DefaultBannerAdEngine.removeMessages(ACTION_RETRY)
                    this@DefaultBannerAdEngine.sendMessage(ACTION_RETRY)
                    true
                }

                ACTION_RETRY -> {
                    retryCount += 1
                    // A started load re-arms the timeout. A refused load posts a synthetic
                    // failure, which reports and re-arms the timer too, so retries repeat every
                    // two minutes while in Loading.
                    if (ad.load()) {
                        this@DefaultBannerAdEngine.sendMessageDelayed(
                            EVENT_LOAD_TIMEOUT, LOAD_TIMEOUT_MILLIS
                        )
                    } else {
                        this@DefaultBannerAdEngine.sendMessage(
                            EVENT_ON_LOAD_FAILED,
                            EventParams(
                                loadFailedInfo = LoadFailedInfo(
                                    engineId = id,
                                    adPlatform = ad.adPlatform,
                                    adType = adType,
                                    adUnitId = ad.adUnitId,
                                    error = LoadAdRequestError()
                                )
                            )
                        )
                    }
                    true
                }

                else -> {
                    handleUnhandledMessage(message) || super.processMessage(message)
                }
            }
        }
    }

    inner class ActiveImpl : Active() {
        override fun enter(lastState: IState?, params: Any?) {
            (params as? EventParams)?.ad?.let { ad ->
                this@DefaultBannerAdEngine.adLoaded(ad)
            } ?: run {
                // Without an ad in params, it logs and falls back to Idle; super.enter still runs
                // afterwards.
                logWarn("Loaded state enter with invalid params")
                transitionTo(idleState)
            }
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(message: Message?): Boolean {

            return when (message?.what) {
                // Revenue is reported only in this state; the other states send it through
                // handleUnhandledMessage, which just logs it.
                EVENT_REVENUE_PAID -> {
                    (message.obj as? EventParams)?.ad?.let {
                        this@DefaultBannerAdEngine.adRevenuePaid(it)
                    } ?: logWarn("revenue paid event with invalid params")
                    true
                }

                ACTION_DESTROY -> {
                    ad.destroy()
                    transitionTo(idleState)
                    true
                }

                else -> {
                    handleUnhandledMessage(message) || super.processMessage(message)
                }
            }
        }

    }

    inner class ShowingImpl : Showing() {
        override fun enter(lastState: IState?, params: Any?) {
            // Arms a SHOW_TIMEOUT_MILLIS timer (600000 ms) for the time on screen; exit and the
            // click and loaded branches clear it.
            this@DefaultBannerAdEngine.sendMessageDelayed(
                EVENT_SHOW_TIMEOUT, SHOW_TIMEOUT_MILLIS
            )

            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            this@DefaultBannerAdEngine.removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(nextState)
        }

        override fun processMessage(message: Message?): Boolean {

            return when (message?.what) {
                EVENT_ON_LOADED -> {
                    (message.obj as? EventParams)?.ad?.let {
                        // Each loaded callback while showing reports adLoaded again and restarts
                        // the ten-minute show timer.
                        this@DefaultBannerAdEngine.adLoaded(it)
                    } ?: logWarn("Showing state enter with invalid params")
                    this@DefaultBannerAdEngine.removeMessages(EVENT_SHOW_TIMEOUT)
                    this@DefaultBannerAdEngine.sendMessageDelayed(
                        EVENT_SHOW_TIMEOUT, SHOW_TIMEOUT_MILLIS
                    )
                    true
                }

                EVENT_ON_CLICK -> {
                    (message.obj as? EventParams)?.ad?.let {
                        this@DefaultBannerAdEngine.adClicked(it)
                    } ?: logWarn("Showing state enter with invalid params")
                    // A click cancels the show timer without re-arming it.
                    this@DefaultBannerAdEngine.removeMessages(EVENT_SHOW_TIMEOUT)
                    true
                }

                EVENT_ON_DISPLAY_FAILED -> {
                    val params = message.obj as? EventParams
                    params?.ad?.let { ad ->
                        this@DefaultBannerAdEngine.adDisplayFailed(ad, params.displayFailedInfo)
                    } ?: logWarn("Showing state EVENT_ON_DISPLAY_FAILED received")
                    // It returns to Idle first, then posts ACTION_LOAD, so the queued load is
                    // handled by Idle's load branch and not by Showing.
                    transitionTo(idleState)

                    requestLoad()
                    true
                }

                // The timeout is consumed with no effect on state.
                EVENT_SHOW_TIMEOUT -> {
                    // play too long, ignore this time
                    true
                }

                ACTION_HIDE -> {
                    if (ad.hide()) {
                        // If hide fails the engine stays in Showing and only logs.
                        transitionTo(hiddenState)
                    } else {
                        logWarn("Failed to hide ad")
                    }

                    true
                }

                ACTION_SHOW -> {
                    // Showing again while already showing stays in this state whatever show
                    // returns.
                    if (ad.show(request = message.obj as? BannerShowRequest).not()) {
                        logWarn("banner show return false")
                    }
                    true
                }

                else -> {
                    handleUnhandledMessage(message) || super.processMessage(message)
                }
            }
        }


    }

    override fun onOrientationUpdate(orientation: Int) {
        // Applied directly instead of through a message, so it takes effect in any state.
        ad.updateOrientation(orientation)
    }

    inner class HiddenImpl : Hidden() {
        override fun enter(lastState: IState?, params: Any?) {
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(message: Message?): Boolean {
            when (message?.what) {
                ACTION_SHOW -> {
                    // A successful show moves to Showing. A failed show tries a fresh load and
                    // moves to Loading only if the load starts. Otherwise it stays Hidden without
                    // reporting a failure.
                    if (ad.show(request = message.obj as? BannerShowRequest)) {
                        transitionTo(showingState)
                    } else {
                        // need re-load
                        if (ad.load()) {
                            transitionTo(loadingState)
                        }
                    }

                }
            }
            // Runs for every message, ACTION_SHOW included, after the branch above.
            return (handleUnhandledMessage(message) || super.processMessage(message))
        }
    }

    companion object {
        /**
         * ACTION codes are requests from callers or timers, and EVENT codes are ad callbacks or
         * timeouts; all share the message what field, so every value must stay distinct.
         */
        const val ACTION_LOAD = 1
        const val ACTION_SHOW = 2
        const val ACTION_HIDE = 3
        const val ACTION_DESTROY = 4
        const val ACTION_RETRY = 5

        const val EVENT_ON_LOADED = 100
        const val EVENT_ON_LOAD_FAILED = 101
        const val EVENT_ON_DISPLAYED = 102
        const val EVENT_ON_DISPLAY_FAILED = 103
        const val EVENT_ON_CLICK = 104
        const val EVENT_ON_HIDDEN = 105
        const val EVENT_ON_USER_REWARDED = 106

        const val EVENT_REVENUE_PAID = 107

        const val EVENT_LOAD_TIMEOUT = 108

        const val EVENT_SHOW_TIMEOUT = 109

        /**
         * Two minutes: 1000 × 60 × 2 = 120000 ms.
         */
        const val LOAD_TIMEOUT_MILLIS = 1000 * 60 * 2L

        /**
         * Five load timeouts: 120000 × 5 = 600000 ms, ten minutes.
         */
        const val SHOW_TIMEOUT_MILLIS = LOAD_TIMEOUT_MILLIS * 5

    }

    init {
        // init runs after the state properties above are initialized, so callbacks can only post
        // messages that find real states. Each callback only posts a message; displayed, hidden
        // and rewarded callbacks post nothing.
        ad.listener = object : FusionAdListener {
            override fun onAdLoaded(ad: FusionAd) {
                sendMessage(EVENT_ON_LOADED, EventParams(ad = ad))
            }

            override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
                sendMessage(
                    EVENT_ON_LOAD_FAILED, EventParams(loadFailedInfo = loadFailedInfo)
                )
            }

            override fun onAdDisplayed(ad: FusionAd) {

            }

            override fun onAdDisplayFailed(ad: FusionAd, e: FusionError?) {
                // The error may be null and is passed on as displayFailedInfo unchanged.
                sendMessage(
                    EVENT_ON_DISPLAY_FAILED,
                    EventParams(
                        ad = ad,
                        displayFailedInfo = e
                    )
                )
            }

            override fun onAdClicked(ad: FusionAd) {
                sendMessage(EVENT_ON_CLICK, EventParams(ad = ad))
            }

            override fun onAdHidden(ad: FusionAd) {

            }

            override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {

            }

            override fun onAdRevenuePaid(ad: FusionAd) {
                sendMessage(EVENT_REVENUE_PAID, EventParams(ad = ad))
            }
        }
    }
}
