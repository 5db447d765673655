package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CategoriesDB.ColumnNameCatInfo;
import com.quanetix.android.category.CategoriesDB.ColumnNameCats;
import com.quanetix.android.category.Category;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The sync's view of the account's categories: it records the profile's categories in cats.db
 * (a new or changed version is marked for download, status 0, which the update service then
 * fetches), drops the categories the profile no longer lists, and loads the Palm-style ones: the
 * journals of journal categories, and whole databases (a meta id), in Palm files written by
 * SyncCat and FastDB.
 */
public class CatsSyncDB {

    private static final String TAG = "UB_CatsSyncDB";

    private final Context context;
    private final String dataDir;
    private final String creatorId;
    private final String packageName;
    /**
     * Filled by addCategoryFromProfile before updateCheck and load run.
     */
    private final ArrayList<SyncCat> cats = new ArrayList<SyncCat>();
    private boolean isOK = false;

    public CatsSyncDB(Context context, String dataDir, String creatorId, String packageName) {
        this.context = context;
        this.dataDir = dataDir;
        this.creatorId = creatorId;
        this.packageName = packageName;
        // cats.db is opened by a path inside dataDir, so the folder has to exist first.
        new File(dataDir).mkdirs();
        SQLiteDatabase db = open();
        if (db != null) {
            CategoriesDB.createTables(db);
            db.close();
            // isOK stays false when the database cannot be opened; callers check getIsOK.
            isOK = true;
        }
    }

    public boolean getIsOK() {
        return isOK;
    }

    private SQLiteDatabase open() {
        try {
            return SQLiteDatabase.openOrCreateDatabase(new File(dataDir + CategoriesDB.DB_NAME), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "open: " + e);
            return null;
        }
    }

    public void addCategoryFromProfile(String name, int version, int catCode, int metaId) {
        cats.add(new SyncCat(name, version, catCode, metaId, packageName, dataDir, creatorId));
    }

    // brings cats.db in line with the profile's categories
    public void updateCheck() {
        SQLiteDatabase db = open();
        if (db == null)
            return;
        // Catcodes the profile still lists. Every other row of cats is dropped below.
        HashSet<Integer> listed = new HashSet<Integer>();
        for (SyncCat cat : cats) {
            // a whole Palm database is no home-list category: its index is read by name (MIR merges)
            if (cat.getMetaID() != 0)
                continue;
            listed.add(cat.getCatCode());
            // The catcode is bound as a query argument, so it is passed as text.
            String[] code = {"" + cat.getCatCode()};
            Cursor c = db.query(CategoriesDB.DB_TABLE_NAME_CATS_INFO, new String[]{ColumnNameCatInfo.live_version.name()},
                    ColumnNameCatInfo.catcode.name() + "=?", code, null, null, null);
            boolean known = c.moveToFirst();
            // -1 only when the catcode has no cats_info row yet, which takes the insert branch.
            int liveVersion = known ? c.getInt(0) : -1;
            c.close();
            if (!known) {
                ContentValues cv = new ContentValues();
                cv.put(ColumnNameCats.name.name(), cat.getName());
                cv.put(ColumnNameCats.version.name(), cat.getVersion());
                cv.put(ColumnNameCats.catcode.name(), cat.getCatCode());
                cv.put(ColumnNameCats.metaid.name(), cat.getMetaID());
                cv.put(ColumnNameCats.cattype.name(), Category.CatType.content.ordinal());
                db.insert(CategoriesDB.DB_TABLE_NAME_CATS, null, cv);
                ContentValues info = new ContentValues();
                info.put(ColumnNameCatInfo.catcode.name(), cat.getCatCode());
                info.put(ColumnNameCatInfo.identifier.name(), cat.getIdentifier());
                info.put(ColumnNameCatInfo.live_version.name(), cat.getVersion());
                // Nothing is installed yet, so current version is 0, and status 0 marks the
                // category for download.
                info.put(ColumnNameCatInfo.current_version.name(), 0);
                info.put(ColumnNameCatInfo.live_name.name(), cat.getName());
                info.put(ColumnNameCatInfo.current_name.name(), cat.getName());
                info.put(ColumnNameCatInfo.new_version_exists.name(), 0);
                info.put(ColumnNameCatInfo.show_new_version_exists.name(), 0);
                info.put(ColumnNameCatInfo.status.name(), 0);
                db.insert(CategoriesDB.DB_TABLE_NAME_CATS_INFO, null, info);
            } else if (liveVersion != cat.getVersion()) {
                ContentValues info = new ContentValues();
                info.put(ColumnNameCatInfo.live_version.name(), cat.getVersion());
                info.put(ColumnNameCatInfo.live_name.name(), cat.getName());
                info.put(ColumnNameCatInfo.status.name(), 0);
                db.update(CategoriesDB.DB_TABLE_NAME_CATS_INFO, info, ColumnNameCatInfo.catcode.name() + "=?", code);
            }
        }
        // Rows of cats whose catcode is not in listed.
        ArrayList<Integer> dropped = new ArrayList<Integer>();
        Cursor c = db.query(CategoriesDB.DB_TABLE_NAME_CATS, new String[]{ColumnNameCats.catcode.name()},
                null, null, null, null, null);
        while (c.moveToNext())
            if (!listed.contains(c.getInt(0)))
                dropped.add(c.getInt(0));
        c.close();
        db.close();
        // The file is closed and the shared CategoriesDB reset before deleting, so the next
        // getCategoriesDB builds a new instance on the updated file.
        CategoriesDB.resetInstance();
        for (int catCode : dropped)
            CategoriesDB.getCategoriesDB(context).deleteCatDB(context, catCode);
    }

