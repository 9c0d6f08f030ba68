/*
 * SQLiteOpenHelper for the events table. initialize must run before getInstance, which throws
 * otherwise. The helper owns a single EventDao that every caller shares.
 */
package guru.core.analytics.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The on-device event store: one table of [guru.core.analytics.data.db.model.EventEntity] rows.
 */
class GuruAnalyticsDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, 1) {

    private val eventDao = EventDao(this)

    fun eventDao(): EventDao = eventDao

    /**
     * Runs only when the database file is first created. The index on at serves the at range
     * queries, the at ordering and the expiry deletes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id TEXT PRIMARY KEY, session TEXT NOT NULL, json TEXT NOT NULL, " +
                "ext TEXT NOT NULL, priority INTEGER NOT NULL, state INTEGER NOT NULL, " +
                "at INTEGER NOT NULL, event TEXT NOT NULL, version INTEGER NOT NULL)"
        )
        db.execSQL("CREATE INDEX events_at ON events(at)")
    }

    /**
     * The version is fixed at 1 and upgrades do nothing. A schema change here would not reach
     * existing installs unless the version and this method change with it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val NAME = "guru_analytics.db"

        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        /**
         * Double-checked locking creates one instance. The application context is kept so no
         * Activity is held.
         */
        fun initialize(context: Context) {
            if (instance == null) synchronized(this) {
                if (instance == null) instance = GuruAnalyticsDatabase(context.applicationContext)
            }
        }

        fun getInstance(): GuruAnalyticsDatabase =
            instance ?: throw IllegalStateException("GuruAnalyticsDatabase is not initialized")
    }
}
