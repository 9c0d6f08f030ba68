/*
 * Runs one fullscreen interstitial ad through idle, loading, loaded and showing states. Public
 * requests and every ad listener callback become messages posted through the engine, so each one
 * is handled by whichever state is current when it is dequeued. Each state's processMessage
 * handles the messages it knows and passes the rest to handleUnhandledMessage, then to the
 * superclass. Loading arms a two-minute timeout and retries failed loads with backoff. Showing
 * arms its own timeout and requests a reload whenever the ad closes or fails.
 */
package guru.ads.fusion.engine.base.interstitial

import android.app.Activity
import android.os.Message
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.engine.ActivityNotAvailableError
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.InvalidFusionAd
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.engine.LoadAdTimeoutError
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.engine.ShowAdTimeoutError
import guru.ads.fusion.utils.state.IState
import kotlin.math.pow

/**
 * Binds a single GuruFullscreenAd to the engine's state machine; Q is the request type passed
 * through to ad.show.
 */
class DefaultInterstitialAdEngineCore<AD : GuruFullscreenAd<Q>, Q>(
    private val engine: RelayAdEngine,
    private val ad: AD
) : InterstitialAdStates<Q> {

    companion object {
        /**
         * Both timeouts are 120_000 ms, which is two minutes.
         */
        const val LOAD_TIMEOUT_MILLIS = 120_000L
        const val SHOW_TIMEOUT_MILLIS = 120_000L

        /**
         * ACTION_* codes are requests from callers or internal retries, and EVENT_* codes are ad
         * callbacks or timers; all are message `what` values, so they must stay distinct.
         */
        const val ACTION_LOAD = 1
        const val ACTION_SHOW = 2
        const val ACTION_DESTROY = 3
        const val ACTION_RETRY = 4

        const val EVENT_ON_LOADED = 100
        const val EVENT_ON_LOAD_FAILED = 101
        const val EVENT_ON_DISPLAYED = 102
        const val EVENT_ON_DISPLAY_FAILED = 103
        const val EVENT_ON_CLICK = 104
        const val EVENT_ON_HIDDEN = 105
        const val EVENT_REVENUE_PAID = 106
        const val EVENT_LOAD_TIMEOUT = 107
        const val EVENT_SHOW_TIMEOUT = 108
    }

    private val id
        get() = engine.id

    override val idleState = IdleImpl()
    override val loadingState = LoadingImpl()
    override val loadedState = LoadedImpl()
    override val showingState = ShowingImpl()

    init {
        // Every callback only posts a message and does no state work itself. An event arriving in
        // a state that does not expect it, such as onAdLoaded while idle, falls through to
        // handleUnhandledMessage.
        ad.listener = (
            object : FusionAdListener {
                override fun onAdLoaded(ad: FusionAd) {
                    sendMessage(EVENT_ON_LOADED, EventParams(ad))
                }

                override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
                    sendMessage(EVENT_ON_LOAD_FAILED, EventParams(loadFailedInfo = loadFailedInfo))
                }

                override fun onAdDisplayed(ad: FusionAd) {
                    sendMessage(EVENT_ON_DISPLAYED, EventParams(ad))
                }

                override fun onAdDisplayFailed(ad: FusionAd, e: FusionError?) {
                    sendMessage(EVENT_ON_DISPLAY_FAILED, EventParams(ad, displayFailedInfo = e))
                }

                override fun onAdClicked(ad: FusionAd) {
                    sendMessage(EVENT_ON_CLICK, EventParams(ad))
                }

                override fun onAdHidden(ad: FusionAd) {
                    sendMessage(EVENT_ON_HIDDEN, EventParams(ad))
                }

                override fun onAdRevenuePaid(ad: FusionAd) {
                    sendMessage(EVENT_REVENUE_PAID, EventParams(ad))
                }
            }
        )
    }

    /**
     * Only the wrapped ad's single platform is reported.
     */
    override val supportedAdPlatforms: Set<AdPlatform>
        get() = setOf(ad.adPlatform)

    /**
     * Shared fallback for all states. It returns true when the message is consumed and false to
     * let the superclass try it.
     */
    private fun handleUnhandledMessage(message: Message?): Boolean {
        when (message?.what) {
            // A load request reaching a state with no load handling, such as loaded or showing, is
            // reported as a LoadAdRequestError instead of being dropped.
            ACTION_LOAD -> {
                engine.adLoadFailed(
                    LoadFailedInfo(id, ad.adPlatform, ad.adType, ad.adUnitId, LoadAdRequestError())
                )
            }

            // A show request outside the loaded state fails at once with a placeholder ad, because
            // no displayable ad exists yet.
            ACTION_SHOW -> {
                engine.adDisplayFailed(InvalidFusionAd(id, ad.adType), ShowAdRequestError())
            }

            // Destroy works from any state and always ends in idle, so a later requestLoad starts
            // fresh.
            ACTION_DESTROY -> {
                ad.destroy()
                engine.smTransitionTo(idleState)
            }

            // Revenue is only reported while showing; elsewhere it is logged and still passed on
            // to the superclass.
            EVENT_REVENUE_PAID -> {
                engine.logWarn("revenue paid event unhandled!")
                return false
            }

            else -> {
                return false
            }
        }

        return true
    }

    private fun sendMessage(what: Int, obj: Any? = null) {
        engine.sendMessage(what, obj)
    }

    override fun requestDestroy() {
        sendMessage(ACTION_DESTROY)
    }

    override fun requestLoad() {
        sendMessage(ACTION_LOAD)
    }

    /**
     * The params travel as the message obj; LoadedImpl reads the activity and request back from
     * it.
     */
    override fun requestShow(param: FullscreenAdEngine.ShowActionParams<Q>) {
        sendMessage(ACTION_SHOW, param)
    }

    inner class IdleImpl : FullscreenAdEngine.Idle() {
        override fun processMessage(message: Message?): Boolean {
            when (message?.what) {
                ACTION_LOAD -> {
                    // A false return means the load could not even start, so the engine stays idle
                    // and reports the failure.
                    if (ad.load()) {
                        engine.smTransitionTo(loadingState)
                    } else {
                        engine.adLoadFailed(
                            LoadFailedInfo(
                                id,
                                ad.adPlatform,
                                ad.adType,
                                ad.adUnitId,
                                LoadAdRequestError()
                            )
                        )
                    }
                }

                else -> {
                    return handleUnhandledMessage(message) || super.processMessage(message)
                }
            }

            return true
        }
    }

    /**
     * Owns the timeout and the retry loop. Exit cancels both pending messages so a late timeout or
     * retry cannot fire in another state.
     */
    inner class LoadingImpl : FullscreenAdEngine.Loading() {
        /**
         * This counts the retries in the current loading session and drives the backoff exponent.
         */
        private var retryCount = 0

        override fun enter(state: IState?, param: Any?) {
            retryCount = 0
            // Timeout for the first load attempt; ACTION_RETRY re-arms it for each later attempt
            // that starts.
            engine.sendMessageDelayed(EVENT_LOAD_TIMEOUT, LOAD_TIMEOUT_MILLIS)
            super.enter(state, param)
        }

        override fun exit(state: IState?) {
            engine.removeMessages(EVENT_LOAD_TIMEOUT)
            engine.removeMessages(ACTION_RETRY)
            retryCount = 0
            super.exit(state)
        }

        override fun processMessage(message: Message?): Boolean {
            when (message?.what) {
                // A retry whose load fails to start is routed through EVENT_ON_LOAD_FAILED, so it
                // gets the same reporting and backoff as an SDK failure.
                ACTION_RETRY -> {
                    retryCount++
                    if (!ad.load()) {
                        sendMessage(
                            EVENT_ON_LOAD_FAILED,
                            EventParams(
                                loadFailedInfo = LoadFailedInfo(
                                    id,
                                    ad.adPlatform,
                                    ad.adType,
                                    ad.adUnitId,
                                    LoadAdRequestError()
                                )
                            )
                        )
                    } else {
                        engine.sendMessageDelayed(EVENT_LOAD_TIMEOUT, LOAD_TIMEOUT_MILLIS)
                    }
                }

                // On timeout the attempt is reported as failed and one immediate retry replaces
                // any pending backoff retry. That retry then re-arms the timeout if load() starts.
                EVENT_LOAD_TIMEOUT -> {
                    engine.adLoadFailed(
                        LoadFailedInfo(id, ad.adPlatform, ad.adType, ad.adUnitId, LoadAdTimeoutError())
                    )
                    engine.removeMessages(ACTION_RETRY)
                    sendMessage(ACTION_RETRY)
                }

                // If the message carries no LoadFailedInfo, a timeout error is reported in its
                // place.
                EVENT_ON_LOAD_FAILED -> {
                    val param = message.obj as? EventParams
                    engine.adLoadFailed(
                        param?.loadFailedInfo ?: LoadFailedInfo(
                            id,
                            ad.adPlatform,
                            ad.adType,
                            ad.adUnitId,
                            LoadAdTimeoutError()
                        )
                    )
                    // The timeout is cancelled so it cannot trigger a second retry alongside the
                    // backoff one.
                    engine.removeMessages(EVENT_LOAD_TIMEOUT)
                    // Exponential backoff between retries, clamped to 1..60 seconds
                    val exponentialDelay: Long =
                        2.0.pow(retryCount.toDouble())
                            .toLong()
                            .coerceIn(1, 60)
                    // Example: the first failure after entering loading has retryCount 0, giving
                    // 2^0 = 1 s. After three retries the delay is 8 s, and at retryCount 6 it is
                    // 64 s, which is clamped to 60 s.
                    engine.sendMessageDelayed(ACTION_RETRY, exponentialDelay * 1000)
                }

                EVENT_ON_LOADED -> {
                    val param = message.obj as? EventParams
                    // A loaded event without an ad is consumed but leaves the state in loading,
                    // where the timeout still guards it.
                    if (param?.ad != null) {
                        engine.smTransitionTo(loadedState, param)
                    }
                }

                // Duplicate load requests are ignored, so an in-flight load and its retry counter
                // are not restarted.
                ACTION_LOAD -> {
                    engine.logWarn("Already loading! Ignore load request")
                }

                else -> {
                    return handleUnhandledMessage(message) || super.processMessage(message)
                }
            }
            return true
        }
    }

    inner class LoadedImpl : FullscreenAdEngine.Loaded() {

        /**
         * The engine is told about the load only on entry, with the ad carried in the transition
         * param from LoadingImpl.
         */
        override fun enter(state: IState?, param: Any?) {
            val displayAd = (param as? EventParams)?.ad
            if (displayAd != null) {
                engine.adLoaded(displayAd)
            } else {
                engine.logWarn("Loaded state enter with invalid params")
                engine.smTransitionTo(idleState)
            }

            super.enter(state, param)
        }

        override fun processMessage(message: Message?): Boolean {
            when (message?.what) {
                // A missing or stale activity fails the show but keeps the loaded ad for a later
                // attempt.
                ACTION_SHOW -> {
                    val param = message.obj as? FullscreenAdEngine.ShowActionParams<Q>
                    val activity: Activity? = param?.obtainValidActivity()
                    if (activity == null) {
                        engine.adDisplayFailed(
                            InvalidFusionAd(id, ad.adType),
                            ActivityNotAvailableError()
                        )
                        return true
                    }

                    if (ad.show(activity, param?.request)) {
                        engine.smTransitionTo(showingState)
                    } else {
                        engine.adDisplayFailed(
                            InvalidFusionAd(id, ad.adType),
                            ShowAdRequestError()
                        )
                        // After a failed show, a reload is tried. If load() cannot start, the
                        // state stays loaded.
                        if (ad.load()) {
                            engine.smTransitionTo(loadingState)
                        }
                    }
                }

                ACTION_DESTROY -> {
                    ad.destroy()
                    engine.smTransitionTo(idleState)
                }

                else -> {
                    return handleUnhandledMessage(message) || super.processMessage(message)
                }
            }

            return true
        }
    }

    /**
     * Arms a show timeout that is cancelled once the ad reports being displayed or clicked. Every
     * terminal outcome returns to idle and requests a new load.
     */
    inner class ShowingImpl : FullscreenAdEngine.Showing() {

        override fun enter(state: IState?, param: Any?) {
            engine.sendMessageDelayed(EVENT_SHOW_TIMEOUT, SHOW_TIMEOUT_MILLIS)
            super.enter(state, param)
        }

        override fun exit(state: IState?) {
            engine.removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(state)
        }

        override fun processMessage(message: Message?): Boolean {
            when (message?.what) {
                // The transition is requested before the ACTION_LOAD is posted, so the queued load
                // is later handled by IdleImpl, which starts a fresh load.
                EVENT_SHOW_TIMEOUT -> {
                    engine.adDisplayFailed(InvalidFusionAd(id, ad.adType), ShowAdTimeoutError())
                    engine.smTransitionTo(idleState)
                    requestLoad()
                }

                EVENT_ON_DISPLAY_FAILED -> {
                    val param = message.obj as? EventParams
                    val displayAd = param?.ad
                    if (param != null && displayAd != null) {
                        engine.adDisplayFailed(displayAd, param.displayFailedInfo)
                    } else {
                        engine.logWarn("Showing state enter with invalid params")
                    }
                    // Both valid and malformed failure events end the showing session.
                    engine.smTransitionTo(idleState)
                    requestLoad()
                }

                EVENT_ON_HIDDEN -> {
                    val displayAd = (message.obj as? EventParams)?.ad
                    if (displayAd != null) {
                        engine.adHidden(displayAd)
                    } else {
                        engine.logWarn("Showing state enter with invalid params")
                    }
                    engine.smTransitionTo(idleState)
                    requestLoad()
                }

                EVENT_ON_CLICK -> {
                    val displayAd = (message.obj as? EventParams)?.ad
                    if (displayAd != null) {
                        engine.adClicked(displayAd)
                    } else {
                        engine.logWarn("Showing state enter with invalid params")
                    }
                    // A click proves the ad is on screen, so the show timeout no longer applies.
                    engine.removeMessages(EVENT_SHOW_TIMEOUT)
                }

                EVENT_ON_DISPLAYED -> {
                    val displayAd = (message.obj as? EventParams)?.ad
                    if (displayAd != null) {
                        engine.adDisplayed(displayAd)
                    } else {
                        engine.logWarn("Showing state enter with invalid params")
                    }
                    engine.removeMessages(EVENT_SHOW_TIMEOUT)
                }

                // Revenue does not change state; the ad may still be visible.
                EVENT_REVENUE_PAID -> {
                    val displayAd = (message.obj as? EventParams)?.ad
                    if (displayAd != null) {
                        engine.adRevenuePaid(displayAd)
                    } else {
                        engine.logWarn("revenue paid event with invalid params")
                    }
                }

                else -> {
                    return handleUnhandledMessage(message) || super.processMessage(message)
                }
            }

            return true
        }
    }
}
