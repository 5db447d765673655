package com.quanetix.android.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.TagTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's favorites and their tags (the tag "pin" pins a favorite), in favorites.db: the
 * table favorites laid out as RecordDB says, and TagTable's tags and tag_matches, keyed by each
 * favorite's sync id. A favorite removed here is noted in FavoritesDeletedDB, and "changed"
 * tells the favorites sync which favorites to send.
 */
public class FavoritesDB extends RecordDB {

    public static final String DB_NAME = "favorites.db";

    private static FavoritesDB instance;

    private FavoritesDB(Context context) {
        super(context, DB_NAME, "favorites");
    }

    public static synchronized FavoritesDB getInstance(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FavoritesDB(context);
        }
        return instance;
    }

    /** The key under which the record or MEDLINE item is tagged (its sync id). */
    public static String getRecParamsForTagTable(Record r, MedlineDBSavable m) {
        return getKey(r, m);
    }

    /**
     * Adds a favorite. With stampNow it is saved now (the user saved it); without, it keeps the
     * item's own date (it came from the server), and an item already saved stays as it was.
     */
    public synchronized void addSavable(Savable s, boolean stampNow) {
        String title;
        long date;
        if (s instanceof Record) {
            Record r = (Record) s;
            title = r.getTitle(context);
            date = r.getTime();
        } else {
            MedlineDBSavable m = (MedlineDBSavable) s;
            title = m.getDisplayString();
            date = m.getSaveDate();
        }
        // put replaces the whole row, date and changed alike. So a server copy returns here when
        // the key exists, and cannot overwrite the user's title, date or changed stamp.
        if (stampNow)
            date = System.currentTimeMillis();
        else if (containsKey(getKey(s)))
            return;
        // changed gets the same value as date. A server item therefore counts as changed only when
        // its own date is after the time given to getFavMedRecordsByDate.
        put(s, title, date, date);
    }

    /** Adds a record the server holds as a favorite, under its own date and the server's category code. */
    public synchronized void addRecord(Record r, String title, int catCode) {
        // This category carries only the server's code, so getCatCode and the key give
        // FTD-<catCode>-<code> rather than -1.
        if (r.getCategory(context) == null) // its category is not on the device yet
            r.category = new ContentCategory(context, "", 0, catCode, 0);
        put(r, title, r.getTime(), r.getTime());
    }

    public synchronized void removeSavable(Savable s) {
        // The removal is noted in FavoritesDeletedDB before the row goes; the item's tags are
        // left.
        remove("key_string = ?", new String[]{getKey(s)});
    }

    /** Removes the record favorites with this record code. */
    public synchronized void removeRecord(int code) {
        // Matches the code in every category, so the same code saved under two categories goes
        // from both.
        remove("type = ? AND code = ?",
                new String[]{SavableContract.SavableTypeCode.FTD.name(), Integer.toString(code)});
    }

    public synchronized void removeRecord(FavMedRecord fmr) {
        // The tags are keyed by the same sync id, so they are removed as well.
        removeSavable(fmr.getSavable());
        removeRecFromAllTags(fmr.getSavable());
    }

    /**
     * Removes the favorites matching where, noting each for the next sync under the id the sync
     * sent it by (a record's key string, else the sync id).
     */
    private void remove(String where, String[] args) {
        FavoritesDeletedDB deleted = FavoritesDeletedDB.getFavoritesDeletedDB(context);
        // Queried before the delete, since the ids can no longer be read afterwards.
        for (FavMedRecord fmr : query(where, args))
            deleted.add(fmr.getRecord() != null ? fmr.getRecord().getKeyString() : fmr.toString());
        delete(where, args);
    }

    public synchronized boolean containsRecordCode(int code) {
        return !query("type = ? AND code = ?",
                new String[]{SavableContract.SavableTypeCode.FTD.name(), Integer.toString(code)}).isEmpty();
    }

    /** The MEDLINE favorite whose citation PMID or search query is keyString, or null. */
    public synchronized FavMedRecord getFavMedRecord(String keyString) {
        // type <> FTD keeps out a record whose code, written as item_key, equals a PMID.
        ArrayList<FavMedRecord> found = query("type <> ? AND item_key = ?",
                new String[]{SavableContract.SavableTypeCode.FTD.name(), keyString});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The favorites added or changed on this device after this time (ms). */
    public synchronized ArrayList<FavMedRecord> getFavMedRecordsByDate(Context context, long time) {
        // Strictly after time: a favorite changed at exactly time is not returned.
        return query("changed > ?", new String[]{Long.toString(time)});
    }

    /** Empties the favorites and the tags, noting no removals (the server's list replaces them). */
    @Override
    public synchronized void removeAll() {
        // super.removeAll deletes the rows directly, so nothing reaches FavoritesDeletedDB.
        super.removeAll();
        SQLiteDatabase db = open();
        new TagTable(db).removeAll(db);
    }

    // ========
    // | tags |
    // ========

    public synchronized void removeRecFromAllTags(String key) {
        SQLiteDatabase db = open();
        new TagTable(db).removeRecFromAllTags(db, key);
    }

    public synchronized void removeRecFromAllTags(Savable s) {
        removeRecFromAllTags(getKey(s));
    }

    /**
     * Adds the tags to the item. With markChanged, a favorite whose tags this changes counts as
     * changed, so the next sync sends its tags.
     */
    public synchronized void addTagsToDB(Savable s, List<String> tags, boolean markChanged) {
        // Read first so tagsChanged can tell whether the tags really changed.
        List<String> before = getTagsForSavable(s);
        SQLiteDatabase db = open();
        new TagTable(db).addTagsToDB(db, getKey(s), new ArrayList<>(tags));
        tagsChanged(s, before, markChanged);
    }

    /** Takes the tags off the item; markChanged as in addTagsToDB. */
    public synchronized void removeRecFromSpecificTags(Savable s, List<String> tags, boolean markChanged) {
        if (tags.isEmpty())
            return;
        List<String> before = getTagsForSavable(s);
        SQLiteDatabase db = open();
        new TagTable(db).removeRecFromSpecificTags(db, getKey(s), new ArrayList<>(tags));
        tagsChanged(s, before, markChanged);
    }

    private void tagsChanged(Savable s, List<String> before, boolean markChanged) {
        // Both lists come sorted, so adding a tag the item already has leaves them equal and
        // stamps nothing. A key with no favorite row updates nothing.
        if (markChanged && !before.equals(getTagsForSavable(s)))
            update(getKey(s), "changed", System.currentTimeMillis());
    }

    /** The item's tags, sorted ignoring case. */
    public synchronized List<String> getTagsForSavable(Savable s) {
        return getTagsForKey(getKey(s));
    }

    private List<String> getTagsForKey(String key) {
        SQLiteDatabase db = open();
        return new TagTable(db).getTagsForSavable(db, key);
    }

    /** Every tag, sorted ignoring case. */
    public synchronized ArrayList<String> getAllTags() {
        SQLiteDatabase db = open();
        return new TagTable(db).getAllTags(db);
    }

    /** Each tag with the favorites that carry it. */
    public synchronized Map<String, List<FavMedRecord>> getTagRecords() {
        Map<String, FavMedRecord> byKey = new HashMap<>();
        // Keyed by toString, taken as the sync id as in remove. Tag matches whose key has no
        // favorite are skipped, and a tag with none maps to an empty list.
        for (FavMedRecord fmr : getList())
            byKey.put(fmr.toString(), fmr);
        Map<String, List<FavMedRecord>> tagRecords = new LinkedHashMap<>();
        for (String tag : getAllTags()) {
            SQLiteDatabase db = open();
            List<FavMedRecord> records = new ArrayList<>();
            for (String key : new TagTable(db).getRecsForTag(db, tag))
                if (byKey.containsKey(key))
                    records.add(byKey.get(key));
            tagRecords.put(tag, records);
        }
        return tagRecords;
    }

    /** Each favorite with its tags (an empty list for none). */
    public synchronized Map<FavMedRecord, List<String>> getRecordTags() {
        Map<FavMedRecord, List<String>> recordTags = new LinkedHashMap<>();
        for (FavMedRecord fmr : getList())
            recordTags.put(fmr, getTagsForKey(fmr.toString()));
        return recordTags;
    }
}
