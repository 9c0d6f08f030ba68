/*
 * Wraps a ScreenContextManager and forwards app and host lifecycle calls to it. After each call,
 * it pushes the manager's current screen name to the context sink. The bridge passes itself to the
 * manager as its transition sink, so transitions the manager reports come back here, get logged,
 * and go to the transition emitter. Each public entry point logs under the ScreenMonitor tag,
 * calls the manager and then syncs. This order means the sink only ever sees the screen state
 * after the manager has handled the event.
 */
package guru.core.analytics.impl

import timber.log.Timber

internal class ScreenContextBridge(
    clock: ScreenContextManager.Clock = ScreenContextManager.SystemClock,
    private val contextSink: ContextSink,
    private val transitionEmitter: TransitionEmitter,
) : ScreenContextManager.TransitionSink {
    interface ContextSink {
        fun updateScreen(screenName: String?)
    }

    interface TransitionEmitter {
        fun emit(transition: ScreenContextManager.ScreenTransition)
    }

    companion object {
        private const val STANDALONE_HOST_ID = "__main__"
        private const val STANDALONE_NATIVE_SCREEN = "unknown"
    }

    /**
     * The manager is built with this bridge as its sink. The constructor properties contextSink
     * and transitionEmitter are assigned before this initializer runs, so they are usable by any
     * callback the manager makes.
     */
    private val manager = ScreenContextManager(clock, this)

    fun currentScreen(): String? = manager.currentScreen()

    fun onAppBackground() {
        Timber.tag("ScreenMonitor").d("app.background")
        manager.onAppBackground()
        // Syncing happens after the manager call on purpose, so the sink reflects whatever screen
        // the manager resolves for the new app state.
        syncCurrentScreen()
    }

    fun onAppForeground() {
        Timber.tag("ScreenMonitor").d("app.foreground")
        manager.onAppForeground()
        syncCurrentScreen()
    }

    fun onHostDestroyed(
        hostKey: String,
        instanceId: String,
        removeHost: Boolean = true,
    ) {
        Timber.tag("ScreenMonitor")
            .d(
                "host.destroyed hostKey=%s instanceId=%s removeHost=%s",
                hostKey,
                instanceId,
                removeHost,
            )
        manager.onHostDestroyed(
            hostKey = hostKey,
            instanceId = instanceId,
            removeHost = removeHost,
        )
        syncCurrentScreen()
    }

    fun onHostResumed(
        hostKey: String,
        instanceId: String,
        nativeScreen: String,
        emitNativeExposure: Boolean,
    ) {
        Timber.tag("ScreenMonitor")
            .d(
                "host.resumed hostKey=%s instanceId=%s nativeScreen=%s emitNativeExposure=%s",
                hostKey,
                instanceId,
                nativeScreen,
                emitNativeExposure,
            )
        manager.onHostResumed(
            hostKey,
            instanceId,
            nativeScreen,
            emitNativeExposure,
        )
        syncCurrentScreen()
    }

    fun onExternalScreenSet(screenName: String) {
        // When the manager has no current host, a placeholder descriptor is used so the external
        // screen can still be recorded. It uses the standalone id for both key and instance, with
        // the unknown native screen.
        val host = manager.currentHost() ?: ScreenContextManager.HostDescriptor(
            hostKey = STANDALONE_HOST_ID,
            instanceId = STANDALONE_HOST_ID,
            nativeScreen = STANDALONE_NATIVE_SCREEN,
        )
        Timber.tag("ScreenMonitor")
            .d(
                "external.set hostKey=%s instanceId=%s nativeScreen=%s screen=%s",
                host.hostKey,
                host.instanceId,
                host.nativeScreen,
                screenName,
            )
        manager.onExternalScreenSet(
            hostKey = host.hostKey,
            instanceId = host.instanceId,
            nativeScreen = host.nativeScreen,
            screenName = screenName,
        )
        syncCurrentScreen()
    }

    /**
     * This is invoked by the manager. It only logs and forwards to the emitter; updating the
     * context sink is left to syncCurrentScreen in the public methods.
     */
    override fun onScreenTransition(transition: ScreenContextManager.ScreenTransition) {
        Timber.tag("ScreenMonitor")
            .d(
                "transition.emit hostKey=%s nativeScreen=%s screen=%s from_screen=%s duration_previous=%d",
                transition.hostKey,
                transition.nativeScreen,
                transition.screenName,
                transition.fromScreen,
                transition.durationPrevious,
            )
        transitionEmitter.emit(transition)
    }

    /**
     * The screen is read back from the manager instead of being taken from the caller's arguments,
     * so the sink gets the post-update value. That value may be null.
     */
    private fun syncCurrentScreen() {
        val current = manager.currentScreen()
        Timber.tag("ScreenMonitor").d("context.sync screen=%s", current)
        contextSink.updateScreen(current)
    }
}
