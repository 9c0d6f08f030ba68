/*
 * Looks up the app's version name and the current process name, returning an empty string or null
 * instead of throwing.
 */
package guru.core.analytics.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object AndroidUtils {
    /**
     * Any failure, or a null versionName, gives an empty string.
     */
    fun getAppVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""

    /** The name of the running process; null when it can't be told. */
    fun getProcessName(context: Context): String? {
        // On API 28 and above the platform answers directly. Below that, the running processes are
        // scanned for this pid, giving null if none matches or the service is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
