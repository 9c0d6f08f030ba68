/*
 * Hands a logging component one shared SQLite database, fetched lazily from the mediation database
 * manager on first request, plus the names of its event and high-priority tables.
 */
package com.bytedance.sdk.openadsdk.mediation.logdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bytedance.sdk.component.log.event.db.custom.LogDatabaseProvider;
import com.bytedance.sdk.openadsdk.mediation.os.db.MediationDbManager;

/**
 * 提供日志数据库及其表名。
 */
public class LogDatabaseHolder implements LogDatabaseProvider {

    public final static LogDatabaseHolder INSTANCE = new LogDatabaseHolder();

    /**
     * Volatile so double-checked locking publishes the assigned reference to other threads.
     */
    private volatile SQLiteDatabase database;

    @Override
    public SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    // Only the first caller's context is used; later contexts are ignored once the
                    // field is set.
                    database = MediationDbManager.getInstance(context).getDbHelper().getDatabase();
                }
            }
        }
        return database;
    }

    @Override
    public String getUpgradeSql() {
        // All four schema SQL getters return null, so no DDL text comes from here.
        return null;
    }

    @Override
    public String getCreateSql() {
        return null;
    }

    @Override
    public String getDropSql() {
        return null;
    }

    @Override
    public String getIndexSql() {
        return null;
    }

    @Override
    public String getEventTableName() {
        return "adevent";
    }

    @Override
    public String getHighPriorityTableName() {
        return "loghighpriority";
    }
}
