/*
 * Data access for the events table through a shared SQLiteOpenHelper. The upload path loads
 * waiting rows and marks them uploading in one step. After an upload it either deletes the rows or
 * resets them to waiting. At start-up, deleteExpiredEvents drops old rows and returns rows stuck
 * at uploading to the queue. Multi-row changes run in one transaction, so they commit together or
 * not at all.
 */
package guru.core.analytics.data.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import guru.core.analytics.data.db.model.EventEntity

/**
 * Reads and writes event rows. state 0 waits for upload, state 1 is being uploaded.
 */
class EventDao(private val helper: SQLiteOpenHelper) {

    /**
     * SQLiteDatabase.insert does not throw on a constraint failure; it returns -1. So an entity
     * whose id already exists is not stored, and no error reaches the caller.
     */
    fun addEvent(entity: EventEntity) {
        helper.writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("id", entity.id)
            put("session", entity.session)
            put("json", entity.json)
            put("ext", entity.ext)
            put("priority", entity.priority)
            put("state", entity.state)
            put("at", entity.at)
            put("event", entity.event)
            put("version", entity.version)
        })
    }

    /** Waiting rows, most urgent and oldest first, marked as uploading in the same transaction. */
    fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> = transaction {
        // Ordering by priority ASC puts priority 0 ahead of 5 and 10. Within one priority the
        // oldest at comes first.
        val events = query("state = ?", arrayOf(STATE_DEFAULT.toString()), "priority ASC, at ASC", limit)
        // The returned entities were read before this update, so their state field still reads 0.
        setState(events, STATE_UPLOADING)
        events
    }

    /** Rows from ts on, oldest first, whatever their state (the serial upload cursor). */
    fun getEventsByAt(limit: Int, ts: Long): List<EventEntity> =
        query("at >= ?", arrayOf(ts.toString()), "at ASC", limit)

    fun updateEventUploading(events: List<EventEntity>) = transaction { setState(events, STATE_UPLOADING) }

    fun updateEventDefault(events: List<EventEntity>) = transaction { setState(events, STATE_DEFAULT) }

    /**
     * One DELETE per id runs inside a single transaction. An empty list commits nothing.
     */
    fun deleteEvents(events: List<EventEntity>) = transaction {
        for (e in events) helper.writableDatabase.delete(TABLE, "id = ?", arrayOf(e.id))
    }

    /** Deletes the rows stored before beforeTs. */
    fun deleteEvents(beforeTs: Long): Int =
        helper.writableDatabase.delete(TABLE, "at < ?", arrayOf(beforeTs.toString()))

    /**
     * Deletes rows older than ts and puts rows left uploading by an earlier run back to waiting.
     * Returns (deleted, reset).
     */
    fun deleteExpiredEvents(ts: Long): Pair<Int, Int> = transaction {
        // This nested call joins the outer transaction. For example, with ts 150 and rows at 100
        // (state 0) and 300 (state 1), it returns (1, 1).
        val deleted = deleteEvents(ts)
        // The returned count is the number of rows moved from 1 back to 0.
        val reset = helper.writableDatabase.update(
            TABLE, ContentValues().apply { put("state", STATE_DEFAULT) }, "state = ?", arrayOf(STATE_UPLOADING.toString())
        )
        deleted to reset
    }

    /**
     * One ContentValues is reused for every row, and rows are matched by id. An id that is not
     * present updates nothing.
     */
    private fun setState(events: List<EventEntity>, state: Int) {
        val values = ContentValues().apply { put("state", state) }
        for (e in events) helper.writableDatabase.update(TABLE, values, "id = ?", arrayOf(e.id))
    }

    /**
     * The LIMIT is passed as text. use closes the cursor even if building an entity throws.
     */
    private fun query(selection: String, args: Array<String>, orderBy: String, limit: Int): List<EventEntity> =
        helper.readableDatabase.query(TABLE, null, selection, args, null, null, orderBy, limit.toString()).use { c ->
            val list = ArrayList<EventEntity>(c.count)
            while (c.moveToNext()) list += c.toEntity()
            list
        }

    /**
     * Columns are looked up by name, and getColumnIndexOrThrow throws if the table lacks one.
     */
    private fun Cursor.toEntity() = EventEntity(
        getString(getColumnIndexOrThrow("id")),
        getString(getColumnIndexOrThrow("session")),
        getString(getColumnIndexOrThrow("json")),
        getString(getColumnIndexOrThrow("ext")),
        getInt(getColumnIndexOrThrow("priority")),
        getInt(getColumnIndexOrThrow("state")),
        getLong(getColumnIndexOrThrow("at")),
        getString(getColumnIndexOrThrow("event")),
        getInt(getColumnIndexOrThrow("version")),
    )

    /**
     * If block throws, setTransactionSuccessful is skipped, endTransaction rolls everything back,
     * and the exception propagates.
     */
    private fun <T> transaction(block: () -> T): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * These values must match the state stored in EventEntity and read by callers.
     */
    companion object {
        private const val TABLE = "events"
        private const val STATE_DEFAULT = 0
        private const val STATE_UPLOADING = 1
    }
}
