package com.quanetix.android.index;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.utility.PalmHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Index over a Palm-style category, whose index lists are records of the category's z_ file
 * (see ContentCategory): record 0 lists the tabs, and each list record holds a 2-byte count, then
 * per entry its 4-byte link (as IndexEntry reads it: a record link, or a sub-index link whose
 * offset is the z_ record number of the sub-index), a 2-byte name length and the UTF-8 name.
 * Numbers are big-endian.
 */
public class PalmIndex implements Index {

	private static final String TAG = "UB_PalmIndex";

	private ContentCategory category;
	private int recordNo;
	private String name;
	private boolean isalpha;
	private PalmIndex parent;
	private ArrayList<IndexEntry> entries = null;
	private int current = 0;
	private int curPosition = 0;

	/**
	 * The index of tab indexNum of category chapter.
	 */
	public PalmIndex(Context context, String chapter, int catCode, int indexNum) {
		category = new ContentCategory(context, chapter, 0, catCode, 0);
		// recordNo stays -1 unless indexNum names a sub-index tab. readList gives null for -1, so
		// isOK is then false.
		recordNo = -1;
		ArrayList<IndexEntry> tabs = readList(category, 0);
		if (tabs != null && indexNum >= 0 && indexNum < tabs.size() && tabs.get(indexNum).isSubindex()) {
			IndexEntry tab = tabs.get(indexNum);
			recordNo = tab.getOffset();
			name = tab.getName();
			// The tab is alphabetical when its INDEX_NONALPHA bit is clear.
			isalpha = (tab.getType() & IndexEntry.INDEX_NONALPHA) == 0;
		}
	}

	private PalmIndex(ContentCategory category, int recordNo, String name, boolean isalpha, PalmIndex parent) {
		this.category = category;
		this.recordNo = recordNo;
		this.name = name;
		this.isalpha = isalpha;
		this.parent = parent;
	}

	/** True when this index's list could be read. */
	public boolean isOK() {
		return getEntries() != null;
	}

	/**
	 * Reads the tabs of category chapter into index and indexList (one node and one index per
	 * tab; a tab that is a record gets a node with its code and an empty index).
	 * @return the number of tabs read
	 */
	public static int getTabs(Context context, String chapter, int catCode, Vector<IndexNode> index, Vector<Index> indexList) {
		ContentCategory cat = new ContentCategory(context, chapter, 0, catCode, 0);
		ArrayList<IndexEntry> tabs = readList(cat, 0);
		if (tabs == null)
			return 0;
		for (IndexEntry tab : tabs) {
			if (tab.isSubindex()) {
				indexList.add(new PalmIndex(cat, tab.getOffset(), tab.getName(), (tab.getType() & IndexEntry.INDEX_NONALPHA) == 0, null));
				index.add(new IndexNode(tab.getName()));
			} else {
				// A tab that is a record gets recordNo -1. Its index then reads as empty: getSize
				// 0, isOK false.
				indexList.add(new PalmIndex(cat, -1, tab.getName(), true, null));
				// The tab's id becomes the node's code, so isRecord holds when that id is > 0.
				index.add(new IndexNode(tab.getName(), tab.getId()));
			}
		}
		return tabs.size();
	}

	/** The entries of z_ record recordNo, or null when it cannot be read. */
	private static ArrayList<IndexEntry> readList(ContentCategory cat, int recordNo) {
		if (recordNo < 0)
			return null;
		byte[] b = cat.getPalmRecordAt(recordNo);
		if (b == null || b.length < 2)
			return null;
		ArrayList<IndexEntry> list = new ArrayList<IndexEntry>();
		try {
			// Layout, as worked numbers: a count of 2 then an entry named "Asthma" takes bytes
			// 2..13 (4 link, 2 length, 6 name). The next entry starts at 14.
			int n = PalmHelper.getShort(b[0], b[1]);
			int pos = 2;
			for (int i = 0; i < n; i++) {
				int len = PalmHelper.getShort(b[pos + 4], b[pos + 5]);
				String text = new String(b, pos + 6, len, StandardCharsets.UTF_8);
				IndexEntry e = new IndexEntry(b, pos, text, cat.getCatCode());
				// Kept so getSubIndex can record where the opened entry sat.
				e.setIndexPosition(i);
				list.add(e);
				pos += 6 + len;
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "index list " + recordNo + ": " + e);
			return null;
		}
		return list;
	}

	private ArrayList<IndexEntry> getEntries() {
		// Read on first use and cached until clearCache. A failed read leaves null and is tried
		// again on the next call.
		if (entries == null)
			entries = readList(category, recordNo);
		return entries;
	}

