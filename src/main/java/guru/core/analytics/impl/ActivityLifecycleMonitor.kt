/*
 * Watches every activity in the application and forwards resume and destroy events to a
 * ScreenContextBridge when one is set. startObserver registers the callbacks behind an atomic flag
 * and can report an activity that is already visible. endObserver unregisters them, after which
 * the observer can be started again. Each activity is identified by its class name as host key,
 * that class name plus its identity hash as instance id, and its simple name as screen.
 */
package guru.core.analytics.impl

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用级别的 Activity 生命周期监听器。
 */
class ActivityLifecycleMonitor private constructor() {

    companion object {
        @Volatile
        private var INSTANCE: ActivityLifecycleMonitor? = null

        /**
         * Double-checked locking on a volatile field creates exactly one monitor, even when
         * several threads call this at once.
         */
        fun getInstance(): ActivityLifecycleMonitor =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ActivityLifecycleMonitor().also { INSTANCE = it }
            }
    }

    private var application: Application? = null
    private val started = AtomicBoolean(false)
    /**
     * While this is null, resume and destroy events are still logged but go nowhere else.
     */
    private var screenContextBridge: ScreenContextBridge? = null

    internal fun setScreenContextBridge(screenContextBridge: ScreenContextBridge?) {
        this.screenContextBridge = screenContextBridge
    }

    fun startObserver(application: Application, initialActivity: Activity? = null) {
        // A second call does nothing, and its application argument is ignored. This keeps the
        // callbacks from being registered twice.
        if (!started.compareAndSet(false, true)) {
            return
        }

        this.application = application
        application.registerActivityLifecycleCallbacks(callbacks)

        if (initialActivity != null) {
            // The initial activity is reported without a native exposure, so it only updates the
            // bridge's host state.
            trackScreen(initialActivity, emitNativeExposure = false)
        }

        Timber.tag(ACTIVITY_LIFECYCLE_MONITOR_TAG).d("observer.start")
    }

    fun endObserver() {
        // Calling this while the monitor is stopped does nothing. A successful call resets the
        // flag so that startObserver works again.
        if (!started.compareAndSet(true, false)) {
            return
        }

        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = null
        Timber.tag(ACTIVITY_LIFECYCLE_MONITOR_TAG).d("observer.stop")
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // Launcher activities resume without a native exposure, while every other activity
            // emits one.
            trackScreen(activity, emitNativeExposure = !isLauncherActivity(activity))
        }

        override fun onActivityDestroyed(activity: Activity) {
            Timber.tag(ACTIVITY_LIFECYCLE_MONITOR_TAG).d(
                "activity.destroyed hostKey=%s instanceId=%s screen=%s removeHost=%s",
                resolveHostKey(activity),
                resolveInstanceId(activity),
                resolveScreenName(activity),
                activity.isFinishing
            )
            screenContextBridge?.onHostDestroyed(
                hostKey = resolveHostKey(activity),
                instanceId = resolveInstanceId(activity),
                removeHost = activity.isFinishing
            )
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
    }

    private fun trackScreen(activity: Activity, emitNativeExposure: Boolean) {
        val screenName = resolveScreenName(activity)
        Timber.tag(ACTIVITY_LIFECYCLE_MONITOR_TAG).d(
            "activity.resumed hostKey=%s instanceId=%s screen=%s emitNativeExposure=%s launcher=%s",
            resolveHostKey(activity),
            resolveInstanceId(activity),
            screenName,
            emitNativeExposure,
            isLauncherActivity(activity)
        )
        screenContextBridge?.onHostResumed(
            hostKey = resolveHostKey(activity),
            instanceId = resolveInstanceId(activity),
            nativeScreen = screenName,
            emitNativeExposure = emitNativeExposure
        )
    }

    private fun resolveScreenName(activity: Activity): String {
        // Anonymous classes have a blank simpleName, so the text after the last dot of the full
        // name is used instead, e.g. com.x.MainActivity$1 gives MainActivity$1.
        val simpleName = activity.javaClass.simpleName.ifBlank { null }
        return simpleName ?: activity.javaClass.name.substringAfterLast('.')
    }

    private fun resolveHostKey(activity: Activity): String = activity.componentName.className

    /**
     * The identity hash tells apart live instances of one class, e.g. "com.x.MainActivity#12345".
     */
    private fun resolveInstanceId(activity: Activity): String =
        "${activity.componentName.className}#${System.identityHashCode(activity)}"

    /**
     * Asks the package manager for MAIN/LAUNCHER activities in this package on every call. On each
     * resume it runs twice: once for the exposure flag and once for the log line.
     */
    private fun isLauncherActivity(activity: Activity): Boolean {
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(activity.packageName)
        }
        return activity.packageManager
            .queryIntentActivities(launcherIntent, 0)
            .any { it.activityInfo.name == activity.componentName.className }
    }

}
