/*
 * Drives one GuruMRecAd through a message-driven state machine whose states are Idle, Loading,
 * Hidden, Showing and Active. Callers post ACTION_* messages through the request methods. The ad's
 * listener, installed in init, turns SDK callbacks into EVENT_* messages, so each state change
 * happens inside a state's processMessage. A load runs Idle to Loading, a loaded event moves to
 * Hidden, a successful show moves to Showing and a hide returns to Hidden. Loading and Showing
 * each arm a 120 second timer on enter and cancel it on exit; in Loading an expiry triggers
 * another load.
 */
package guru.ads.fusion.engine.base.mrec

import android.content.Context
import android.os.Message
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.EventParams
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.utils.state.IState

/**
 * 默认 MREC 广告引擎.
 */
internal class DefaultMRecAdEngine(
    applicationContext: Context,
    id: Int,
    private val ad: GuruMRecAd,
) : MRecAdEngine(
    applicationContext, id, ad.adPlatform.name
) {

    /**
     * The engine reports exactly one platform, the one of the wrapped ad.
     */
    override val supportedAdPlatforms: Set<AdPlatform> = setOf(ad.adPlatform)

    //region States
    override val idleState: Idle = IdleImpl()
    /**
     * The state objects are built once per engine and reused on every transition, which is why
     * LoadingImpl resets its retryCount on both enter and exit.
     */
    override val loadingState: Loading = LoadingImpl()
    override val activeState: Active = ActiveImpl()
    override val showingState: Showing = ShowingImpl()
    override val hiddenState: Hidden = HiddenImpl()

    /**
     * Starting state, and the state that destroy and display failure return to; only a load
     * request moves it on.
     */
    inner class IdleImpl : Idle() {
        override fun enter(lastState: IState?, params: Any?) {
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override val name: String get() {
            return super.name
        }

        override fun processMessage(msg: Message?): Boolean {
            return when (msg?.what) {
                // ad.load() reports whether the request was started. On true the engine waits in
                // Loading for the listener callback. On false the failure is reported at once with
                // a LoadAdRequestError and the engine stays Idle, so a new load must be requested.
                ACTION_LOAD -> {
                    if (ad.load()) {
                        transitionTo(loadingState)
                    } else {
                        adLoadFailed(
                            LoadFailedInfo(
                                id,
                                ad.adPlatform,
                                adType,
                                ad.adUnitId,
                                LoadAdRequestError(),
                            )
                        )
                    }
                    true
                }
                else -> {
                    // Other messages go to the shared fallback; a destroy while Idle still calls
                    // ad.destroy and re-enters Idle.
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
            }
        }
    }

    /**
     * Waits for the listener's load result and keeps retrying until one arrives: each failure, and
     * each silence, restarts a LOAD_TIMEOUT_MILLIS timer whose expiry posts ACTION_RETRY.
     */
    inner class LoadingImpl : Loading() {

        /**
         * Counts retry attempts within one Loading visit; enter and exit both zero it.
         */
        private var retryCount = 0

        override fun enter(lastState: IState?, params: Any?) {
            retryCount = 0
            // The timer is armed on entry so that a load that never calls back still leads to a
            // retry after LOAD_TIMEOUT_MILLIS.
            sendMessageDelayed(
                EVENT_LOAD_TIMEOUT,
                LOAD_TIMEOUT_MILLIS,
            )
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            // Pending timeout and retry messages are cleared so they cannot fire in whichever
            // state comes next.
            removeMessages(EVENT_LOAD_TIMEOUT)
            removeMessages(ACTION_RETRY)
            retryCount = 0
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?): Boolean {
            return when (msg?.what) {
                // A loaded event that carries an ad moves to Hidden with the same params. The
                // message is passed to deferMessage in every case, including when no ad is present
                // and the engine stays in Loading.
                EVENT_ON_LOADED -> {
                    val params = (msg.obj as? EventParams)
                    val ad = params?.ad
                    if (ad != null) {
                        transitionTo(hiddenState, params)
                    }
                    deferMessage(msg)
                    true
                }
                // A second load while one is in flight is consumed, so repeated requestLoad calls
                // never start parallel loads.
                ACTION_LOAD -> {
                    logWarn("Already loading! Ignore load request")
                    true
                }
                // A retry starts a fresh load. If it cannot start, a failure event is posted,
                // which reports the failure and re-arms the timer, so a load that keeps failing to
                // start is retried every LOAD_TIMEOUT_MILLIS.
                ACTION_RETRY -> {
                    retryCount++
                    if (!ad.load()) {
                        sendMessage(
                            EVENT_ON_LOAD_FAILED,
                            EventParams(
                                loadFailedInfo = LoadFailedInfo(
                                    id,
                                    ad.adPlatform,
                                    adType,
                                    ad.adUnitId,
                                    LoadAdRequestError(),
                                )
                            )
                        )
                    } else {
                        // After a started retry the timer is armed again, so a silent SDK leads to
                        // yet another retry.
                        sendMessageDelayed(
                            EVENT_LOAD_TIMEOUT,
                            LOAD_TIMEOUT_MILLIS,
                        )
                    }
                    true
                }
                // Reports the failure through adLoadFailed, using the listener's info when present
                // and a LoadAdRequestError otherwise, but stays in Loading.
                EVENT_ON_LOAD_FAILED -> {
                    val params = (msg.obj as? EventParams)
                    adLoadFailed(
                        params?.loadFailedInfo ?: LoadFailedInfo(
                            id,
                            ad.adPlatform,
                            adType,
                            ad.adUnitId,
                            LoadAdRequestError()
                        )
                    )
                    // Removing before re-sending keeps a single pending timeout. The next attempt
                    // then happens LOAD_TIMEOUT_MILLIS after the latest failure; a failure 30 s
                    // into a visit moves the retry from 120 s to 150 s.
                    removeMessages(EVENT_LOAD_TIMEOUT)
                    sendMessageDelayed(
                        EVENT_LOAD_TIMEOUT,
                        LOAD_TIMEOUT_MILLIS,
                    )
                    true
                }
                EVENT_LOAD_TIMEOUT -> {
                    // a load timeout triggers another load attempt
                    removeMessages(ACTION_RETRY)
                    // Removing a queued retry first keeps this path from stacking retries.
                    sendMessage(ACTION_RETRY)
                    true
                }
                // Destroy during loading releases the ad and abandons the load; exit then drops
                // the pending timer and retries.
                ACTION_DESTROY -> {
                    ad.destroy()
                    transitionTo(idleState)
                    true
                }
                else -> {
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
            }
        }
    }

    /**
     * Expects EventParams holding the loaded ad as transition params and reports that ad through
     * adLoaded; without one it logs and returns to Idle.
     */
    inner class ActiveImpl() : Active() {
        override fun enter(lastState: IState?, params: Any?) {
            val ad = (params as? EventParams)?.ad
            if (ad != null) {
                adLoaded(ad)
            } else {
                logWarn("Loaded state enter with invalid params")
                transitionTo(idleState)
            }
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?): Boolean {
            return when (msg?.what) {
                ACTION_DESTROY -> {
                    ad.destroy()
                    transitionTo(idleState)
                    true
                }
                // Revenue is reported only in this state. Elsewhere EVENT_REVENUE_PAID reaches
                // handleUnhandledMessage, which logs it and leaves it to the base state.
                EVENT_REVENUE_PAID -> {
                    val params = (msg.obj as? EventParams)
                    val adToShow = params?.ad
                    if (adToShow != null) {
                        adRevenuePaid(adToShow)
                    } else {
                        logWarn("revenue paid event with invalid params")
                    }
                    true
                }
                else -> {
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
            }
        }
    }

    /**
     * Holds a loaded ad that is not on screen; reached from Loading on a load and from Showing on
     * a successful hide.
     */
    inner class HiddenImpl() : Hidden() {
        override fun enter(lastState: IState?, params: Any?) {
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?): Boolean {
            return when (msg?.what) {
                ACTION_SHOW -> {
                    // The request is cast with as?, so a missing or wrong-typed obj reaches
                    // ad.show as null. If show fails the engine loads again and moves to Loading;
                    // if that load cannot start either, it stays Hidden.
                    if (ad.show(msg.obj as? MRecShowRequest)) {
                        transitionTo(showingState)
                    } else if (ad.load()) {
                        // trigger re-load
                        transitionTo(loadingState)
                    }
                    // ACTION_SHOW does not return true directly here: the shared fallback does not
                    // match it, so the result comes from the base state's processMessage.
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
                else -> {
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
            }
        }
    }

    /**
     * Ad on screen. Its show timer is cleared on exit, restarted by each new loaded event and
     * dropped by a click.
     */
    inner class ShowingImpl() : Showing() {
        override fun enter(lastState: IState?, params: Any?) {
            sendMessageDelayed(
                EVENT_SHOW_TIMEOUT,
                SHOW_TIMEOUT_MILLIS,
            )
            super.enter(lastState, params)
        }

        override fun exit(nextState: IState?) {
            removeMessages(EVENT_SHOW_TIMEOUT)
            super.exit(nextState)
        }

        override fun processMessage(msg: Message?): Boolean {
            return when (msg?.what) {
                // While on screen the ad may report further loads; each one goes to adLoaded and
                // restarts the show timer, so the timer measures time since the latest load.
                EVENT_ON_LOADED -> {
                    val params = (msg.obj as? EventParams)
                    val ad = params?.ad
                    if (ad != null) {
                        adLoaded(ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    removeMessages(EVENT_SHOW_TIMEOUT)
                    sendMessageDelayed(
                        EVENT_SHOW_TIMEOUT,
                        SHOW_TIMEOUT_MILLIS,
                    )
                    true
                }
                // A click reports adClicked and cancels the timer without re-arming it, so no
                // EVENT_SHOW_TIMEOUT follows unless a later load restarts it.
                EVENT_ON_CLICK -> {
                    val params = (msg.obj as? EventParams)
                    val ad = params?.ad
                    if (ad != null) {
                        adClicked(ad)
                    } else {
                        logWarn("Showing state enter with invalid params")
                    }
                    removeMessages(EVENT_SHOW_TIMEOUT)
                    true
                }
                EVENT_ON_DISPLAY_FAILED -> {
                    val params = (msg.obj as? EventParams)
                    val adToShow = params?.ad
                    // The failure is reported only when both params and ad are present;
                    // displayFailedInfo may still be null.
                    if (params != null && adToShow != null) {
                        adDisplayFailed(adToShow, params.displayFailedInfo)
                    } else {
                        logWarn("Showing state EVENT_ON_DISPLAY_FAILED received")
                    }
                    // Moving to Idle before requestLoad means the queued ACTION_LOAD meets Idle,
                    // the only state here that starts a load on it; Loading ignores it and Hidden
                    // and Showing do not match it.
                    transitionTo(idleState)
                    // reload by engine
                    requestLoad()
                    true
                }
                // The show timer's expiry is consumed without any action.
                EVENT_SHOW_TIMEOUT -> {
                    true
                }
                ACTION_SHOW -> {
                    // A repeated show while visible calls ad.show again and stays in Showing
                    // whatever it returns; as in Hidden, the final result comes from the base
                    // state.
                    val ret = ad.show(msg.obj as? MRecShowRequest)
                    if (!ret) {
                        logWarn("show return false")
                    }
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
                ACTION_HIDE -> {
                    // On a failed hide the engine stays in Showing and the message is still
                    // consumed.
                    if (ad.hide()) {
                        transitionTo(hiddenState)
                    } else {
                        logWarn("Failed to hide ad")
                    }
                    true
                }
                else -> {
                    handleUnhandledMessage(msg) || super.processMessage(msg)
                }
            }
        }
    }
    //endregion

    init {
        // Each SDK callback becomes a message, so the current state decides what it means;
        // displayed, hidden and rewarded callbacks post nothing.
        ad.listener = object : FusionAdListener {
            override fun onAdLoaded(ad: FusionAd) {
                sendMessage(
                    EVENT_ON_LOADED,
                    EventParams(ad = ad)
                )
            }

            override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
                sendMessage(
                    EVENT_ON_LOAD_FAILED,
                    EventParams(loadFailedInfo = loadFailedInfo)
                )
            }

            override fun onAdDisplayed(ad: FusionAd) {
                // No op!
            }

            override fun onAdDisplayFailed(ad: FusionAd, e: FusionError?) {
                sendMessage(
                    EVENT_ON_DISPLAY_FAILED,
                    EventParams(ad = ad, displayFailedInfo = e)
                )
            }

            override fun onAdHidden(ad: FusionAd) {
                // No op!
            }

            override fun onAdClicked(ad: FusionAd) {
                sendMessage(
                    EVENT_ON_CLICK,
                    EventParams(ad = ad)
                )
            }

            override fun onUserRewarded(
                ad: FusionAd,
                reward: FusionReward?
            ) {
                // No op!
            }

            override fun onAdRevenuePaid(ad: FusionAd) {
                sendMessage(
                    EVENT_REVENUE_PAID,
                    EventParams(ad = ad)
                )
            }
        }
    }

    /**
     * Shared fallback for every state's else branch. It returns true only for ACTION_DESTROY,
     * which releases the ad and returns to Idle from any state; a false result sends the message
     * on to the base state.
     */
    private fun handleUnhandledMessage(msg: Message?): Boolean {
        var handled = true
        when (msg?.what) {
            EVENT_REVENUE_PAID -> {
                logWarn("revenue paid event unhandled!")
                handled = false
            }
            ACTION_DESTROY -> {
                ad.destroy()
                transitionTo(idleState)
            }
            else -> {
                handled = false
            }
        }
        return handled
    }

    /**
     * The request methods only post messages, so each takes effect when the current state
     * processes it; requestShow while Loading, for example, is not matched by LoadingImpl and
     * reaches the base state.
     */
    override fun requestLoad() {
        sendMessage(ACTION_LOAD)
    }

    override fun requestShow(request: MRecShowRequest?) {
        sendMessage(ACTION_SHOW, request)
    }

    override fun requestHide() {
        sendMessage(ACTION_HIDE)
    }

    override fun requestDestroy() {
        sendMessage(ACTION_DESTROY)
    }

    companion object {
        /**
         * Event codes from 100 and action codes from 1 to 5 share one msg.what space, so the two
         * ranges must not overlap.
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

        const val ACTION_LOAD = 1
        const val ACTION_SHOW = 2
        const val ACTION_HIDE = 3
        const val ACTION_DESTROY = 4
        const val ACTION_RETRY = 5

        /**
         * Both timeouts are 120000 ms, two minutes.
         */
        const val LOAD_TIMEOUT_MILLIS = 120000L
        const val SHOW_TIMEOUT_MILLIS = 120000L
    }
}
