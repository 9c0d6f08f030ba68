/*
 * Drives a banner ad through a state machine whose states and request hooks are supplied by
 * subclasses. initialize registers the five states, with showing and hidden added together with
 * active, makes idle the initial state and starts the machine. After that, load, show, hide and
 * destroy check the current effective state before calling the matching request hook, and each
 * returns false if initialize has not run. load registers this engine with the aware registry and
 * destroy unregisters it.
 */
package guru.ads.fusion.engine.base.banner

import android.content.Context

import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.EngineAwareRegistry
import guru.ads.fusion.engine.OrientationAware
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.utils.state.State

abstract class BannerAdEngine(
    private val awareRegistry: EngineAwareRegistry,
    applicationContext: Context,
    id: Int,
    strategyName: String
) : RelayAdEngine(applicationContext, id, AdType.banner, strategyName), OrientationAware {

    private var isInitialized: Boolean = false

    private fun guardInitialize(function: () -> Unit) {
        if (isInitialized) {
            logWarn("duplicated initialize request")
        } else {
            function.invoke()
            isInitialized = true
        }
    }

    /**
     * Returns false only when initialize never ran. isInitialized stays true afterwards, so a
     * second call unregisters and requests destroy again.
     */
    fun destroy(): Boolean = if (isInitialized) {
        awareRegistry.unregisterAware(this)
        requestDestroy()
        true
    } else false

    /**
     * Uses the state's own identifier when it is an AdState. Otherwise it builds one from the
     * state's name, and a null state maps to "idle". Identifier is a data class, so
     * Identifier("idle") equals Identifier.IDLE.
     */
    fun getCurrentStateIdentifier(): AdState.Identifier =
        (effectiveState as? AdState)?.stateId
            ?: AdState.Identifier(effectiveState?.name ?: AdState.Identifier.IDLE.name)

    fun hide(): Boolean = if (isInitialized) {
        requestHide()
        true
    } else false

    fun initialize() {
        if (isInitialized) {
            logWarn("duplicated initialize request")
        } else {
            addState(idleState)
            addState(loadingState)
            addState(activeState)
            // Showing and hidden are added with activeState as a second argument. load and show
            // treat active, hidden and showing alike.
            addState(showingState, activeState)
            addState(hiddenState, activeState)
            // The initial state must be set after every state is added and before start().
            setInitialState(idleState)
            start()
            isInitialized = true
        }
    }

    /**
     * Only idle starts a load, registering for engine callbacks first. Loading, active, hidden and
     * showing return true without requesting again; any other state returns false.
     */
    fun load(): Boolean = if (isInitialized) {
        when (effectiveState) {
            idleState -> {
                awareRegistry.registerAware(this)
                requestLoad()
                true
            }
            loadingState, activeState, hiddenState, showingState -> true
            else -> false
        }
    } else false

    /**
     * Idle and loading return false without calling requestShow, so a banner must load and reach
     * active first. A null request is passed through unchanged.
     */
    fun show(request: BannerShowRequest?): Boolean = if (isInitialized) {
        when (effectiveState) {
            activeState, hiddenState, showingState -> {
                requestShow(request)
                true
            }
            else -> false
        }
    } else false

    protected abstract val activeState: Active

    protected abstract val hiddenState: Hidden

    protected abstract val idleState: Idle

    protected abstract val loadingState: Loading

    protected abstract val showingState: Showing

    protected abstract fun requestDestroy()

    protected abstract fun requestHide()

    protected abstract fun requestLoad()

    protected abstract fun requestShow(request: BannerShowRequest?)

    open class Active : AdState("[ACTIVE]", AdState.Identifier.ACTIVE)

    /**
     * Pairs the display name used by State with an Identifier, which getCurrentStateIdentifier
     * exposes to callers.
     */
    open class AdState(
        override val name: String,
        val stateId: Identifier,
    ) : State() {
        data class Identifier(
            val name: String,
        ) {
            companion object {
                val IDLE = Identifier("idle")
                val LOADING = Identifier("loading")
                val ACTIVE = Identifier("active")
                val SHOWING = Identifier("showing")
                val HIDDEN = Identifier("hidden")
            }
        }
    }

    open class Hidden : AdState("[HIDDEN]", AdState.Identifier.HIDDEN)

    open class Idle : AdState("[IDLE]", AdState.Identifier.IDLE)

    open class Loading : AdState("[LOADING]", AdState.Identifier.LOADING)

    open class Showing : AdState("[SHOWING]", AdState.Identifier.SHOWING)
}
