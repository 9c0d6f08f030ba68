package guru.core.analytics.utils

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object GZipUtils {
    /** The gzip of json's UTF-8 bytes; null for empty input or a failure. */
    fun compress(json: String?): ByteArray? {
        if (json.isNullOrEmpty()) return null
        return runCatching {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(json.toByteArray(Charsets.UTF_8)) }
            out.toByteArray()
        }.getOrNull()
    }
}
