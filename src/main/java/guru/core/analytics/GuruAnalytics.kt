/*
 * Defines the public analytics API as an abstract class whose only instance is the lazily created
 * GuruAnalyticsImpl held in INSTANCE. Builder records each option in its own AnalyticsInfo.
 * build() then passes every field, plus the SDK version given to the Builder, to
 * INSTANCE.initialize and returns that same shared object. Every Builder therefore configures and
 * returns one instance, and the rest of the API (ids, user properties, event handlers, uploads,
 * logEvent) is called on it afterwards.
 */
package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsInfo
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.GuruAnalyticsImpl
import java.io.File

abstract class GuruAnalytics {

    abstract val eventsStatics: EventStatistic

    class Builder(val context: Context, private val guruSdkVersion: String) {

        /**
         * Each Builder has its own AnalyticsInfo. The setters below only change this object and
         * return the Builder for chaining, and nothing reaches the analytics instance until
         * build() runs.
         */
        private val analyticsInfo: AnalyticsInfo = AnalyticsInfo()

        /**
         * Writes the field and returns this explicitly, which has the same effect as the
         * apply-based setters below.
         */
        fun isDebug(debug: Boolean): Builder {
            analyticsInfo.debug = debug
            return this
        }

        /**
         * A null argument is stored as null and later passed to initialize as null. It does not
         * bring back the default values declared on initialize.
         */
        fun setBatchLimit(batchLimit: Int?) = apply { this.analyticsInfo.batchLimit = batchLimit }

        fun setUploadPeriodInSeconds(uploadPeriodInSeconds: Long?) =
            apply { this.analyticsInfo.uploadPeriodInSeconds = uploadPeriodInSeconds }

        fun setStartUploadDelayInSecond(startUploadDelayInSecond: Long?) =
            apply { this.analyticsInfo.startUploadDelayInSecond = startUploadDelayInSecond }

        fun setEventExpiredInDays(eventExpiredInDays: Int?) =
            apply { this.analyticsInfo.eventExpiredInDays = eventExpiredInDays }

        fun isPersistableLog(persistableLog: Boolean) =
            apply { this.analyticsInfo.persistableLog = persistableLog }

        fun setEventHandlerCallback(eventHandlerCallback: (Int, String?) -> Unit) =
            apply { this.analyticsInfo.eventHandlerCallback = eventHandlerCallback }

        fun isInitPeriodicWork(isInit: Boolean) =
            apply { this.analyticsInfo.isInitPeriodicWork = isInit }

        fun setUploadEventBaseUrl(uploadEventBaseUrl: String?) =
            apply { this.analyticsInfo.uploadEventBaseUrl = uploadEventBaseUrl }

        fun setFgEventPeriodInSeconds(fgEventPeriodInSeconds: Long?) =
            apply { this.analyticsInfo.fgEventPeriodInSeconds = fgEventPeriodInSeconds }

        fun setXAppId(xAppId: String) =
            apply { this.analyticsInfo.xAppId = xAppId }

        fun setXDeviceInfo(xDeviceInfo: String) =
            apply { this.analyticsInfo.xDeviceInfo = xDeviceInfo }

        fun setMainProcess(process: String) =
            apply { this.analyticsInfo.mainProcess = process }

        fun isEnableCronet(isEnableCronet: Boolean) =
            apply { this.analyticsInfo.isEnableCronet = isEnableCronet }

        fun setUploadIpAddress(uploadIpAddress: List<String>) =
            apply { this.analyticsInfo.uploadIpAddress = uploadIpAddress }

        fun setDnsMode(@DnsMode dnsMode: Int) =
            apply { this.analyticsInfo.dnsMode = dnsMode }

        fun setSerialUpload(serialUpload: Boolean) =
            apply { this.analyticsInfo.serialUpload = serialUpload }

