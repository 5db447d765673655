package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One category's part of an index search: the category's searchable index and the query that
 * runs over it.
 */
public class CategorySearchItem {

	private String name;
	private int catCode;
	private String query;
	private Index index;

	public CategorySearchItem(Context context, String name, int catCode, String query) {
		this.name = name;
		this.catCode = catCode;
		this.query = query;
		// The index loads when the SQLite file exists or when getSQLiteRec finds nothing for
		// catCode; a SQLite category whose file is absent stays unsearchable.
		if (CategoriesDB.getCatSQLiteDBExists(context, catCode) || CategoriesDB.getCategoriesDB(context).getSQLiteRec(catCode) == null)
			index = IndexManager.getSearchableIndex(context, name, catCode, 0, PropsLoader.getCreatorId(context));
	}

	/** True when the category has an installed index to search. */
	public boolean isSeachable() {
		return index != null;
	}

	public String getName() {
		return name;
	}

	public int getCatCode() {
		return catCode;
	}

	/**
	 * The index entries that match the query: the exact match alone when there is one, else the
	 * entries starting with it, then those with a later word starting with it, then those holding
	 * it anywhere, at most maxResults in all.
	 */
	public ArrayList<IndexEntry> search(Context context, int maxResults) {
		ArrayList<IndexEntry> found = new ArrayList<IndexEntry>();
		if (index == null || query == null)
			return found;
		ArrayList<ArrayList<IndexEntry>> lists = new ArrayList<ArrayList<IndexEntry>>();
		// The search runs on the trimmed query, but every returned entry gets the untrimmed query
		// as its search string.
		int count = index.findEntries(context, lists, query.trim(), maxResults, true);
		// -1: the first list holds the exact match alone
		for (int i = 0; i < lists.size() && (count != -1 || i == 0); i++)
			found.addAll(lists.get(i));
		for (IndexEntry e : found)
			e.setSearchString(query);
		return found;
	}

	/**
	 * Adds e to list unless an entry with the same name and link was already added to any list
	 * that shares resultsStr (null: no such check). Returns whether it was added.
	 */
	public static boolean addToResultSet(ArrayList<IndexEntry> list, IndexEntry e, HashSet<String> resultsStr) {
		// HashSet.add is false for a toComp key already present, so across lists sharing
		// resultsStr the first entry added wins and later duplicates are dropped.
		if (resultsStr != null && !resultsStr.add(e.toComp()))
			return false;
		list.add(e);
		return true;
	}
}
