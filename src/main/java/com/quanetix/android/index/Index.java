package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * One list of a category's index tree (a tab or a sub-index), read from the category's SQLite
 * file (SQLiteIndex) or from its Palm file (PalmIndex). Positions are 0-based.
 */
public interface Index {

	/** The position of the first entry whose text starts with entry, or -1. */
	int findEntry(String entry);

	/**
	 * Finds the record entry whose id is code.
	 */
	IndexEntry getEntryFromCode(int code);

	/** The entry for a quick look-up of a word, or null. */
	IndexEntry glimpse(String search);

	/**
	 * Adds result lists to allEntries and returns how many entries were found; -1 when exactOnly
	 * found an exact match (then only that list is added).
	 */
	int findEntries(Context c, ArrayList<ArrayList<IndexEntry>> allEntries, String searchEntry, int maxResults, boolean exactOnly);

	/**
	 * Returns the entry at position in this list.
	 */
	IndexEntry getItem(Context c, ContentCategory cat, int position);

	int getSize();

	/** The sub-index that entry links to. */
	Index getSubIndex(IndexEntry entry, int ignored);

	/**
	 * Returns the list this one was opened from.
	 */
	Index getParent();

	boolean hasParent();

	String getName();

	String getImageName();

	int getCatCode();

	boolean isAlphabetical();

	boolean isInteraction();

	/** Adds this list's jump sections and returns them as "label,position," pairs. */
	String getSectionData(ArrayList<IndexSection> sections);

	Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> entries);

	/**
	 * refresh asks for the map to be read again.
	 */
	HashMap<Integer, ExamProg> getExamProgMap(Context c, ContentCategory category, boolean refresh);

	/**
	 * curPosition is the caller's own marker. getCurrent gives the position of the entry last
	 * opened as a sub-index.
	 */
	void setCurPosition(int position);

	int getCurPosition();

	int getCurrent();

	/**
	 * The next read of the list goes back to the file.
	 */
	void clearCache();
}
