/*
 * Watches the whole process lifecycle through ProcessLifecycleOwner once initialize registers the
 * observer. Start fires LIFECYCLE_START. Resume starts FgHelper and tells the bridge the app is in
 * the foreground. Pause stops FgHelper, tells the bridge the app went to the background, then
 * fires LIFECYCLE_PAUSE. Stop only logs.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

/**
 * App's lifecycle monitor, for foreground/background event notify
 *  1. fire event of onStart/onPause
 *  2. notify [ScreenContextBridge] of app foreground/background
 */
class AppLifecycleMonitor(context: Context) {

    companion object {
        private const val TAG = "AppLifecycleMonitor"
    }

    private var screenContextBridge: ScreenContextBridge? = null

    /**
     * Lazy, so FgHelper is built on first use, in initialize or the first resume.
     */
    private val fgHelper = lazy { FgHelper(context) }

    private val eventObserver =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { // app foreground
                    Timber.d("${TAG}_ON_START")
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                }
                Lifecycle.Event.ON_RESUME -> {
                    Timber.d("${TAG}_ON_RESUME")
                    fgHelper.value.start()
                    screenContextBridge?.onAppForeground()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    Timber.d("${TAG}_ON_PAUSE")
                    fgHelper.value.stop()
                    screenContextBridge?.onAppBackground()
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                }
                Lifecycle.Event.ON_STOP -> {
                    Timber.d("${TAG}_ON_STOP")
                }
                else -> {}
            }
        }

    /**
     * Can be set or cleared at any time; while it is null, the foreground and background calls are
     * skipped.
     */
    internal fun setScreenContextBridge(screenContextBridge: ScreenContextBridge?) {
        this.screenContextBridge = screenContextBridge
    }

    fun initialize() {
        // A newly added observer is brought up to the current lifecycle state. If the app is
        // already resumed, start and resume run right here.
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
        fgHelper.value.ensureInitialized()
    }
}
