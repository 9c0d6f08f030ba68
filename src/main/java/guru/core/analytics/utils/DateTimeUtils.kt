package guru.core.analytics.utils

import android.os.SystemClock

/**
 * Event time in server time once a response's Date header has calibrated it, device time before.
 */
object DateTimeUtils {
    /** Server time minus elapsedRealtime at calibration; null until then. */
    @Volatile
    private var serverOffset: Long? = null

    fun initServerTime(serverTime: Long) {
        serverOffset = serverTime - SystemClock.elapsedRealtime()
    }

    fun eventAt(): Long = serverOffset?.let { it + SystemClock.elapsedRealtime() } ?: System.currentTimeMillis()
}
