/*
 * Implements the analytics SDK's public entry point: a one-shot `initialize` wires the device and
 * event stores, network settings, the database, an `EventEngine` and an optional WorkManager job.
 * After that, the public calls check their input and forward events, user properties and screen
 * changes to `EventSink`. Screen changes go through a `ScreenContextBridge`, which updates
 * `EventInfoStore` and emits screen transitions back into this class. Most calls are gated by
 * `isMainProcess`, which `initialize` sets to false when it runs in a secondary process. The
 * `initialized` flag makes every later `initialize` call a no-op, including one from a process
 * that returned early.
 */
package guru.core.analytics.impl

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.GsonUtil
import guru.core.analytics.utils.SystemProperties
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import timber.log.Timber

class GuruAnalyticsImpl : GuruAnalytics() {

    /**
     * Set only at the end of a successful `initialize`. While it is null, `forceUpload` returns
     * false, the engine setters do nothing and `eventsStatics` returns an empty statistic.
     */
    private var engine: EventEngine? = null
    private var debugMode: Boolean = false

    /**
     * Runs the `getUserProperties` callbacks, so those callbacks run on this background thread
     * rather than on the caller's thread.
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor()
    private val delivers = CopyOnWriteArrayList<EventDeliver>()
    private val initialized = AtomicBoolean(false)
    /**
     * The bridge calls `contextSink` to record the current screen name in `EventInfoStore`. It
     * calls `transitionEmitter` with each computed transition, which `deliverScreenTransition`
     * then sends to `EventSink`.
     */
    private val screenContextBridge = ScreenContextBridge(
        contextSink = object : ScreenContextBridge.ContextSink {
            override fun updateScreen(screenName: String?) {
                EventInfoStore.setScreen(screenName)
            }
        },
        transitionEmitter = object : ScreenContextBridge.TransitionEmitter {
            override fun emit(transition: ScreenContextManager.ScreenTransition) {
                deliverScreenTransition(transition)
            }
        }
    )
    /**
     * Starts as true, so delivery calls made before `initialize` are still forwarded to
     * `EventSink`. Only `initialize` sets it to false, when the process name differs from the
     * package name.
     */
    private val isMainProcess = AtomicBoolean(true)

