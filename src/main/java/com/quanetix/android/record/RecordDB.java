package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A list of saved items (favorites, history) in one table of an SQLite file in the app's private
 * folder, newest first:
 * <pre>
 * key_string TEXT PRIMARY KEY  the item's sync id: FTD-&lt;catcode&gt;-&lt;code&gt;, MLU-364-&lt;pmid&gt;,
 *                              MLS-364-&lt;query&gt; or MLC-364-&lt;query&gt;
 * type TEXT                    FTD, MLU, MLS or MLC
 * catcode INTEGER, code INTEGER  a record's category and code; 364 and the PMID for a citation
 * item_key TEXT                a record's code, a citation's PMID, a search's query "a=1&amp;b=2"
 * title TEXT, date INTEGER     the shown title and when it was saved (ms)
 * changed INTEGER              when it last changed on this device (ms)
 * </pre>
 * Each call opens the file and closes it again, so the file can be deleted at any time. The list
 * read back is kept until the next change or refresh.
 */
public abstract class RecordDB {

    private static final String TAG = "UB_RecordDB";
    /**
     * MEDLINE items are stored under this category code, both in the key and in catcode.
     */
    protected static final String MEDLINE_CAT_CODE = "364";

    protected final Context context;
    private final String dbName;
    protected final String table;
    private ArrayList<FavMedRecord> list;

    protected RecordDB(Context context, String dbName, String table) {
        // The application context, so the getInstance checks compare application contexts.
        this.context = context.getApplicationContext();
        this.dbName = dbName;
        this.table = table;
    }

    /** "?,?,?" for 3, for an SQL IN list; null for 0. */
    public static String makePlaceholders(int len) {
        // Negative lengths give null as well.
        if (len < 1)
            return null;
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < len; i++)
            sb.append(",?");
        return sb.toString();
    }

    /** The item's sync id (the key of its row and of its tags), or null for no item. */
    public static String getKey(Record r, MedlineDBSavable m) {
        if (r != null)
            return SavableContract.SavableTypeCode.FTD.name() + "-" + r.getCatCode() + "-" + r.id;
        if (m != null)
            return m.getSavableTypeCode().name() + "-" + MEDLINE_CAT_CODE + "-" + m.getKeyString();
        return null;
    }

    public static String getKey(Savable s) {
        return getKey(s instanceof Record ? (Record) s : null,
                s instanceof MedlineDBSavable ? (MedlineDBSavable) s : null);
    }

    protected SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(UBActivity.getAppPrivateDataDir(context) + dbName), null);
        // Created on each open, so a deleted file comes back empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key_string TEXT PRIMARY KEY, type TEXT NOT NULL, "
                + "catcode INTEGER, code INTEGER, item_key TEXT, title TEXT, date INTEGER, changed INTEGER)");
        return db;
    }

    /** Reads the list again from the file. */
    public synchronized void refresh() {
        list = query(null, null);
    }

    /** The items, newest first, as last read. */
    public synchronized ArrayList<FavMedRecord> getList() {
        if (list == null)
            refresh();
        // The cached list itself, not a copy. put, delete, update and removeAll drop it, so the
        // next call reads the file again.
        return list;
    }

    /** Empties the list. */
    public synchronized void removeAll() {
        SQLiteDatabase db = open();
        try {
            db.delete(table, null, null);
        } finally {
            db.close();
        }
        list = null;
    }

    /** The rows matching where (null: all), newest first; rows that no longer make an item are left out. */
    protected synchronized ArrayList<FavMedRecord> query(String where, String[] args) {
        ArrayList<FavMedRecord> items = new ArrayList<>();
        SQLiteDatabase db = open();
        // Newest first by date, not by changed.
        try (Cursor c = db.query(table, new String[]{"type", "catcode", "code", "item_key", "title", "date"},
                where, args, null, null, "date DESC")) {
            while (c.moveToNext()) {
                FavMedRecord fmr = toFavMedRecord(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3),
                        c.getString(4), c.getLong(5));
                // A row that cannot be rebuilt stays in the file but not in the list.
                if (fmr != null)
                    items.add(fmr);
            }
        } finally {
            db.close();
        }
        return items;
    }

    private FavMedRecord toFavMedRecord(String type, int catCode, int code, String itemKey, String title, long date) {
        try {
            // An unknown or null type throws, and the row is dropped below.
            switch (SavableContract.SavableTypeCode.valueOf(type)) {
                case FTD:
                    ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(context, catCode);
                    // item_key holds the record code and goes in as the URL. If createRecord
                    // returns null, the next line throws into the catch and the row is dropped.
                    Record r = Record.createRecord(context, itemKey, cat, title, date);
                    r.getCategory(context); // a record of an unknown category finds it by its code
                    return new FavMedRecord(context, r);
                case MLU:
                    Citation cit = new Citation(code, title);
                    cit.setTime(date);
                    return new FavMedRecord(context, cit);
                default:
                    // MLS and MLC rows both come back as a SearchData built from their query.
                    return new FavMedRecord(context, new SearchData(itemKey, date, 0, title));
            }
        } catch (ParseException | RuntimeException e) {
            Log.e(TAG, "cannot rebuild " + type + " " + itemKey + ": " + e);
            return null;
        }
    }

    /** True if an item with this sync id is in the list. */
    protected synchronized boolean containsKey(String key) {
        SQLiteDatabase db = open();
        try (Cursor c = db.query(table, new String[]{"type"}, "key_string = ?", new String[]{key},
                null, null, null)) {
            return c.moveToFirst();
        } finally {
            db.close();
        }
    }

    /** Stores (or replaces) an item's row. */
    protected synchronized void put(Savable s, String title, long date, long changed) {
        Record r = s instanceof Record ? (Record) s : null;
        MedlineDBSavable m = s instanceof MedlineDBSavable ? (MedlineDBSavable) s : null;
        if (r != null)
            r.getCategory(context); // a record made without its category finds it by its code
        ContentValues values = new ContentValues();
        values.put("key_string", getKey(r, m));
        if (r != null) {
            values.put("type", SavableContract.SavableTypeCode.FTD.name());
            values.put("catcode", r.getCatCode());
            values.put("code", r.id);
            values.put("item_key", Integer.toString(r.id));
        } else {
            values.put("type", m.getSavableTypeCode().name());
            values.put("catcode", Integer.parseInt(MEDLINE_CAT_CODE));
            // The PMID for a citation, 0 for a search.
            values.put("code", m instanceof Citation ? ((Citation) m).getPMIDInt() : 0);
            values.put("item_key", m.getKeyString());
        }
        values.put("title", title == null ? "" : title);
        values.put("date", date);
        values.put("changed", changed);
        SQLiteDatabase db = open();
        try {
            // Replaces the whole row, so a re-added item takes the new date and changed.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
        // Dropped so that getList reads the new row.
        list = null;
    }

    /** Deletes the rows matching where. */
    protected synchronized void delete(String where, String[] args) {
        SQLiteDatabase db = open();
        try {
            db.delete(table, where, args);
        } finally {
            db.close();
        }
        list = null;
    }

    /** Sets a column of the row with this sync id. */
    protected synchronized void update(String key, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        SQLiteDatabase db = open();
        try {
            // A key with no row changes nothing, and no row is made.
            db.update(table, values, "key_string = ?", new String[]{key});
        } finally {
            db.close();
        }
        list = null;
    }
}
