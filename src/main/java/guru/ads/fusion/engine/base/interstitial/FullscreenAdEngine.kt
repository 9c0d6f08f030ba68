/*
 * Fullscreen ads are run as a state machine with four states: idle, loading, loaded and showing.
 * The subclass supplies these states and the request hooks. initialize registers the states once,
 * starts in idle and starts the machine. After that, load, show and destroy check the effective
 * state and pass the work to the hooks. Load and impression callbacks also send analytics events
 * after the superclass has handled them. Every public call returns false until initialize has run.
 */
package guru.ads.fusion.engine.base.interstitial

import android.app.Activity
import android.content.Context
import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.utils.SdkAnalyticsEvents
import guru.ads.fusion.utils.state.State
import java.lang.ref.WeakReference

abstract class FullscreenAdEngine<Q> internal constructor(
    applicationContext: Context,
    id: Int,
    adType: AdType,
    strategyName: String,
) : RelayAdEngine(applicationContext, id, adType, strategyName) {

    protected abstract val idleState: Idle

    protected abstract val loadingState: Loading

    protected abstract val loadedState: Loaded

    protected abstract val showingState: Showing

    internal abstract fun requestLoad()

    internal abstract fun requestShow(params: ShowActionParams<Q>)

    internal abstract fun requestDestroy()

    val currentStateIdentifier: AdState.Identifier
        get() = (effectiveState as? AdState)?.stateId ?: AdState.Identifier(effectiveState?.name ?: "idle")

    private var isInitialized: Boolean = false

    private inline fun guardInitialize(function: () -> Unit): Unit =
        when (isInitialized) {
            true -> logWarn("duplicated initialize request")
            else -> {
                function()
                // The flag is set only after the block finishes, so if the block throws, a later
                // initialize call runs the whole setup again.
                isInitialized = true
            }
        }

    fun initialize() {
        guardInitialize {
            addState(idleState)
            addState(loadingState)
            addState(loadedState)
            addState(showingState)
            setInitialState(idleState)
            start()
        }
    }

    override fun adLoaded(ad: FusionAd) {
        super.adLoaded(ad)
        SdkAnalyticsEvents.adsLoaded(adType, ad.adUnitId)
    }

    override fun adDisplayed(ad: FusionAd) {
        super.adDisplayed(ad)
        SdkAnalyticsEvents.adsImp(adType, ad.adUnitId)
    }

    /**
     * Only idle calls requestLoad, so calling this again while loading or loaded does not start a
     * second load but still returns true. It returns false while showing.
     */
    fun load(): Boolean = when {
        !isInitialized -> false
        effectiveState == idleState -> {
            requestLoad()
            true
        }

        effectiveState == loadingState -> true
        effectiveState == loadedState -> true
        else -> false
    }

    /**
     * The target activity is the one attached to the SDK. The result is false when there is none
     * or when it is finishing or destroyed.
     */
    fun show(request: Q?): Boolean = when {
        !isInitialized -> false
        else -> FusionAdsSdk.getAttachedActivity()?.let { currentActivity ->
            when {
                currentActivity.isDestroyed -> false
                currentActivity.isFinishing -> false
                else -> show(activity = currentActivity, request = request)
            }
        } ?: false
    }

    fun show(activity: Activity, request: Q?): Boolean = when {
        !isInitialized -> false
        effectiveState == loadedState -> {
            // The activity is held weakly, so holding these params does not keep it alive.
            // obtainValidActivity returns null once the activity is gone, finishing or destroyed.
            ShowActionParams<Q>(WeakReference(activity), request).let { params ->
                requestShow(params)
            }
            // True means only that a show was requested, not that the ad was displayed.
            true
        }
        else -> false
    }

    fun destroy(): Boolean = when {
        !isInitialized -> false
        else -> {
            // Once initialized, destroy is passed to the hook whatever the current state.
            requestDestroy()
            true
        }
    }


    data class ShowActionParams<Q> internal constructor(
        val activityRef: WeakReference<Activity>,
        val request: Q?,
    ) {

        fun obtainValidActivity(): Activity? =
            activityRef.get()?.takeUnless { activity ->
                activity.isFinishing || activity.isDestroyed
            }

    }

    open class AdState(
        override val name: String,
        val stateId: Identifier,
    ) : State() {

        /**
         * Being a data class, an identifier equals any other with the same name. So IDLE equals
         * the "idle" fallback built in currentStateIdentifier.
         */
        data class Identifier(
            val name: String
        ) {
            companion object {
                val IDLE = Identifier("idle")
                val LOADING = Identifier("loading")
                val LOADED = Identifier("loaded")
                val SHOWING = Identifier("showing")
            }
        }

    }

    open class Idle : AdState("[IDLE]", AdState.Identifier.IDLE)

    open class Loading : AdState("[LOADING]", AdState.Identifier.LOADING)

    open class Loaded : AdState("[LOADED]", AdState.Identifier.LOADED)

    open class Showing : AdState("[SHOWING]", AdState.Identifier.SHOWING)

}
