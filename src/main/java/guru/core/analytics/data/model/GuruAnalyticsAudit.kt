/*
 * One shared place where the library's parts record their progress. Counters and flags are public
 * Volatile fields. Configuration values are private and can only be written through setters and
 * read through snapshot. The DNS classes set serverIp after each lookup.
 */
package guru.core.analytics.data.model

/**
 * Process-wide state of the analytics library (counters, flags, network), read by
 * GuruAnalytics.snapshotAnalyticsAudit.
 */
object GuruAnalyticsAudit {
    @Volatile var total = 0
    @Volatile var uploaded = 0
    @Volatile var deleted = 0
    @Volatile var sessionTotal = 0
    @Volatile var sessionUploaded = 0
    @Volatile var sessionDeleted = 0
    @Volatile var networkAvailable = false
    @Volatile var uploadReady = false
    @Volatile var engineInitialized = false
    @Volatile var eventDispatcherStarted = false
    @Volatile var fgHelperInitialized = false

    /**
     * These private values leave the object only through snapshot, except the server IP, which
     * also has a getter.
     */
    @Volatile private var initialized = false
    @Volatile private var enabledCronet = false
    @Volatile private var useCronet = false
    @Volatile private var dnsMode = 0
    /**
     * Empty until the first lookup by StaticDns or CompositeDns. It then holds the address list's
     * toString.
     */
    @Volatile private var serverIpValue = ""

    val serverIp: String get() = serverIpValue

    fun setInitialized(value: Boolean) { initialized = value }
    fun setEnabledCronet(value: Boolean) { enabledCronet = value }
    fun setUseCronet(value: Boolean) { useCronet = value }
    fun setDnsMode(value: Int) { dnsMode = value }
    fun setServerIp(value: String) { serverIpValue = value }

    /**
     * linkedMapOf keeps the order listed here. Each field is read separately, so a snapshot taken
     * during updates can mix old and new values.
     */
    fun snapshot(): Map<String, Any> = linkedMapOf(
        "initialized" to initialized,
        "engineInitialized" to engineInitialized,
        "eventDispatcherStarted" to eventDispatcherStarted,
        "fgHelperInitialized" to fgHelperInitialized,
        "uploadReady" to uploadReady,
        "networkAvailable" to networkAvailable,
        "enabledCronet" to enabledCronet,
        "useCronet" to useCronet,
        "dnsMode" to dnsMode,
        "serverIp" to serverIpValue,
        "total" to total,
        "uploaded" to uploaded,
        "deleted" to deleted,
        "sessionTotal" to sessionTotal,
        "sessionUploaded" to sessionUploaded,
        "sessionDeleted" to sessionDeleted,
    )
}
