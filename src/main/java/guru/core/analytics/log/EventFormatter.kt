package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Formats a record for the event log file: the message alone on its line.
 */
class EventFormatter : Formatter() {
    override fun format(record: LogRecord): String = "${formatMessage(record)}\n"
}
