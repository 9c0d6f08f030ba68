/*
 * Drives a rewarded ad through a state machine inherited from RelayAdEngine. A subclass supplies
 * four state objects and three request hooks. initialize() hands the states to the machine once,
 * and it must run first: until then load, show and destroy all return false without acting. load()
 * and show() act only when effectiveState equals the matching state and otherwise return false or
 * do nothing. Load and display callbacks pass to the superclass first, then send an analytics
 * event.
 */
package guru.ads.fusion.engine.base.rewarded

import android.app.Activity
import android.content.Context
import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.utils.SdkAnalyticsEvents
import guru.ads.fusion.utils.state.State
import java.lang.ref.WeakReference

abstract class RewardedAdEngine(
    applicationContext: Context,
    id: Int,
    strategyName: String,
) : RelayAdEngine(applicationContext, id, adType = AdType.rewarded, strategyName) {

    // Гарантия того, что мы выполнили базовые, но непременные
    // действия по инициализации
    private var isInitialized = false

    /**
     * Pairs a display name with an Identifier, so callers can read the state from stateId without
     * knowing the subclass's state objects.
     */
    open class AdState(
        override val name: String,
        val stateId: Identifier
    ) : State() {
        /**
         * Identifier is a data class, so equality is by name: Identifier("loaded") == LOADED is
         * true.
         */
        data class Identifier(val name: String) {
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

    data class ShowActionParams(
        val activityRef: WeakReference<Activity>,
        val request: RewardedShowRequest?,
    ) {
        /**
         * Returns null when the activity has been garbage-collected or is finishing or destroyed,
         * so requestShow implementations can check it before showing.
         */
        fun obtainValidActivity(): Activity? {
            return activityRef.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        }
    }

    /**
     * The flag is set only after function() finishes, so if setup throws, a later initialize()
     * runs it again.
     */
    private inline fun guardInitialize(function: () -> Unit) {
        // A second call only logs a warning, and the states are not added again.
        if (isInitialized) {
            logWarn("duplicated initialize request")
        } else {
            function()
            isInitialized = true
        }
    }

    /**
     * load() and show() compare effectiveState with the values these return, so they need to be
     * the same objects passed to addState in initialize().
     */
    protected abstract val loadingState: Loading

    protected abstract val loadedState: Loaded

    protected abstract val showingState: Showing

    protected abstract val idleState: Idle

    /**
     * Each hook runs only after initialization. requestLoad runs only from the idle state and
     * requestShow only from the loaded state.
     */
    protected abstract fun requestLoad()
    protected abstract fun requestShow(params: ShowActionParams)
    protected abstract fun requestDestroy()

    internal override fun adDisplayed(ad: FusionAd) {
        super.adDisplayed(ad)
        // Runs after the superclass has handled the display.
        SdkAnalyticsEvents.radsImp(ad.adUnitId)
    }

    internal override fun adLoaded(ad: FusionAd) {
        super.adLoaded(ad)
        SdkAnalyticsEvents.radsLoaded(ad.adUnitId)
    }

    fun initialize() = guardInitialize {
        // The states are added before setInitialState and start, so the initial state is already
        // registered when it is chosen.
        addState(idleState)
        addState(loadingState)
        addState(loadedState)
        addState(showingState)
        setInitialState(idleState)
        start()
    }

    fun destroy(): Boolean {
        if (!isInitialized) {
            return false
        }
        // Does not check the current state, so once initialized it always delegates and returns
        // true.
        requestDestroy()
        return true
    }

    fun load(): Boolean {
        if (!isInitialized) {
            return false
        }

        // Idle triggers a request and returns true. Loading or loaded return true without a new
        // request. Showing or any other state returns false.
        when (effectiveState) {
            idleState -> requestLoad()
            loadingState, loadedState -> { }
            else -> return false
        }
        return true
    }

    fun show(request: RewardedShowRequest?): Boolean {
        if (!isInitialized) {
            return false
        }
        val activity = FusionAdsSdk.getAttachedActivity()
        // Without a live activity it returns false before the ad state is checked.
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return false
        }
        return show(activity, request)
    }

    fun show(activity: Activity, request: RewardedShowRequest?): Boolean {
        if (!isInitialized) {
            return false
        }
        return if (effectiveState == loadedState) {
            // The activity is held weakly so the params do not keep it alive. The subclass
            // resolves it through obtainValidActivity.
            requestShow(ShowActionParams(WeakReference(activity), request))
            true
        } else false
    }

    /**
     * If effectiveState is not an AdState, an Identifier is built from its name. A null state
     * gives Identifier("idle"), which equals IDLE.
     */
    val currentStateIdentifier: AdState.Identifier
        get() = (effectiveState as? AdState)?.stateId ?: AdState.Identifier(effectiveState?.name ?: "idle")

}
