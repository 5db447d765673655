package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The favorites removed on this device since the last favorites sync, each under the id the sync
 * sends it by (a record's key string, "MLU-364-<pmid>", "MLS-364-<query>"), sent back as unfav.
 * Kept in favorites_sync.db, table deleted(key_string TEXT PRIMARY KEY, date INTEGER).
 */
public class FavoritesDeletedDB {

    /** The file of the favorites sync's own records: removed favorites and the last sync time. */
    public static final String SYNC_DB_NAME = "favorites_sync.db";

    private static FavoritesDeletedDB instance;

    protected final Context context;
    private final String dbName;

    protected FavoritesDeletedDB(Context context, String dbName) {
        // The application context, so the instance check in getFavoritesDeletedDB compares
        // application contexts.
        this.context = context.getApplicationContext();
        this.dbName = dbName;
    }

    public static synchronized FavoritesDeletedDB getFavoritesDeletedDB(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FavoritesDeletedDB(context, SYNC_DB_NAME);
        }
        return instance;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(UBActivity.getAppPrivateDataDir(context) + dbName), null);
        // Created on each open, so a deleted file comes back empty instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS deleted (key_string TEXT PRIMARY KEY, date INTEGER)");
        return db;
    }

    /** Notes that the item with this sync id was removed now. */
    public synchronized void add(String keyString) {
        // Each call opens the file and closes it again, as RecordDB does.
        SQLiteDatabase db = open();
        try {
            ContentValues values = new ContentValues();
            values.put("key_string", keyString);
            values.put("date", System.currentTimeMillis());
            // One row per id: removing an id again only moves its date to now.
            db.insertWithOnConflict("deleted", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /** The sync ids of the items removed after this time (ms). */
    public synchronized ArrayList<String> getRecordsAfterDate(long time) {
        ArrayList<String> keys = new ArrayList<>();
        SQLiteDatabase db = open();
        // Strictly after time, oldest removal first.
        try (Cursor c = db.rawQuery("SELECT key_string FROM deleted WHERE date > ? ORDER BY date",
                new String[]{Long.toString(time)})) {
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return keys;
    }

    /**
     * Forgets every noted removal; getRecordsAfterDate no longer returns them.
     */
    public synchronized void removeAll() {
        SQLiteDatabase db = open();
        try {
            db.delete("deleted", null, null);
        } finally {
            db.close();
        }
    }
}
