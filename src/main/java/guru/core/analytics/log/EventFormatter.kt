package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Formats a record as its message alone on its line: the event log file, and the raw loggers of
 * com.ralvitix.artifact.OfflineLog.
 */
class EventFormatter : Formatter() {
    override fun format(record: LogRecord): String = "${formatMessage(record)}\n"
}
