package guru.ads.fusion.utils.log

import android.content.Context
import guru.core.analytics.log.MainFormatter
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.FileHandler
import java.util.logging.Level

/**
 * Central logger for the Guru AdsFusion library.
 *
 * ## Design
 * - All file I/O is delivered through a single-thread executor, so calls are
 *   safe to make from any thread and return immediately.
 * - Records are dropped until [initialize] is called with a [Context].
 *   Files are written to `<filesDir>/guru/logs/`, rotating up to 7 files x 10 MB each.
 *
 * ## Usage
 * ```kotlin
 * // Call once in Application.onCreate() to enable logging:
 * Logger.initialize(context)
 *
 * // Convenience wrappers:
 * Logger.d(TAG, "message")
 * Logger.e(TAG, "error", throwable)
 *
 * // Any class:
 * class MyClass {
 *     companion object { private const val TAG = "MyClass" }
 *     fun foo() = Logger.i(TAG, "foo called")
 * }
 *
 * // Top-level function in the same file:
 * private const val TAG = "Main"
 * private fun Context.myExt() { Logger.v(TAG, "myExt") }
 * ```
 */
object Logger {

    private const val verbose = 0

    private const val debug = 1

    private const val info = 2

    private const val warning = 3

    private const val error = 4

    private const val wtf = 5

    @Volatile
    private var logger: java.util.logging.Logger? = null

    /**
     * Every record goes out at this one level, whichever of V/D/I/W/E/WTF was called. The
     * Android-style level survives only as a letter in the message. Its value is above SEVERE
     * (1000), so standard JUL level filters pass it.
     */
    private val defaultLevel: Level = object : Level("default", 2629, "guru.ads.fusion") {}

    private const val LOGS_DIRECTORY = "guru/logs"

    private val initialized = AtomicBoolean(false)

    private val levelLetters = arrayOf("V", "D", "I", "W", "E", "WTF")

    /**
     * One thread keeps records in call order, and as a daemon it never holds the process open.
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FusionAdsLogger").apply { isDaemon = true }
    }

    fun v(
        tag: String,
        message: String,
    ) {
        log(tag, verbose, message)
    }

    fun d(
        tag: String,
        message: String,
    ) {
        log(tag, debug, message)
    }

    fun i(
        tag: String,
        message: String,
    ) {
        log(tag, info, message)
    }

    fun w(
        tag: String,
        message: String,
        throwable: Throwable? = null,
    ) {
        log(tag, warning, message, throwable)
    }

    fun e(
        tag: String,
        message: String,
        throwable: Throwable? = null,
    ) {
        log(tag, error, message, throwable)
    }

    fun wtf(
        tag: String,
        message: String,
        throwable: Throwable? = null,
    ) {
        log(tag, wtf, message, throwable)
    }

    /**
     * Enables logging. Safe to call multiple times — only the first call takes effect.
     *
     * Logs are written to `<filesDir>/guru/logs/`, rotating up to 7 files x 10 MB each.
     *
     * Pass [useParentHandlers] = `false` (the default) to keep the `"fusion-ads"` JUL
     * logger from forwarding records to the parent logger's handlers.
     */
    fun initialize(
        context: Context,
        useParentHandlers: Boolean = false,
    ) {
        // The flag is set before the handler exists, so a call whose file setup fails is not
        // retried. Records logged before logger is assigned below are dropped.
        if (!initialized.compareAndSet(false, true)) return
        val newLogger = java.util.logging.Logger.getLogger("fusion-ads")
        newLogger.useParentHandlers = useParentHandlers
        val fileHandler =
            runCatching {
                val logsDir =
                    resolveLogsRoot(context)?.also { dir ->
                        dir.mkdirs()
                    } ?: return@runCatching null
                // The pattern has no %g, so with a count of 7 JUL appends the generation as ".0"
                // to ".6". 10485760 is 10 × 1024 × 1024 bytes per file. append=true keeps earlier
                // files across restarts.
                FileHandler(
                    "${logsDir.path}/fusion-ads",
                    10485760,
                    7,
                    true,
                )
            }.getOrNull()
        // Without a file handler the logger is still installed, and records then reach only parent
        // handlers, and only if useParentHandlers is true.
        if (fileHandler != null) {
            fileHandler.formatter = MainFormatter()
            newLogger.addHandler(fileHandler)
        }
        // Assigned last, so log() never sees the logger before its file handler is attached.
        this.logger = newLogger
    }

    private fun resolveLogsRoot(context: Context): File? =
        runCatching {
            context.filesDir?.let { File(it, LOGS_DIRECTORY) }
        }.getOrNull()

    /**
     * Core logging method. Drops the record if [initialize] has not been called yet,
     * otherwise posts the write to [deliverExecutor].
     */
    private fun log(
        tag: String,
        level: Int,
        message: String,
        throwable: Throwable? = null,
    ) {
        val l = logger ?: return
        deliverExecutor.execute {
            // level must be 0..5 to index levelLetters; d("Ads", "loaded") writes "[Ads] D loaded".
            l.log(defaultLevel, "[$tag] ${levelLetters[level]} $message", throwable)
        }
    }
}
