/*
 * Packs every regular file under a directory into one zip archive, naming each entry by its path
 * relative to that directory, and reports any exception as an ERROR_ZIP event with a false result.
 */
package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {
    /** Zips the files under srcPath (paths relative to it) into zipPath; false on failure. */
    fun zip(srcPath: String, zipPath: String): Boolean = try {
        val src = File(srcPath)
        ZipOutputStream(FileOutputStream(zipPath)).use { zos ->
            src.walkTopDown().filter { it.isFile }.forEach { file ->
                zos.putNextEntry(ZipEntry(file.relativeTo(src).path))
                // Empty directories produce no entry, because only files pass the filter above.
                file.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        true
    } catch (e: Exception) {
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
        false
    }
}
