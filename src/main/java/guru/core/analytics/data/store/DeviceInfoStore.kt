/*
 * Collects the device fields attached to every upload body. initialize should run first, because
 * setDeviceInfo reads the SDK version it stores. setDeviceInfo replaces the deviceInfo map as a
 * whole, so readers such as ApiParamUtils see either the old map or the new one, never a
 * half-built one.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import guru.core.analytics.Constants.DeviceInfo
import guru.core.analytics.Constants.DeviceType
import guru.core.analytics.Constants.Platform
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.GuruAnalyticsImpl
import java.util.Locale
import java.util.TimeZone

/**
 * The device description sent with every upload.
 */
object DeviceInfoStore {
    /**
     * Stays empty until initialize runs. A setDeviceInfo call before that sends an empty version.
     */
    @Volatile
    private var guruSdkVersion: String = ""

    @Volatile
    var deviceInfo: Map<String, Any> = emptyMap()
        private set

    /**
     * The version is also saved in preferences.
     */
    fun initialize(context: Context, guruSdkVersion: String) {
        this.guruSdkVersion = guruSdkVersion
        PreferencesManager.getInstance(context).guruSdkVersion = guruSdkVersion
    }

    fun setDeviceInfo(context: Context) {
        val metrics = context.resources.displayMetrics
        // Tablet when the smallest width is at least 600dp, or the layout size is LARGE or XLARGE.
        // For example, a 411dp phone with a NORMAL layout counts as mobile.
        val tablet = context.resources.configuration.smallestScreenWidthDp >= 600 ||
            (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val locale = Locale.getDefault()
        // The values are taken at call time, so later locale, timezone or rotation changes show up
        // only after another call. The timezone offset is in milliseconds including daylight
        // saving, for example UTC+8 gives 28800000.
        deviceInfo = mapOf(
            DeviceInfo.APP_ID to context.packageName,
            DeviceInfo.GURU_SDK_VERSION to guruSdkVersion,
            DeviceInfo.SDK_VERSION to GuruAnalyticsImpl.INTERNAL_VERSION,
            DeviceInfo.PLATFORM to Platform.ANDROID,
            DeviceInfo.BRAND to Build.BRAND,
            DeviceInfo.MODEL to Build.MODEL,
            DeviceInfo.OS_VERSION to Build.VERSION.RELEASE,
            DeviceInfo.COUNTRY to locale.country,
            DeviceInfo.DEVICE_TYPE to if (tablet) DeviceType.TABLET else DeviceType.MOBILE,
            DeviceInfo.LANGUAGE to locale.language,
            DeviceInfo.TZ_OFFSET to TimeZone.getDefault().getOffset(System.currentTimeMillis()),
            DeviceInfo.SCREEN_W to metrics.widthPixels,
            DeviceInfo.SCREEN_H to metrics.heightPixels,
            DeviceInfo.SERIAL_UPLOAD to (PreferencesManager.getInstance(context).serialUpload ?: false),
        )
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
    }
}
