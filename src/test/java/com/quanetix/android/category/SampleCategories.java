package com.quanetix.android.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

import java.io.File;

import stubserver.CategoryFiles;

/**
 * Puts the stand-in's sample categories where a sync leaves them: the category file in the data
 * dir (installed) or not yet (downloading), and its rows in cats.db.
 */
public final class SampleCategories {

    /**
     * Tests also assert 101 and 602 directly as catcodes, so changing either value breaks those
     * assertions as well.
     */
    public static final int HANDBOOK = 101, INTERACTIONS = 602;

    private SampleCategories() {
    }

    /** status 2 installs the file; 0 leaves the category downloading. */
    public static ContentCategory install(Context ctx, int catCode, Category.CatType type, int status) throws Exception {
        // Name and version come from the same description the file is written from, so the row
        // always matches the file; any status other than 2 writes the row but no file.
        JsonObject d = CategoryFiles.describe(catCode);
        if (status == 2)
            CategoryFiles.write(catCode, new File(UBActivity.getDataDir(ctx)));
        addRow(ctx, d.get("name").getAsString(), d.get("version").getAsInt(), catCode, type, status);
        return CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, catCode);
    }

    public static void addRow(Context ctx, String name, int version, int catCode, Category.CatType type, int status) {
        // Opened through CategoriesDB first, because openDatabase with OPEN_READWRITE alone fails
        // on a missing file.
        CategoriesDB.getCategoriesDB(ctx);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + CategoriesDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        // type.ordinal() ties the stored type to CatType's declaration order.
        db.execSQL("INSERT INTO cats VALUES (?,?,?,?,?)", new Object[]{name, version, catCode, 0, type.ordinal()});
        // The key is catcode^version, e.g. "101^3"; the installed version equals version only for
        // status 2 and is 0 for a downloading category.
        db.execSQL("INSERT INTO cat_info VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{catCode, catCode + "^" + version, version,
                status == 2 ? version : 0, name, name, 0, 0, status});
        db.close();
        // Dropped so the next getCategoriesDB builds a new instance after these rows are written.
        CategoriesDB.resetInstance();
    }

    public static void remove(Context ctx, int catCode) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + CategoriesDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM cats WHERE catcode = ?", new Object[]{catCode});
        db.execSQL("DELETE FROM cat_info WHERE catcode = ?", new Object[]{catCode});
        db.close();
        CategoriesDB.resetInstance();
    }

    /**
     * Every resource row gets version 1.
     */
    public static void addResource(Context ctx, int id, String type, String extra, byte[] blob) {
        ResourceDB.getResourceDB(ctx);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO resources (id, type, version, extra, blob) VALUES (?,?,?,?,?)", new Object[]{id, type, 1, extra, blob});
        db.close();
    }
}
