package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Formats a record for the main log files: time, level and message on one line.
 */
class MainFormatter : Formatter() {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun format(record: LogRecord): String = synchronized(dateFormat) {
        "${dateFormat.format(Date(record.millis))} ${record.level.name} ${formatMessage(record)}\n"
    }
}
