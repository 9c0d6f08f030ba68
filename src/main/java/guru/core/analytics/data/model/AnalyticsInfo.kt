/*
 * Holds mutable configuration settings for analytics. Most settings are nullable with a null
 * default, so an unset value can be told apart from a chosen one. A few have concrete defaults:
 * event expiry of 7 days, persistable log on, zero start delay and periodic work enabled.
 */
package guru.core.analytics.data.model

/**
 * The generated equality includes the callback lambda, which compares by reference, so two
 * otherwise identical configs with distinct lambdas are unequal.
 */
data class AnalyticsInfo(
    var debug: Boolean = false,
    var batchLimit: Int? = null,
    var eventExpiredInDays: Int? = 7,
    var persistableLog: Boolean = true,
    var uploadPeriodInSeconds: Long? = null,
    var startUploadDelayInSecond: Long? = 0,
    var eventHandlerCallback: ((code: Int, info: String?) -> Unit)? = null,
    var isInitPeriodicWork: Boolean = true,
    var uploadEventBaseUrl: String? = null,
    var fgEventPeriodInSeconds: Long? = null,
    var xAppId: String? = null,
    var xDeviceInfo: String? = null,
    var mainProcess: String? = null,
    var isEnableCronet: Boolean? = null,
    var uploadIpAddress: List<String>? = null,
    var dnsMode: Int? = null,
    var serialUpload: Boolean? = null,
)
