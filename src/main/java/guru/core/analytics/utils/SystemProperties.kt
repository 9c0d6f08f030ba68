package guru.core.analytics.utils

/** Reads an Android system property (e.g. set with `adb shell setprop`); "" when unset or unreadable. */
object SystemProperties {
    fun read(key: String): String = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    }.getOrNull() ?: ""
}
