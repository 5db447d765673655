package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDeletedDB;

import java.io.File;

/**
 * When this device's favorites last synced with the server (ms since 1970; 0 = never), kept in
 * favorites_sync.db, table sync_time(time INTEGER), one row.
 */
public class LastFavoritesSyncTime {

    private static LastFavoritesSyncTime instance;

    final Context context;
    private final String dbName;

    LastFavoritesSyncTime(Context context, String dbName) {
        // The application context is held so the singleton keeps no activity alive, and so the
        // getters can compare it by identity.
        this.context = context.getApplicationContext();
        this.dbName = dbName;
    }

    public static synchronized LastFavoritesSyncTime getLastFavoritesSyncTime(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LastFavoritesSyncTime(context, FavoritesDeletedDB.SYNC_DB_NAME);
        }
        return instance;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(UBActivity.getAppPrivateDataDir(context) + dbName), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_time (time INTEGER)");
        return db;
    }

    /**
     * Synchronized with setLastSync, so a read never falls between the delete and the insert.
     */
    public synchronized long getLastSync() {
        SQLiteDatabase db = open();
        try (Cursor c = db.rawQuery("SELECT time FROM sync_time", null)) {
            // No row yet means the favorites never synced, so 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            db.close();
        }
    }

    public synchronized void setLastSync(long time) {
        SQLiteDatabase db = open();
        try {
            // Delete, then insert, keeps exactly one row, the one getLastSync reads.
            db.delete("sync_time", null, null);
            ContentValues values = new ContentValues();
            values.put("time", time);
            db.insert("sync_time", null, values);
        } finally {
            db.close();
        }
    }
}