    /**
     * Loads the Palm-style categories: a category that the server keeps as one database (a meta
     * id) is fetched whole; a journal category loads its journals. False when one fails to load.
     */
    public boolean load(SyncStatus status, String baseUrl, String customerKey) {
        boolean ok = true;
        for (SyncCat cat : cats) {
            // Cancel is checked only between categories, so one already in progress finishes.
            if (status != null && status.getCancelRequested())
                return false;
            if (cat.getMetaID() != 0) {
                // &= keeps a failure while the other categories still load.
                ok &= cat.update(creatorId, status, baseUrl, customerKey);
                continue;
            }
            String list = PalmHelper.readUrl(status, baseUrl + "cogniq/update/journals?id=" + customerKey
                    + "&cc=" + cat.getCatCode());
            try {
                JSONArray journals = new JSONArray(list.length() > 0 ? list : "[]");
                // A category with no journals is neither updated nor marked as a journal category.
                if (journals.length() == 0)
                    continue;
                for (int i = 0; i < journals.length(); i++) {
                    JSONObject j = journals.getJSONObject(i);
                    cat.addJournal(new JournalDB(dataDir, j.getString("name"), j.optString("abbr"),
                            j.getString("id"), j.optString("message"), j.getString("issue"),
                            j.optString("category"), j.optString("flags", "0"), j.optString("pf")));
                }
            } catch (JSONException e) {
                Log.e(TAG, "journal list of " + cat.getName() + ": " + e);
                ok = false;
                continue;
            }
            // updateCheck gets the installed version (-1 when unknown) and says whether a download
            // is needed. A failed download leaves the category unmarked.
            if (cat.updateCheck(installedVersion(cat.getCatCode())) && !cat.update(creatorId, status, baseUrl, customerKey)) {
                ok = false;
                continue;
            }
            // Reached only once journals are listed and any needed update has succeeded.
            markJournalCategory(cat.getCatCode());
        }
        return ok;
    }

    /**
     * current_version of the catcode, or -1 when the database cannot open or the catcode has no
     * row.
     */
    private int installedVersion(int catCode) {
        SQLiteDatabase db = open();
        if (db == null)
            return -1;
        Cursor c = db.query(CategoriesDB.DB_TABLE_NAME_CATS_INFO, new String[]{ColumnNameCatInfo.current_version.name()},
                ColumnNameCatInfo.catcode.name() + "=?", new String[]{"" + catCode}, null, null, null);
        int version = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        db.close();
        return version;
    }

    // a loaded journal category is installed, and typed so that it opens its journals
    private void markJournalCategory(int catCode) {
        SQLiteDatabase db = open();
        if (db == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put(ColumnNameCats.cattype.name(), Category.CatType.journals.ordinal());
        db.update(CategoriesDB.DB_TABLE_NAME_CATS, cv, ColumnNameCats.catcode.name() + "=?", new String[]{"" + catCode});
        db.close();
        // Status is set through the shared instance, which is then reset so the next
        // getCategoriesDB reads the new type.
        CategoriesDB.getCategoriesDB(context).updateCatInfoStatus("" + catCode, 2);
        CategoriesDB.resetInstance();
    }
}