    private fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (isMainProcess.get()) {
            Timber.tag(TAG).d("deliverEvent ${item.eventName}!")
            EventSink.deliverEvent(item, options)
        } else {
            Timber.e("deliverEvent(${item.eventName}) error! not in main process")
        }
    }

    private fun deliverProperty(name: String, value: String) {
        if (isMainProcess.get()) {
            Timber.tag(TAG).d("deliverProperty $name = $value")
            EventSink.deliverProperty(name, value)
        } else {
            Timber.e("deliverProperty($name=$value) error! not in main process")
        }
    }

    private fun deliverScreenTransition(transition: ScreenContextManager.ScreenTransition) {
        if (isMainProcess.get()) {
            Timber.tag(SCREEN_LOG_TAG).d(
                "screen_view params screen_name=%s from_screen=%s duration_previous=%d",
                transition.screenName,
                transition.fromScreen,
                transition.durationPrevious
            )
            EventSink.deliverScreenViewEvent(transition)
        } else {
            Timber.e("deliverScreenTransition(${transition.screenName}) error! not in main process")
        }
    }

    /**
     * Only the first call does any work, because `compareAndSet` flips `initialized` before
     * anything else runs. Null tuning arguments fall back to `EventEngine` defaults. The order
     * matters: the stores and the database are set up before the engine is built, and the engine
     * starts before the lifecycle monitor can emit screen events.
     */
    @RequiresPermission(allOf = [Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE])
    override fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSeconds: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        persistableLog: Boolean,
        eventHandlerCallback: ((Int, String?) -> Unit)?,
        isInitPeriodicWork: Boolean,
        uploadEventBaseUrl: String?,
        fgEventPeriodInSeconds: Long?,
        xAppId: String?,
        xDeviceInfo: String?,
        mainProcess: String?,
        isEnableCronet: Boolean?,
        uploadIpAddress: List<String>?,
        dnsMode: Int?,
        serialUpload: Boolean?,
        guruSdkVersion: String
    ) {
        if (initialized.compareAndSet(false, true)) {
            // True when the system property named by `DEBUG_PROPERTY` equals this app's package
            // name. That match turns on persistent logging, debug mode and the debug upload URL.
            val isSpecialPackage = SystemProperties.read(DEBUG_PROPERTY) == context.packageName
            if (isSpecialPackage || persistableLog) {
                try {
                    // `timberPlanted` is shared by every instance through the companion object, so
                    // the persistent tree is planted at most once per process. Any failure while
                    // planting is swallowed, and initialization carries on.
                    if (timberPlanted.compareAndSet(false, true)) {
                        Timber.plant(PersistentTree(context, debug))
                    }
                } catch (e: Throwable) {
                }
            }

            // only the main process initializes the SDK
            val processName = AndroidUtils.getProcessName(context)
            // A secondary process leaves the SDK uninitialized, yet `initialized` is already true,
            // so that process can never initialize it later.
            if (processName != context.packageName) {
                isMainProcess.set(false)
                Timber.i("initialize $processName is not main process!")
                return
            }
            AnchorAt.recordAt(AnchorAt.SDK_INIT)

            isMainProcess.set(true)
            DeviceInfoStore.initialize(context, guruSdkVersion)
            PreferencesManager.getInstance(context).serialUpload = serialUpload ?: false
            EventInfoStore.initialize(context)
            eventHandlerCallback?.let { EventHandler.INSTANCE.addEventHandler(it) }

            var baseUrl = SystemProperties.read(DEBUG_URL_PROPERTY)
            this.debugMode = isSpecialPackage || debug

            Timber.i(
                "[$INTERNAL_VERSION] $processName initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSeconds " +
                        "startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays debug:$debugMode " +
                        "debugUrl:$baseUrl uploadIpAddress:$uploadIpAddress dnsMode:$dnsMode guruSdkVersion:$guruSdkVersion"
            )

            GuruAnalyticsDatabase.initialize(context.applicationContext)
            // The debug URL is used only for the special package, and only when the property is
            // non-empty. Otherwise the caller's URL is used, or the default. For example, a null
            // `uploadEventBaseUrl` on a normal package resolves to `DEFAULT_UPLOAD_BASE_URL`.
            baseUrl = if (isSpecialPackage && baseUrl.isNotEmpty()) {
                baseUrl
            } else {
                uploadEventBaseUrl ?: DEFAULT_UPLOAD_BASE_URL
            }

            ServiceLocator.setDebug(debug)
            ServiceLocator.addHeaderParam("X-APP-ID", xAppId)
            ServiceLocator.addHeaderParam("X-DEVICE-INFO", xDeviceInfo)
            ServiceLocator.setUploadIpAddress(uploadIpAddress)
            ServiceLocator.setDnsMode(dnsMode ?: 0)
            // Cronet is enabled only for an explicit true; null counts as false. The callback
            // marks the audit and reports it as a user property only when Cronet setup succeeds.
            if (isEnableCronet == true) {
                GuruAnalyticsAudit.setEnabledCronet(true)

                ServiceLocator.setCronet(true)
                CronetHelper.init(context, true) { isSuccess ->
                    if (isSuccess) {
                        setUserProperty("guru_anm", "cronet")
                        GuruAnalyticsAudit.setUseCronet(true)
                    }
                }
            }

            val baseUri: Uri?
            val host: String?
            if (!baseUrl.isNullOrBlank()) {
                baseUri = runCatching { Uri.parse(baseUrl) }.getOrNull()
                val scheme = baseUri?.scheme
                // Any scheme beginning with "http" is accepted, so both http and https pass while
                // "ftp" throws. The exception is raised after the stores and the database have
                // already been initialized.
                if (baseUri == null || scheme == null || !scheme.startsWith("http")) {
                    throw IllegalArgumentException("initialize updateEventBaseUrl:$baseUrl incorrect format")
                }
                host = baseUri.host
            } else {
                baseUri = null
                host = ""
            }

            // Prewarm DNS for the upload host
            ServiceLocator.preloadDns(host)

            // The elvis operator replaces only a null host, for example when the parsed URI has no
            // authority. An empty host from the blank-URL branch is passed through unchanged.
            EventSink.initialize(context, host ?: DEFAULT_UPLOAD_BASE_URL)

            // The expiry is clamped with `max`, so a value below
            // `EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS` is raised to that default. Larger values
            // are kept as given.
            val eventEngine = EventEngine(
                context,
                batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
                uploadPeriodInSeconds ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
                max(eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS, EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
                ServiceLocator.provideGuruRepository(context, baseUri)
            )

            // Serial upload is set before `start` so that the engine's first upload already uses
            // the chosen mode.
            eventEngine.setUseSerialUpload(serialUpload == true)
            eventEngine.start(startUploadDelayInSecond)
            engine = eventEngine

            // Failures while enqueueing the periodic work are only logged, so they never abort
            // initialization.
            if (isInitPeriodicWork) {
                try {
                    initAnalyticsPeriodic(context)
                } catch (e: Throwable) {
                    Timber.i("init worker error!")
                }
            }

            // When baseUri is null this reports the string "null".
            EventHandler.INSTANCE.notifyEventHandler(
                AnalyticsCode.STATE_INITIALIZED,
                mapOf(
                    "version_code" to INTERNAL_VERSION,
                    "batchLimit" to batchLimit,
                    "uploadPeriodInSecond" to uploadPeriodInSeconds,
                    "startUploadDelayInSecond" to startUploadDelayInSecond,
                    "eventExpiredInDays" to eventExpiredInDays,
                    "uploadEventBaseUri" to baseUri.toString(),
                    "enabledCronet" to (isEnableCronet ?: false),
                    "unloadIpAddress" to (uploadIpAddress?.joinToString("|") ?: ""),
                    "debug" to debug
                )
            )

            // The resolved URL is saved only when the caller supplied a non-empty one; the default
            // URL alone is never stored.
            if (!uploadEventBaseUrl.isNullOrEmpty()) {
                PreferencesManager.getInstance(context).uploadEventBaseUrl = baseUrl
            }
            PreferencesManager.getInstance(context).dnsMode = dnsMode ?: 0
            // The addresses are stored as one string joined with "|". For example, ["a", "b"] is
            // saved as "a|b", the same format reported in the initialized notification.
            uploadIpAddress?.let {
                PreferencesManager.getInstance(context).uploadIpAddressList = it.joinToString("|")
            }
            GuruAnalyticsAudit.setInitialized(true)
            AnchorAt.recordAt(AnchorAt.SDK_INIT_COMPLETED)

            // The lifecycle monitor is started only when the application context is an
            // `Application`. The given context is passed as the current activity only if it is
            // itself an `Activity`.
            val application = context.applicationContext as? Application
            if (application != null) {
                val monitor = ActivityLifecycleMonitor.getInstance()
                monitor.setScreenContextBridge(screenContextBridge)
                monitor.startObserver(
                    application,
                    context as? Activity
                )
            }
        }
    }

    /**
     * Schedules `AnalyticsWorker` every 40 minutes with a 15-minute flex window, and only on an
     * unmetered network. Failed runs are retried with a linear backoff that starts at 10 minutes.
     */
    private fun initAnalyticsPeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .build()
        val request = PeriodicWorkRequest
            .Builder(
                AnalyticsWorker::class.java,
                PERIODIC_REPEAT_INTERVAL,
                TimeUnit.MINUTES,
                PERIODIC_REPEAT_INTERVAL_FLEX_TIME,
                TimeUnit.MINUTES
            )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                PERIODIC_BACKOFF,
                TimeUnit.MINUTES
            )
            .addTag(WORKER_TAG)
            .setConstraints(constraints)
            .build()
        // With `KEEP`, work already queued under `WORKER_TAG` stays in place and the new request
        // is dropped. Calling this on every launch therefore does not reset the schedule.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                WORKER_TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            .also {
                // The notification is sent as soon as the enqueue call returns, whether or not an
                // existing job was kept.
                val value = mapOf(
                    "repeatInterval" to "${PERIODIC_REPEAT_INTERVAL}m",
                    "flexTimeInterval" to "${PERIODIC_REPEAT_INTERVAL_FLEX_TIME}m"
                )
                Timber.i("initAnalyticsPeriodic completed")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.PERIODIC_WORK_ENQUEUE, value)
            }
    }

    override fun isDebug(): Boolean {
        return debugMode
    }

    override fun logEvent(
        eventName: String,
        itemCategory: String?,
        itemName: String?,
        value: Number?,
        parameters: Map<String, Any?>?,
        options: AnalyticsOptions
    ) {
        // The name must be non-blank, at most 128 characters long and start with a letter as
        // judged by `EventChecker`. It must also contain nothing that `EventChecker` flags as
        // non-alphanumeric. A name of 129 characters throws, and so does one starting with a
        // digit.
        if (eventName.isBlank()
            || eventName.length > 128
            || !EventChecker.isAlphabet(eventName[0])
            || EventChecker.containsNonAlphaNumeric(eventName)
        ) {
            throw IllegalArgumentException("name$eventName must contain 1 to 128 alphanumeric characters.")
        }

        // Reserved names are rejected even though they pass the format check. For example, "test"
        // throws here.
        if (reservedEventNames.contains(eventName)) {
            throw IllegalArgumentException("Event name($eventName) is reserved and cannot be used")
        }

        // Null values are dropped before the cast, so only the nullable-value type is unchecked. A
        // null `parameters` map stays null.
        @Suppress("UNCHECKED_CAST")
        val eventItem = EventItem(eventName, itemCategory, itemName, value, parameters?.filterValues { it != null } as Map<String, Any>?)
        deliverEvent(eventItem, options)
    }

    override fun setUserProperty(key: String, value: String) {
        // Uses the same character rules as event names but a 24-character limit. A rejected key
        // throws before anything is delivered.
        if (key.isBlank()
            || key.length > 24
            || !EventChecker.isAlphabet(key[0])
            || EventChecker.containsNonAlphaNumeric(key)
        ) {
            throw IllegalArgumentException("name$key must contain 1 to 24 alphanumeric characters.")
        }

        deliverProperty(key, value)
    }

    /**
     * The main-process check here repeats the one inside `removeProperties`, so the error is
     * logged by this method instead.
     */
    override fun removeUserProperty(key: String) {
        if (isMainProcess.get()) {
            removeProperties(setOf(key))
        } else {
            Timber.e("removeUserProperty($key) error! not in main process")
        }
    }

    override fun removeUserProperties(keys: Set<String>) {
        if (isMainProcess.get()) {
            removeProperties(keys)
        } else {
            Timber.e("removeUserProperties error! not in main process")
        }
    }

    private fun removeProperties(keys: Set<String>) {
        if (isMainProcess.get()) {
            Timber.tag(TAG).d("removeProperties $keys")
            EventSink.removeProperties(keys)
        } else {
            Timber.e("removeProperties($keys) error! not in main process")
        }
    }

    /**
     * Reads the properties synchronously on the caller's thread. `getUserProperties` reads the
     * same map on `deliverExecutor` instead.
     */
    override fun peakUserProperties(): Map<String, String> = EventInfoStore.properties

    override fun getUserProperties(callback: (properties: Map<String, String>) -> Unit) {
        deliverExecutor.execute { callback(EventInfoStore.properties) }
    }

    /**
     * These identifier setters update `EventInfoStore` directly without the main-process check, so
     * they also take effect in a secondary process.
     */
    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        Timber.i("setUid:$uid")
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        Timber.i("setDeviceId:$deviceId")
    }

    override fun setAppsflyerId(appsflyerId: String) {
        EventInfoStore.setAppsflyerId(appsflyerId)
        Timber.i("setAppsflyerId:$appsflyerId")
    }

    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        Timber.i("setAdjustId:$adjustId")
    }

    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        Timber.i("setFirebaseId:$firebaseId")
    }

    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        Timber.i("setAdId:$adId")
    }

    /**
     * The name goes to the bridge rather than straight to `EventSink`. The bridge decides whether
     * a transition is emitted through `deliverScreenTransition`.
     */
    override fun setScreen(screenName: String) {
        Timber.tag(SCREEN_LOG_TAG).d("setScreen screen=%s", screenName)
        screenContextBridge.onExternalScreenSet(screenName)
    }

    internal fun screenContextBridgeForLifecycle(): ScreenContextBridge = screenContextBridge

    /**
     * Only an empty string is rejected; a blank or malformed URL is passed on without the scheme
     * check that `initialize` performs. The URL is applied to the service layer first and then
     * saved in preferences.
     */
    override fun setUploadEventBaseUrl(context: Context, uploadEventBaseUrl: String) {
        if (uploadEventBaseUrl.isEmpty()) {
            throw IllegalArgumentException("updateEventBaseUrl:$uploadEventBaseUrl is empty")
        }
        ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, uploadEventBaseUrl)
        PreferencesManager.getInstance(context).uploadEventBaseUrl = uploadEventBaseUrl
        Timber.i("setUploadEventBaseUrl:$uploadEventBaseUrl")
    }


    /**
     * Returns true only when the engine exists and its `started` flag is set. Before `initialize`,
     * or in a secondary process, it returns false without uploading.
     */
    override fun forceUpload(scene: String): Boolean {
        if (isMainProcess.get()) {
            // Check if engine is started
            val isStarted = engine?.started?.get() == true

            if (isStarted) {
                EventSink.forceUpload(scene)
                return true
            } else {
                return false
            }
        } else {
            Timber.e("forceUpload($scene) error! not in main process")
            return false
        }
    }

    override fun setEnableUpload(enable: Boolean) {
        if (isMainProcess.get()) {
            engine?.setEnableUpload(enable)
        } else {
            Timber.e("setEnableUpload($enable) error! not in main process")
        }
    }

    override fun setUseSerialUpload(useSerialUpload: Boolean) {
        if (isMainProcess.get()) {
            engine?.setUseSerialUpload(useSerialUpload)
        } else {
            Timber.e("setUseSerialUpload($useSerialUpload) error! not in main process")
        }
    }

    /**
     * Any exception while zipping is turned into null, so callers must handle a missing file.
     */
    override fun zipLogs(context: Context): File? = runCatching {
        PersistentTree(context).zipLogs()
    }.getOrNull()

    /**
     * Overrides the debug mode that `initialize` derived; it does not change the debug setting
     * given to `ServiceLocator`.
     */
    override fun setDebug(debug: Boolean) {
        this.debugMode = debug
    }

    /**
     * Without an engine, a new default `EventStatistic` is returned on each access.
     */
    override val eventsStatics: EventStatistic
        get() = engine?.eventsStatics ?: EventStatistic()

    /**
     * Resets the three persisted counters to zero but leaves the engine's in-memory statistics
     * untouched.
     */
    override fun clearStatistic(context: Context) {
        if (isMainProcess.get()) {
            PreferencesManager.getInstance(context).apply {
                eventCountAll = 0
                eventCountDeleted = 0
                eventCountUploaded = 0
            }
        } else {
            Timber.e("clearStatistic error! not in main process")
        }
    }

    override fun getUniqueUid(context: Context): String {
        return EventInfoStore.getUniqueUid(context)
    }

    override fun getConstUid(context: Context): String {
        return EventInfoStore.getConstUid(context)
    }

    override fun addEventHandler(listener: (Int, String?) -> Unit) {
        if (isMainProcess.get()) {
            EventHandler.INSTANCE.addEventHandler(listener)
        } else {
            Timber.e("addEventHandler error! not in main process")
        }
    }

    override fun removeEventHandler(listener: (Int, String?) -> Unit) {
        if (isMainProcess.get()) {
            EventHandler.INSTANCE.removeEventHandler(listener)
        } else {
            Timber.e("removeEventHandler error! not in main process")
        }
    }

    override fun snapshotAnalyticsAudit(): String {
        return GsonUtil.gson.toJson(GuruAnalyticsAudit.snapshot())
    }

    fun isInitialized(): Boolean = initialized.get()

    companion object {
        // Kept in the companion so that the once-only planting guard holds across every
        // `GuruAnalyticsImpl` instance in the process.
        internal val timberPlanted = AtomicBoolean(false)

        private val reservedEventNames = setOf("test")

        internal const val INTERNAL_VERSION = "0.2.1.0"

        private const val TAG = "GuruAnalytics"
        private const val SCREEN_LOG_TAG = "ScreenMonitor"
        private const val DEBUG_PROPERTY = "debug.guru.analytics.app"
        private const val DEBUG_URL_PROPERTY = "debug.guru.analytics.url"
        private const val DEFAULT_UPLOAD_BASE_URL = "https://collect.service.example/"
        private const val WORKER_TAG = "AnalyticsUploader"
        // The repeat interval, flex window and backoff are all in minutes, matching the
        // `TimeUnit.MINUTES` arguments in `initAnalyticsPeriodic`.
        private const val PERIODIC_REPEAT_INTERVAL = 40L
        private const val PERIODIC_REPEAT_INTERVAL_FLEX_TIME = 15L
        private const val PERIODIC_BACKOFF = 10L
    }
}
