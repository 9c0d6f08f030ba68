/*
 * Stores named timestamps on the monotonic elapsedRealtime clock and reports time since one anchor
 * or between two. A name that was never recorded counts as "now".
 */
package guru.core.analytics.impl

import android.os.SystemClock

data object AnchorAt {

    const val SDK_INIT = "SDK_INIT"
    const val SDK_INIT_COMPLETED = "SDK_INIT_COMPLETED"
    private const val PREDICTED_LAUNCHED = "PREDICTED_LAUNCHED"
    const val SESSION_START = "SESSION_START"

    // Launch is assumed to have happened two seconds before this object is loaded
    private val anchorAtMap = mutableMapOf(
        PREDICTED_LAUNCHED to (SystemClock.elapsedRealtime() - 2_000)
    )

    fun recordAt(name: String) {
        // Recording the same name again overwrites its earlier time.
        anchorAtMap.put(name, SystemClock.elapsedRealtime())
    }

    /**
     * An unknown name gives 0, because now minus now is zero.
     */
    fun elapsedAt(name: String): Long {
        val now = SystemClock.elapsedRealtime()
        return now - (anchorAtMap[name] ?: now)
    }

    /**
     * For example, begin recorded at 1000, end never recorded and now at 1500 gives 500.
     */
    fun diffAt(begin: String, end: String): Long {
        val now = SystemClock.elapsedRealtime()
        return (anchorAtMap[end] ?: now) - (anchorAtMap[begin] ?: now)
    }
}
