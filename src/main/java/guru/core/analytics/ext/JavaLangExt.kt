package guru.core.analytics.ext

import timber.log.Timber
import java.io.Closeable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale

/**
 * 扩展函数：等同于 Closeable?.closeQuietly()
 */
internal fun Closeable?.closeQuietly() {
    // Close failures are caught and passed to Timber.e, so this can run in a finally block without
    // replacing the exception already being thrown.
    try {
        this?.close()
    } catch (e: Exception) {
        Timber.e(e)
    }
}

/**
 * 扩展函数：不区分大小写的contains
 */
internal fun String?.containsCaseInsensitive(other: String?): Boolean =
    (this == null && other == null) || (this != null && other != null && this.lowercase(Locale.getDefault()).contains(other.lowercase(Locale.getDefault())))

/**
 * 扩展属性：获取URL编码的字符串
 */
internal val String?.urlEncoded: String
    /**
     * A null receiver encodes as an empty string. The one-argument fallback uses the platform
     * default encoding, so output only matches UTF-8 when that default is UTF-8.
     */
    @Throws(UnsupportedEncodingException::class)
    get() {
        return if (Charset.isSupported("UTF-8")) URLEncoder.encode(this ?: "", "UTF-8")
        else URLEncoder.encode(this ?: "");
    }
