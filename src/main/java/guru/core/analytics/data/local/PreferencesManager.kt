/*
 * Keeps the analytics module's settings, counters and IDs in one named preferences store, set up
 * through PreferenceHolder, as a single process-wide instance. Most values are nullable delegated
 * properties with defaults. The foreground-duration total can also be read and written straight
 * through SharedPreferences under the same key as its delegated twin. The constructor is private,
 * so callers must go through getInstance.
 */
package guru.core.analytics.data.local

import android.content.Context

class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, NAME) {

    var isFirstOpen: Boolean? by bind("is_first_open", true)
    var eventCountAll: Int? by bind("event_count_all", 0)

    // 已删除的事件计数
    var eventCountDeleted: Int? by bind("event_count_deleted", 0)

    // 已上传过的事件计数
    var eventCountUploaded: Int? by bind("event_count_uploaded", 0)

    // 上传事件的域名地址前缀
    var uploadEventBaseUrl: String? by bind("update_event_base_url", "")

    // 前台事件总时长，直接读写 SharedPreferences
    private fun getLongDirectly(key: String, defValue: Long = 0L): Long = getSharedPreferencesDirectly().getLong(key, defValue)

    private fun setLongDirectly(key: String, value: Long) {
        // commit() writes synchronously on the calling thread; its boolean result is not checked.
        getSharedPreferencesDirectly().edit().putLong(key, value).commit()
    }
    var totalDurationFgEventOrNull: Long? by bind(KEY_TOTAL_DURATION_FG_EVENT, 0L)

    /**
     * Non-null view over the same key as totalDurationFgEventOrNull. Reading returns 0 on any
     * Throwable, such as getLong throwing ClassCastException when the stored value is not a long.
     */
    var totalDurationFgEvent: Long
        get() = try {
            getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT)
        } catch (t: Throwable) {
            0L
        }
        set(value) {
            setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)
        }


    var hostAddressJson: String? by bind("host_address", "")
     // 记录当前上传服务器IP地址列表 json
     var uploadIpAddressList: String? by bind("upload_ip_address", "")
     // 服务地址组合模式的开关
    var useCompositeDns: Boolean? by bind("use_composite_dns", false)
    // 服务地址组合模式
    var dnsMode :Int? by bind("dns_mode",0)


    var firebaseId: String? by bind("firebase_id", "")
    var userId: String? by bind("user_id", "")
    var adjustId: String? by bind("adjust_id", "")

    var appsflyerId: String? by bind("appsflyer_id", "")
    var deviceId: String? by bind("device_id", "")
    var adId: String? by bind("ad_id", "")
    var sessionDate: String? by bind("session_date", "")
    var sessionCount: Int? by bind("session_count", 0)
    var guruSdkVersion : String? by bind("guru_sdk_version", "")

    // 最近一次上传的时间戳
    var latestUploadedTs: Long? by bind("latest_uploaded_ts", 0L)

    // 串行上传开关
    var serialUpload: Boolean? by bind("serial_upload", false)

    var constId: String? by bind("const_uid", "")
    var uniqueId: String? by bind("unique_uid", "")

    companion object {
        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"
        private const val NAME = "guru_analytics"
        @Volatile
        private var instance: PreferencesManager? = null
        fun getInstance(context: Context): PreferencesManager {
            // The volatile field lets the fast path skip the lock. The second null check inside
            // the lock stops two racing threads from each building an instance.
            return instance ?: synchronized(this) {
                // Storing the application context stops the singleton from holding on to a
                // caller's Activity.
                instance ?: PreferencesManager(context.applicationContext)
                    .also { instance = it }
            }
        }
    }
}
