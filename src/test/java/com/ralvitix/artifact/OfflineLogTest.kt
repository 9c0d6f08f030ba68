/*
 * Exercises OfflineLog's named file loggers under the app's files directory. Writes go through a
 * background executor, so each check first waits for it and then reads the files directly. Covers
 * rotation over two files, the timestamped default format, clearing, and creating a cleared name
 * again.
 */
package com.ralvitix.artifact

import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineLogTest {
    private val offlineLog = OfflineLog(RuntimeEnvironment.getApplication())
    private val root = File(offlineLog.getLogRootDir())

    /** Waits for the writes queued so far. */
    private fun drain() {
        (OfflineLog::class.java.getDeclaredField("deliverExecutor").apply { isAccessible = true }
            .get(offlineLog) as ExecutorService).submit {}.get()
    }

    private fun read(name: String) = File(root, name).readLines()

    @Test
    fun aRawLoggerWritesRotatesAndClearsItsFiles() {
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "guru/logs"), root)
        // Eight lines of 17 bytes each with their newline, 136 bytes in all, end up split over
        // rawlog.0 and rawlog.1; reading .1 then .0 gives them back in write order.
        offlineLog.createLogger("rawlog", 100, 2, false, 1)
        (1..8).forEach { offlineLog.log("rawlog", "message number $it") }
        drain()
        assertEquals(setOf("rawlog.0", "rawlog.1", "rawlog.0.lck"), root.list()!!.toSet())
        assertEquals((1..8).map { "message number $it" }, read("rawlog.1") + read("rawlog.0"))
        // Clearing removes the data files and the lock file, and later writes under the cleared
        // name create nothing.
        assertTrue(offlineLog.clearLogger("rawlog"))
        assertEquals(emptyList<String>(), root.list()!!.toList())
        offlineLog.log("rawlog", "dropped")
        drain()
        assertEquals(emptyList<String>(), root.list()!!.toList())
    }

    @Test
    fun theMainFormatterStampsEachLine() {
        offlineLog.createLogger("mainlog", 1000, 1)
        offlineLog.log("mainlog", "hello")
        drain()
        // A logger made with the three-argument call stamps date, time with milliseconds and the
        // word default before each message.
        assertTrue(read("mainlog").single().matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} default hello""")))
    }

    @Test
    fun clearingALoggerKeepsOtherLogsAndItsNameCanBeCreatedAgain() {
        offlineLog.createLogger("game", 1000, 1, false, 1)
        offlineLog.createLogger("endgame", 1000, 1, false, 1)
        offlineLog.log("endgame", "kept")
        drain()
        // Clearing game must not touch endgame, whose name ends the same way.
        offlineLog.clearLogger("game")
        assertEquals(listOf("kept"), read("endgame"))
        offlineLog.createLogger("game", 1000, 1, false, 1)
        offlineLog.log("game", "again")
        drain()
        assertEquals(listOf("again"), read("game"))
    }
}
