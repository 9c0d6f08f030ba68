package com.ralvitix.artifact

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Formats a record as its message alone, one per line.
 */
class RawFormatter : Formatter() {
    override fun format(record: LogRecord): String = "${formatMessage(record)}\n"
}