	public int findEntry(String entry) {
		ArrayList<IndexEntry> list = getEntries();
		if (list == null)
			return -1;
		// Case-insensitive prefix match with a linear scan; the first entry in list order wins.
		String prefix = entry.toLowerCase(Locale.US);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getName().toLowerCase(Locale.US).startsWith(prefix))
				return i;
		return -1;
	}

	public IndexEntry getEntryFromCode(int code) {
		// Searches this list and every list below it, depth first. With no match, a placeholder
		// entry is returned, never null.
		for (IndexEntry e : collectTree())
			if (!e.isSubindex() && e.getId() == code)
				return e;
		return new IndexEntry("null entry");
	}

	public IndexEntry glimpse(String search) {
		if (search == null)
			return null;
		// trailing punctuation is dropped: "asthma?" looks up "asthma"
		while (search.length() > 0 && !Character.isLetterOrDigit(search.charAt(search.length() - 1)))
			search = search.substring(0, search.length() - 1);
		if (search.length() == 0)
			return null;
		int id = findEntry(search);
		if (id == -1)
			id = findEntry(new Stemmer(search).toString());
		// getItem here uses neither context nor category, so nulls are passed.
		return id == -1 ? null : getItem(null, null, id);
	}

	public int findEntries(Context c, ArrayList<ArrayList<IndexEntry>> allEntries, String searchEntry, int maxResults, boolean exactOnly) {
		if (searchEntry.length() == 0)
			return 0;
		ArrayList<IndexEntry> tree = collectTree();
		// The exact match is case-sensitive and searches the whole tree. With no match, the empty
		// exact list stays in allEntries ahead of the three lists below.
		if (exactOnly) {
			ArrayList<IndexEntry> exact = new ArrayList<IndexEntry>();
			allEntries.add(exact);
			for (IndexEntry e : tree) {
				if (!e.isSubindex() && e.getName().equals(searchEntry)) {
					exact.add(e);
					return -1;
				}
			}
		}
		HashSet<String> resultsStr = new HashSet<String>();
		ArrayList<IndexEntry> starts = new ArrayList<IndexEntry>();
		ArrayList<IndexEntry> wordStarts = new ArrayList<IndexEntry>();
		ArrayList<IndexEntry> contains = new ArrayList<IndexEntry>();
		allEntries.add(starts);
		allEntries.add(wordStarts);
		allEntries.add(contains);
		String s = searchEntry.toLowerCase(Locale.US);
		int count = 0;
		// Pass 0 matches a start of the entry, pass 1 the start of a later word, and pass 2 the
		// search anywhere. All passes stop once maxResults entries are counted.
		for (int pass = 0; pass < 3 && count < maxResults; pass++) {
			for (IndexEntry e : tree) {
				if (count >= maxResults)
					break;
				String text = e.getName().toLowerCase(Locale.US);
				boolean match = pass == 0 ? text.startsWith(s) : pass == 1 ? text.contains(" " + s) : text.contains(s);
				// The last three lists added are starts, wordStarts and contains, whatever
				// allEntries held before.
				if (match && CategorySearchItem.addToResultSet(allEntries.get(allEntries.size() - 3 + pass), e, resultsStr))
					count++;
			}
		}
		return count;
	}

	/** Every entry of this list and of the lists below it, depth first. */
	private ArrayList<IndexEntry> collectTree() {
		ArrayList<IndexEntry> all = new ArrayList<IndexEntry>();
		// Each record is read once. A sub-index that links back to an ancestor would otherwise
		// recurse without end.
		HashSet<Integer> seen = new HashSet<Integer>();
		collect(recordNo, all, seen);
		return all;
	}

	private void collect(int rec, ArrayList<IndexEntry> all, HashSet<Integer> seen) {
		if (!seen.add(rec))
			return;
		// Only this list uses the cache. Lists below it are read from the file on every call.
		ArrayList<IndexEntry> list = rec == recordNo ? getEntries() : readList(category, rec);
		if (list == null)
			return;
		for (IndexEntry e : list) {
			all.add(e);
			if (e.isSubindex())
				collect(e.getOffset(), all, seen);
		}
	}

	public IndexEntry getItem(Context c, ContentCategory cat, int position) {
		ArrayList<IndexEntry> list = getEntries();
		return list == null || position < 0 || position >= list.size() ? null : list.get(position);
	}

	public int getSize() {
		ArrayList<IndexEntry> list = getEntries();
		return list == null ? 0 : list.size();
	}

	public Index getSubIndex(IndexEntry entry, int ignored) {
		// A negative stored position is recorded as 0.
		current = Math.max(entry.getIndexPosition(), 0);
		// The sub-index shares this category and has this index as its parent.
		return new PalmIndex(category, entry.getOffset(), entry.getName(), (entry.getType() & IndexEntry.INDEX_NONALPHA) == 0, this);
	}

	public Index getParent() {
		return parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public String getName() {
		return name;
	}

	public String getImageName() {
		return null;
	}

	public int getCatCode() {
		return category.getCatCode();
	}

	public boolean isAlphabetical() {
		return isalpha;
	}

	public boolean isInteraction() {
		return false;
	}

	/** Palm lists have no jump sections. */
	public String getSectionData(ArrayList<IndexSection> sections) {
		return "";
	}

	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> entries) {
		return null;
	}

	public HashMap<Integer, ExamProg> getExamProgMap(Context c, ContentCategory category, boolean refresh) {
		return null;
	}

	public void setCurPosition(int position) {
		curPosition = position;
	}

	public int getCurPosition() {
		return curPosition;
	}

	public int getCurrent() {
		return current;
	}

	public void clearCache() {
		entries = null;
	}
}
