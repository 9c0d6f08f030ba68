/*
 * A Timber tree that writes log lines to rotating files through java.util.logging. Messages at the
 * custom event priority go to the event logger and its file. All other messages go to the main
 * logger, with a level mapped from the Android priority. The log directory is resolved lazily on
 * first use of either logger or zipLogs, preferring app-specific external storage when it is
 * mounted and not removable. zipLogs packs that directory into a sibling archive.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log
import guru.core.analytics.utils.ZipUtils
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import timber.log.Timber

/**
 * 로그를 메인 로그와 event 로그 형식으로 나누어서 기록
 */
internal class PersistentTree(
    context: Context,
    private val debug: Boolean = false
) : Timber.Tree() {

    companion object {
        /**
         * This limit applies to each file of a FileHandler. With 7 main files and 5 event files,
         * the main log can reach about 70 MB and the event log about 50 MB.
         */
        private const val FILE_SIZE_IN_BYTE = 10 * 1024 * 1024/** 10 MB */

        private const val FILE_COUNT_MAIN = 7
        private const val FILE_COUNT_EVENT = 5

        private const val LOGS_DIRECTORY = "guru_analytics/logs"

        private const val LOGGER_NAME_MAIN = "main"
        private const val LOG_FILE_NAME_MAIN = "main.log"

        private const val LOGGER_NAME_EVENT = "event"
        private const val LOG_FILE_NAME_EVENT = "event.dat"

        /** 이벤트 로깅 Level */
        const val PRIORITY_EVENT = 10000
    }

    /**
     * An anonymous subclass is used because Level's constructor is protected. log() compares
     * incoming Timber priorities against this level's intValue.
     */
    private val eventLevel = object : Level("EVENT", PRIORITY_EVENT) {}

    private val resolvedLogsDirectory by lazy {
        val state = Environment.getExternalStorageState()
        val rootFile = if (Environment.MEDIA_MOUNTED == state && !Environment.isExternalStorageRemovable()) {
            context.getExternalFilesDir(null)
        } else {
            context.filesDir
        }
        File(rootFile, LOGS_DIRECTORY).apply { mkdirs() }
    }

    private val mainLogger: Logger by lazy {
        // Logger.getLogger returns the same named logger for the whole process, so every handler
        // added here attaches to that shared instance.
        Logger.getLogger(LOGGER_NAME_MAIN).apply {
            val logFilePath = "${resolvedLogsDirectory.path}/$LOG_FILE_NAME_MAIN"
            // If the FileHandler cannot be created, the failure is swallowed. The logger then has
            // no file handler, and useParentHandlers keeps its default.
            val logFileHandler = runCatching {
                // Append mode keeps earlier files across restarts. Because the pattern has no %g
                // and the count exceeds one, JUL adds the generation after a dot, giving
                // main.log.0 through main.log.6.
                FileHandler(logFilePath, FILE_SIZE_IN_BYTE, FILE_COUNT_MAIN, true)
            }.getOrNull()
            logFileHandler?.let { handler ->
                handler.formatter = MainFormatter()
                // Only in debug mode do records also reach the parent handlers.
                useParentHandlers = debug
                addHandler(handler)
            }
        }
    }

    private val eventLogger: Logger by lazy {
        Logger.getLogger(LOGGER_NAME_EVENT).apply {
            val logFilePath = "${resolvedLogsDirectory.path}/$LOG_FILE_NAME_EVENT"
            val logFileHandler = runCatching {
                FileHandler(logFilePath, FILE_SIZE_IN_BYTE, FILE_COUNT_EVENT, true)
            }.getOrNull()
            logFileHandler?.let { handler ->
                handler.formatter = EventFormatter()
                useParentHandlers = debug
                addHandler(handler)
            }
        }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when (priority) {
            // A priority equal to the event level goes to the event file as the bare message and
            // the tag is dropped. The throwable is not written in either branch.
            eventLevel.intValue() -> eventLogger.log(eventLevel, message)
            else -> {
                // WARN (5) maps to WARNING, ERROR (6) and ASSERT (7) map to SEVERE, and VERBOSE,
                // DEBUG and INFO all map to INFO.
                val logLevel = when {
                    priority == Log.WARN -> Level.WARNING
                    priority >= Log.ERROR -> Level.SEVERE
                    else -> Level.INFO
                }
                val tagText = if (tag != null) "[$tag] " else ""
                // For example, tag "Net" with message "  done\n" is written as "[Net] done".
                mainLogger.log(logLevel, "$tagText${message.trim()}")
            }
        }
    }

    fun zipLogs(): File? {
        // Returns null when the logs directory (on external or internal storage) is not there,
        // e.g. on an SD card no longer mounted.
        if (!resolvedLogsDirectory.exists()) {
            Timber.e("Logs directory not available.")
            return null
        }

        // The archive sits beside the directory, as logs.zip next to the logs folder. It is
        // registered for deletion when the VM exits normally.
        val zipLogs = File("${resolvedLogsDirectory.path}.zip").apply {
            deleteOnExit()
        }
        val ok = ZipUtils.zip(resolvedLogsDirectory.absolutePath, zipLogs.absolutePath)
        // A false result from ZipUtils.zip yields null, the same as a missing directory.
        return if (ok) zipLogs else null
    }
}
