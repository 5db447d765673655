package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.MedlineDBSavable;

/**
 * The items the user viewed last (records, MEDLINE citations and searches), newest first, at most
 * MAX_ITEMS, in history.db, table history laid out as RecordDB says. Viewing an item again moves
 * it to the top. removeAll clears the history.
 */
public class HistoryDB extends RecordDB {

    public static final int MAX_ITEMS = 100;

    private static HistoryDB instance;

    private HistoryDB(Context context) {
        super(context, "history.db", "history");
    }

    public static synchronized HistoryDB getInstance(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HistoryDB(context);
        }
        return instance;
    }

    /**
     * Keeps the item as viewed now; with keepDate it keeps the item's own date instead. The
     * oldest items beyond MAX_ITEMS are dropped.
     */
    public synchronized void addSavable(Savable s, boolean keepDate) {
        long now = System.currentTimeMillis();
        String title;
        long date;
        if (s instanceof Record) {
            title = ((Record) s).getTitle(context);
            date = ((Record) s).getTime();
        } else {
            title = ((MedlineDBSavable) s).getDisplayString();
            date = ((MedlineDBSavable) s).getSaveDate();
        }
        // changed is always now; only date may keep the item's own time.
        put(s, title, keepDate ? date : now, now);
        // Keeps the MAX_ITEMS rows with the latest date. An item kept with an old date can be
        // dropped at once: with 100 newer rows it is the 101st.
        delete("key_string NOT IN (SELECT key_string FROM " + table + " ORDER BY date DESC LIMIT ?)",
                new String[]{Integer.toString(MAX_ITEMS)});
    }
}