        /**
         * Passes all nineteen arguments by position, so their order must match initialize's
         * parameter list exactly. To add an option, add the AnalyticsInfo field, a setter, an
         * argument here and a parameter on initialize in the same position.
         */
        fun build(): GuruAnalytics {
            INSTANCE.initialize(
                context,
                analyticsInfo.batchLimit,
                analyticsInfo.uploadPeriodInSeconds,
                analyticsInfo.startUploadDelayInSecond,
                analyticsInfo.eventExpiredInDays,
                analyticsInfo.debug,
                analyticsInfo.persistableLog,
                analyticsInfo.eventHandlerCallback,
                analyticsInfo.isInitPeriodicWork,
                analyticsInfo.uploadEventBaseUrl,
                analyticsInfo.fgEventPeriodInSeconds,
                analyticsInfo.xAppId,
                analyticsInfo.xDeviceInfo,
                analyticsInfo.mainProcess,
                analyticsInfo.isEnableCronet,
                analyticsInfo.uploadIpAddress,
                analyticsInfo.dnsMode,
                analyticsInfo.serialUpload,
                guruSdkVersion,
            )
            // Returns the shared INSTANCE rather than a new object, so two Builders both return
            // the same instance.
            return INSTANCE
        }
    }

    /**
     * Protected, so callers outside subclasses reach it only through Builder.build(). Because
     * build supplies every argument, these default values take effect only when a subclass calls
     * initialize directly and leaves arguments out.
     */
    protected abstract fun initialize(
        context: Context,
        batchLimit: Int? = null,
        uploadPeriodInSeconds: Long? = null,
        startUploadDelayInSecond: Long? = 0,
        eventExpiredInDays: Int? = 7,
        debug: Boolean = false,
        persistableLog: Boolean = true,
        eventHandlerCallback: ((Int, String?) -> Unit)? = null,
        isInitPeriodicWork: Boolean = false,
        uploadEventBaseUrl: String? = null,
        fgEventPeriodInSeconds: Long? = null,
        xAppId: String? = null,
        xDeviceInfo: String? = null,
        mainProcess: String? = null,
        isEnableCronet: Boolean? = null,
        uploadIpAddress: List<String>? = null,
        @DnsMode dnsMode: Int? = null,
        serialUpload: Boolean? = null,
        guruSdkVersion: String = ""
    )

    abstract fun isDebug(): Boolean

    abstract fun setDebug(debug: Boolean)

    abstract fun setEnableUpload(enable: Boolean)

    abstract fun setScreen(screenName: String)

    abstract fun setUploadEventBaseUrl(context: Context, uploadEventBaseUrl: String)

    abstract fun setAdId(adId: String)

    abstract fun setFirebaseId(firebaseId: String)

    abstract fun setAppsflyerId(appsflyerId: String)

    abstract fun setDeviceId(deviceId: String)

    abstract fun setUid(uid: String)

    abstract fun setAdjustId(adjustId: String)

    abstract fun setUserProperty(key: String, value: String)

    /**
     * Returns the properties as a Map directly, while getUserProperties delivers them through a
     * callback.
     */
    abstract fun peakUserProperties(): Map<String, String>

    abstract fun removeUserProperty(key: String)

    /**
     * Removes several keys in one call, and takes a Set so each key appears only once.
     */
    abstract fun removeUserProperties(keys: Set<String>)

    abstract fun addEventHandler(listener: (Int, String?) -> Unit)

    abstract fun removeEventHandler(listener: (Int, String?) -> Unit)

    abstract fun clearStatistic(context: Context)

    abstract fun zipLogs(context: Context): File?

    abstract fun forceUpload(scene: String = "unknown"): Boolean

    abstract fun setUseSerialUpload(useSerialUpload: Boolean)

    abstract fun getUniqueUid(context: Context): String

    abstract fun getConstUid(context: Context): String

    /** Returns a snapshot of the analytics audit state as a string. */
    abstract fun snapshotAnalyticsAudit(): String

    abstract fun getUserProperties(callback: (Map<String, String>) -> Unit)

    /**
     * Only eventName is required. Each call that does not pass options gets a new
     * AnalyticsOptions(), because a default argument is evaluated on every call.
     */
    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        parameters: Map<String, Any?>? = null,
        options: AnalyticsOptions = AnalyticsOptions(),
    )

    /**
     * The instance is created on first access to INSTANCE, whether through Builder.build() or
     * directly. Kotlin's lazy is synchronized by default, so concurrent first accesses create only
     * one object.
     */
    companion object {
        /** [GuruAnalyticsImpl]을 반환한다. */
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }
}
