/*
 * Keeps named java.util.logging loggers that write rotating files under guru/logs in the app's
 * files directory. createLogger sets up each name once with a FileHandler; log queues messages
 * onto one background thread; clearLogger closes the handlers, deletes the files and forgets the
 * name.
 */
package com.ralvitix.artifact

import android.content.Context
import android.util.Log
import guru.core.analytics.log.EventFormatter
import guru.core.analytics.log.MainFormatter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.Logger

class OfflineLog(private val context: Context) {
    /**
     * Only names created through createLogger live here; log and clearLogger ignore any other
     * name.
     */
    private val loggers: HashMap<String, Logger> = hashMapOf()

    companion object {
        const val TAG = "OfflineLog"
        private const val LOGS_DIRECTORY = "guru/logs"
        // Every message is written at this one custom level.
        private val defaultLevel = object : Level("default", 2627, "app.guru.log") {}
    }

    /**
     * A single worker thread writes messages in the order log was called, off the caller's thread.
     */
    private val deliverExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Created on first use; mkdirs builds the directory if it is missing and leaves an existing
     * one as it is.
     */
    private val resolvedLogsDirectory: File by lazy {
        File(context.filesDir, LOGS_DIRECTORY).apply { mkdirs() }
    }

    private fun getLogger(name: String): Logger? {
        return loggers[name]
    }

    fun clearLogger(logName: String): Boolean {
        // Logger.getLogger keeps the logger, so its FileHandler is closed and removed here, else a
        // re-created logger would also write to the old one.
        getLogger(logName)?.let { logger -> logger.handlers.forEach { logger.removeHandler(it); it.close() } }
        // Matches logName and the rotated, unique and lock files FileHandler names after it
        // (logName.0, logName.0.1, logName.0.lck), not other logs that contain logName.
        val ownFiles = Regex(Regex.escape(logName) + """(\.\d+)*(\.lck)?""")
        resolvedLogsDirectory.listFiles { _, name -> ownFiles.matches(name) }?.let { files -> files.forEach{it.delete()} }
        loggers.remove(logName)
        return true
    }

    fun createLogger(logName: String, fileSizeLimit: Int, fileCount: Int, echo: Boolean = false, formatterMode: Int = 0): Boolean {
        Log.d(TAG, "createLogger: $logName $fileSizeLimit $fileCount ")
        val logFile = "${resolvedLogsDirectory.path}/${logName}"
        // A repeated call for a known name returns true without applying the new size, count, echo
        // or formatter.
        if(getLogger(logName) != null) {
            return true
        }
        // formatterMode 1 selects EventFormatter; any other value selects MainFormatter.
        val formatter: Formatter = if (formatterMode == 1) EventFormatter() else MainFormatter()
        val fileLogger = Logger.getLogger(logName)
        // If creating the FileHandler fails, the error is swallowed, the logger is still stored
        // without a file handler and true is still returned.
        runCatching {
            // Append mode keeps earlier content; fileSizeLimit 1048576 with fileCount 3 allows up
            // to three rotated files of about 1 MB each.
            FileHandler(logFile, fileSizeLimit, fileCount, true )
        }.onSuccess {
            it.formatter = formatter
            // true also passes records to parent handlers; false keeps them file-only.
            fileLogger.useParentHandlers = echo
            fileLogger.addHandler(it)

        }
        loggers[logName] = fileLogger

        return true
    }

    fun getLogRootDir(): String {
        return resolvedLogsDirectory.path
    }

    /**
     * Returns true even for an unknown name, and before the message has been written.
     */
    fun log(logName: String, msg: String): Boolean {
        getLogger(logName)?.let { logger: Logger ->
            deliverExecutor.execute {
                logger.log(defaultLevel, msg)
            }
        }
        return true
    }
}
