package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;

/**
 * Finds a record's crosslinks: the records of the other installed SQL-style categories whose
 * title is the record's title (ignoring case).
 */
public class CrossLinkFinder {

	private static CrossLinkFinder instance;

	public static synchronized CrossLinkFinder getCrossLinkFinder(Context context) {
		if (instance == null)
			instance = new CrossLinkFinder();
		return instance;
	}

	/**
	 * Adds the crosslinks of record id of category catName to links, category by category in
	 * cats.db order. With onlyCheck it stops at the first one. Returns whether there is any.
	 */
	public boolean getLinks(int id, ArrayList<IndexRecord> links, boolean onlyCheck, Context context, String catName) {
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
		ContentCategory cat = catsDB.getCategory(context, catName);
		String title = cat == null ? null : cat.getTitleFromRecordId(context, id);
		// Without the category or a title, links is untouched and the result is false.
		if (title == null || title.length() == 0)
			return false;
		ArrayList<Integer> catCodes = new ArrayList<Integer>();
		catsDB.getAllCatCodes(catCodes);
		boolean found = false;
		for (int catCode : catCodes) {
			// The record's own category is never searched.
			if (catCode == cat.getCatCode())
				continue;
			ContentCategory other = catsDB.getCategory(context, catCode);
			if (other == null || !other.getIsSQLStyle(context))
				continue;
			SQLiteDatabase db = null;
			try {
				// Opened read-only. NO_LOCALIZED_COLLATORS sets up no localized collator, and the
				// COLLATE NOCASE query does not need one.
				db = SQLiteDatabase.openDatabase(other.getSQLStyleDBPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				Cursor c = db.rawQuery("SELECT name, title FROM ct WHERE title=? COLLATE NOCASE", new String[]{title});
				while (c.moveToNext()) {
					found = true;
					if (onlyCheck)
						break;
					links.add(new IndexRecord(new RecordUrl(c.getString(0)), other, c.getString(1), 0));
				}
				c.close();
			} catch (SQLiteException e) {
				Log.e("UB_CrossLinkFinder", other.getName() + ": " + e);
			} finally {
				if (db != null)
					db.close();
			}
			// Returns only after finally has closed this category's database.
			if (found && onlyCheck)
				return true;
		}
		return found;
	}
}
