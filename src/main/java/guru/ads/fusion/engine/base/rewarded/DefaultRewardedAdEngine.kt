/*
 * Drives one rewarded ad through a message-driven state machine with idle, loading, loaded and
 * showing states. Ad callbacks are turned into EVENT_* messages by the listener set at
 * construction, and public requests become ACTION_* messages, so both kinds reach the current
 * state's processMessage. Each state handles the messages it expects and falls back to a shared
 * handler that rejects stray loads and shows and handles destroy. Loading arms a timeout and
 * retries with exponential backoff, while showing arms its own timeout and, once the ad closes,
 * fails or times out, returns to idle and requests a new load.
 */
package guru.ads.fusion.engine.base.rewarded

import android.content.Context
import android.os.Message
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.ActivityNotAvailableError
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.InvalidFusionAd
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.engine.LoadAdTimeoutError
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.engine.ShowAdTimeoutError
import guru.ads.fusion.utils.state.IState
import kotlin.math.pow

/**
 * Engine bound to a single GuruRewardedAd, and its name passed to the base class is that ad's
 * platform name.
 */
class DefaultRewardedAdEngine(
    applicationContext: Context, id: Int, private val ad: GuruRewardedAd
) : RewardedAdEngine(applicationContext, id, ad.adPlatform.name) {

    /**
     * Only the wrapped ad's own platform is supported.
     */
    override val supportedAdPlatforms: Set<AdPlatform> = setOf(ad.adPlatform)

    init {
        // Replaces the ad's listener so every callback is posted as a message with its data packed
        // into EventParams, and the state current when the message is handled decides what it
        // means.
        ad.listener = object : FusionAdListener {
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

            override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {
                sendMessage(EVENT_ON_USER_REWARDED, EventParams(ad, reward))
            }

            override fun onAdRevenuePaid(ad: FusionAd) {
                sendMessage(EVENT_REVENUE_PAID, EventParams(ad))
            }
        }
    }

    /**
     * Shared fallback for every state. A load that no state accepted is reported as a
     * LoadAdRequestError, and a show outside Loaded is reported on a placeholder ad with
     * ShowAdRequestError. Both keep the current state. Destroy releases the ad and returns to
     * idle. Returns false for anything else so the base class can handle it.
     */
    private fun handleUnhandledMessage(message: Message?): Boolean {
        when (message?.what) {
            ACTION_LOAD -> {
                adLoadFailed(
                    LoadFailedInfo(
                        engineId = id,
                        adPlatform = ad.adPlatform,
                        adType = AdType.rewarded,
                        adUnitId = ad.adUnitId,
                        LoadAdRequestError()
                    )
                )
                return true
            }

            ACTION_SHOW -> {
                adDisplayFailed(InvalidFusionAd.Rewarded(id), ShowAdRequestError())
                return true
            }

            ACTION_DESTROY -> {
                ad.destroy()
                transitionTo(idleState)
                return true
            }
        }
        // Revenue is only reported while Showing, so in any other state it is logged and left to
        // the base class.
        if (message?.what == EVENT_REVENUE_PAID) {
            logWarn("event revenue paid unhandled!")
        }
        return false
    }

    /**
     * Requests only post messages, and the work is done later by whichever state handles them.
     */
    override fun requestLoad() {
        sendMessage(ACTION_LOAD)
    }

    override fun requestShow(param: ShowActionParams) {
        sendMessage(ACTION_SHOW, param)
    }

    override fun requestDestroy() {
        sendMessage(ACTION_DESTROY)
    }

    /**
     * State objects are created once and reused, so any per-state field such as retryCount
     * persists between visits unless reset.
     */
    override val idleState: Idle = IdleImpl()
    override val loadingState: Loading = LoadingImpl()
    override val loadedState: Loaded = LoadedImpl()
    override val showingState: Showing = ShowingImpl()

    inner class IdleImpl : Idle() {

        override fun enter(state: IState?, param: Any?) {
            super.enter(state, param)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?): Boolean =
            when {
                // A false return from load means the request was refused at once, so the failure
                // is reported and the engine stays idle. On true it waits in Loading for the
                // callback.
                msg?.what == ACTION_LOAD -> {
                    if (ad.load()) {
                        transitionTo(loadingState)
                    } else {
                        adLoadFailed(
                            LoadFailedInfo(
                                engineId = id,
                                adPlatform = ad.adPlatform,
                                adType = AdType.rewarded,
                                adUnitId = ad.adUnitId,
                                LoadAdRequestError()
                            )
                        )
                    }
                    true
                }
                handleUnhandledMessage(msg) -> true
                else -> super.processMessage(msg)
            }
    }

    inner class LoadingImpl : Loading() {
        /**
         * Number of retries in the current loading cycle. It sets the backoff exponent and is
         * reset on both enter and exit, so every cycle starts again at a 1 second delay.
         */
        private var retryCount = 0

        override fun enter(state: IState?, param: Any?) {
            retryCount = 0
            // If neither a loaded nor a failed callback arrives within LOAD_TIMEOUT_MILLIS,
            // EVENT_LOAD_TIMEOUT fires and triggers a retry.
            sendMessageDelayed(
                EVENT_LOAD_TIMEOUT,
                LOAD_TIMEOUT_MILLIS
            )
            super.enter(state, param)
        }

        override fun exit(nextState: IState?) {
            // Pending timeout and retry messages are cleared, so they cannot fire after the engine
            // has left Loading.
            removeMessages(EVENT_LOAD_TIMEOUT)
            removeMessages(ACTION_RETRY)
            retryCount = 0
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?) =
            when {
                // If the retry's load is refused, a synthetic load-failed event is posted so it
                // goes through the same report-and-backoff path as an SDK failure. If it is
                // accepted, the timeout that the failure handler removed is armed again.
                msg?.what == ACTION_RETRY -> {
                    retryCount += 1
                    if (!ad.load()) {
                        sendMessage(
                            EVENT_ON_LOAD_FAILED, EventParams(
                                loadFailedInfo = LoadFailedInfo(
                                    engineId = id,
                                    adPlatform = ad.adPlatform,
                                    adType = AdType.rewarded,
                                    adUnitId = ad.adUnitId,
                                    LoadAdRequestError()
                                )
                            )
                        )
                    } else {
                        sendMessageDelayed(
                            EVENT_LOAD_TIMEOUT,
                            LOAD_TIMEOUT_MILLIS
                        )
                    }
                    true
                }
                msg?.what == ACTION_LOAD -> {
                    logWarn("Already loading! Ignore load request")
                    true
                }
                // A loaded event without an ad is swallowed, and the engine stays in Loading with
                // its timeout still running.
                msg?.what == EVENT_ON_LOADED -> {
                    (msg.obj as? EventParams)?.let { params ->
                        if (params.ad != null) {
                            transitionTo(loadedState, params)
                        }
                    }
                    true
                }
                msg?.what == EVENT_ON_LOAD_FAILED -> {
                    // Uses the SDK's failure info when present, otherwise builds one with no error
                    // attached.
                    adLoadFailed(
                        loadFailedInfo = ((msg.obj as? EventParams)?.loadFailedInfo ?: LoadFailedInfo(
                            engineId = id,
                            adPlatform = ad.adPlatform,
                            adType = AdType.rewarded,
                            adUnitId = ad.adUnitId,
                            null
                        ))
                    )
                    removeMessages(EVENT_LOAD_TIMEOUT)
                    // exponential backoff between retries, clamped to 1..60 seconds
                    val delay = 2.0.pow(retryCount.toDouble()).toLong()
                    // retryCount is 0 after the first failure (1 s) and is incremented by each
                    // retry, so later delays are 2, 4, 8, 16, 32 s, then 2^6=64 is clamped to 60 s
                    // for every further retry.
                    val coerceRetryDelay = delay.coerceIn(1, 60)
                    sendMessageDelayed(ACTION_RETRY, coerceRetryDelay * 1000)
                    true
                }
                msg?.what == EVENT_LOAD_TIMEOUT -> {
                    // On timeout the failure is reported, any scheduled retry is dropped, and a
                    // retry is posted immediately. That retry re-arms the timeout if its load is
                    // accepted.
                    adLoadFailed(
                        LoadFailedInfo(
                            engineId = id,
                            adPlatform = ad.adPlatform,
                            adType = AdType.rewarded,
                            adUnitId = ad.adUnitId,
                            LoadAdTimeoutError()
                        )
                    )
                    removeMessages(ACTION_RETRY)
                    sendMessage(ACTION_RETRY)
                    true
                }
                handleUnhandledMessage(msg) -> true
                else -> super.processMessage(msg)
            }
    }

    inner class LoadedImpl : Loaded() {
        override fun enter(state: IState?, param: Any?) {
            // Loaded is only announced when a real ad arrived with the transition. Otherwise the
            // engine falls back to idle.
            if (param is EventParams && param.ad != null) {
                adLoaded(param.ad)
            } else {
                logWarn("Loaded state enter with invalid params")
                transitionTo(idleState)
            }
            super.enter(state, param)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?) = when {
            msg?.what == ACTION_SHOW -> {
                val param = msg.obj as? ShowActionParams
                // With no usable activity the show fails with ActivityNotAvailableError, and the
                // engine stays Loaded so a later show can still use the ad.
                val activity = param?.obtainValidActivity()
                if (activity == null) {
                    adDisplayFailed(
                        InvalidFusionAd.Rewarded(id),
                        ActivityNotAvailableError()
                    )
                } else {
                    // param cannot be null here, because activity was obtained through it.
                    if (ad.show(activity, param!!.request)) {
                        transitionTo(showingState)
                    } else {
                        adDisplayFailed(InvalidFusionAd.Rewarded(id), ShowAdRequestError())
                        // 广告 Show 失败 尝试重新 Load
                        if (ad.load()) {
                            transitionTo(loadingState)
                        }
                    }
                }
                true
            }
            // Destroy is handled here just as in the shared fallback.
            msg?.what == ACTION_DESTROY -> {
                ad.destroy()
                transitionTo(idleState)
                true
            }
            handleUnhandledMessage(msg) -> true
            else -> super.processMessage(msg)
        }
    }

    inner class ShowingImpl : Showing() {

        override fun enter(state: IState?, param: Any?) {
            // If the ad neither displays nor is clicked within SHOW_TIMEOUT_MILLIS, the show is
            // treated as failed.
            sendMessageDelayed(EVENT_SHOW_TIMEOUT, SHOW_TIMEOUT_MILLIS)
            super.enter(state, param)
        }

        override fun exit(nextState: IState?) {
            removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?) = when {
            // Display cancels the show timeout, but the state stays Showing until the ad is hidden
            // or fails.
            msg?.what == EVENT_ON_DISPLAYED -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adDisplayed(params.ad)
                } else {
                    logWarn("Showing state enter with invalid params")
                }
                removeMessages(EVENT_SHOW_TIMEOUT)
                true
            }
            // A click also cancels the timeout, in case it arrives without a displayed event.
            msg?.what == EVENT_ON_CLICK -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adClicked(params.ad)
                } else {
                    logWarn("Showing state enter with invalid params")
                }
                removeMessages(EVENT_SHOW_TIMEOUT)
                true
            }
            // After the ad closes, the engine returns to idle and posts a load request, so the
            // next ad starts loading through Idle's normal path.
            msg?.what == EVENT_ON_HIDDEN -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adHidden(params.ad)
                } else {
                    logWarn("Showing state enter with invalid params")
                }
                transitionTo(idleState)
                requestLoad()
                true
            }
            // After reporting the reward, the message goes to the shared fallback. That fallback
            // returns false for this event, so the result comes from the base class, and the state
            // is unchanged.
            msg?.what == EVENT_ON_USER_REWARDED -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adUserRewarded(params.ad, params.reward)
                } else {
                    logWarn("Showing state enter with invalid params")
                }
                handleUnhandledMessage(msg) || super.processMessage(msg)
            }
            // A display failure ends the show the same way as hiding does: back to idle, then a
            // new load request.
            msg?.what == EVENT_ON_DISPLAY_FAILED -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adDisplayFailed(params.ad, params.displayFailedInfo)
                } else {
                    logWarn("Showing state EVENT_ON_DISPLAY_FAILED received")
                }
                transitionTo(idleState)
                requestLoad()
                true
            }
            // Revenue is reported only in this state.
            msg?.what == EVENT_REVENUE_PAID -> {
                val params = msg.obj as? EventParams
                if (params?.ad != null) {
                    adRevenuePaid(params.ad)
                } else {
                    logWarn("revenue paid event with invalid params")
                }
                true
            }
            // The timeout reports a display failure on a placeholder ad and then recovers as after
            // a failed display.
            msg?.what == EVENT_SHOW_TIMEOUT -> {
                adDisplayFailed(InvalidFusionAd.Rewarded(id), ShowAdTimeoutError())
                transitionTo(idleState)
                requestLoad()
                true
            }
            handleUnhandledMessage(msg) -> true
            else -> super.processMessage(msg)
        }
    }

    companion object {
        /**
         * Both timeouts are 120 seconds.
         */
        const val LOAD_TIMEOUT_MILLIS = 120_000L
        const val SHOW_TIMEOUT_MILLIS = 120_000L

        /**
         * Event codes for ad callbacks and timers start at 100, apart from the action codes 1 to
         * 4, because both share the same message what field.
         */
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
         * Action codes are posted by the request methods and, for retry, by the loading state
         * itself.
         */
        const val ACTION_LOAD = 1
        const val ACTION_SHOW = 2
        const val ACTION_DESTROY = 3
        const val ACTION_RETRY = 4
    }
}
