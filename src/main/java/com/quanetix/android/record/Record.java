package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A readable record of a content category, found by its code. In an SQL-style category it is a
 * row of table ct, rendered by an SQLStyleRecord; in a Palm category it is a record of the
 * category's z_ file, laid out as: int32 code, int32 number of articles, one int32 length per
 * article, then the articles. An article is: int32 N, N int32 section offsets (from the article
 * start; the first is the header's size), the header (one zlib text "type|ui|title|keep|section
 * titles separated by '-'", a '-' inside a title written '^'), then one zlib text per section.
 * Numbers are big-endian.
 */
public abstract class Record implements Savable, Parcelable {

	public enum LoadResult { not_loaded, load_success, load_failure }

	private static final String TAG = "UB_Record";

	public int id;
	protected ContentCategory category;
	protected String title;
	protected long time;
	protected String anchor = "";
	protected String searchString = null;
	protected LoadResult loadResult = LoadResult.not_loaded;
	protected SQLStyleRecord sqlStyleRec = null;

	public Record(int id, ContentCategory category) {
		this(id, category, null, 0);
	}

	/** time: when the record was saved as a favorite or viewed (ms since 1970), else 0. */
	public Record(int id, ContentCategory category, String title, long time) {
		this.id = id;
		this.category = category;
		this.title = title;
		this.time = time;
	}

	public Record(Parcel in) {
		// Read in the order writeToParcel writes. loadResult and sqlStyleRec are not parcelled, so
		// a copy starts not_loaded again.
		id = in.readInt();
		category = in.readParcelable(ContentCategory.class.getClassLoader());
		title = in.readString();
		time = in.readLong();
		anchor = in.readString();
		searchString = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeParcelable(category, flags);
		out.writeString(title);
		out.writeLong(time);
		out.writeString(anchor);
		out.writeString(searchString);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A record of the sort url names (see RecordUrl) in cat (null: the category that holds the
	 * code), or null when url names no record.
	 */
	public static Record createRecord(Context context, String url, ContentCategory cat, String title) {
		return createRecord(context, url, cat, title, 0);
	}

	public static Record createRecord(Context context, String url, ContentCategory cat, String title, long time) {
		RecordUrl ru = new RecordUrl(url);
		// A URL with no positive code names no record.
		if (ru.getCode() <= 0)
			return null;
		// Without a category, catCode 0 makes the type lookup search by code.
		Record r = createRecord(getRecordType(context, ru.getCode(), cat == null ? 0 : cat.getCatCode()), ru, cat, title, time);
		if (ru.getAnchor() != null)
			r.setAnchor(ru.getAnchor());
		return r;
	}

	/** Every record type, exams (type 2) included, is read as an IndexRecord. */
	public static Record createRecord(int recType, RecordUrl ru, ContentCategory cat, String title, long time) {
		return new IndexRecord(ru, cat, title, time);
	}

	/**
	 * The type of record code as its index entry gives it (catind column type): 2 for an exam, 1
	 * otherwise. catCode 0 looks in the category that holds the record.
	 */
	public static int getRecordType(Context context, int code, int catCode) {
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
		ContentCategory cat = catCode > 0 ? catsDB.getCategory(context, catCode) : catsDB.getCategoryByRecCode(context, code, null);
		int type = 1;
		// Palm categories and codes of no known category are always type 1.
		if (cat == null || !cat.getIsSQLStyle(context))
			return type;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = db.rawQuery("SELECT * FROM catind WHERE code=? LIMIT 1", new String[]{"" + code});
			int col = c.getColumnIndex("type");
			// A missing row, a missing type column or a NULL keeps type 1.
			if (c.moveToFirst() && col >= 0 && !c.isNull(col))
				type = c.getInt(col);
			c.close();
		} catch (SQLiteException e) {
			// An unreadable database also gives type 1.
			Log.e(TAG, "getRecordType: " + e);
		} finally {
			if (db != null)
				db.close();
		}
		return type;
	}

	/**
	 * Loads the record. In an SQL-style category it reads the ct row into sqlStyleRec and returns
	 * null; in a Palm category it returns the z_ record's bytes. Sets loadResult either way.
	 */
	protected byte[] initialize(Context ctxt) {
		ContentCategory cat = getHoldingCategory(ctxt);
		if (cat == null) {
			loadResult = LoadResult.load_failure;
			return null;
		}
		if (cat.getIsSQLStyle(ctxt)) {
			SQLStyleRecord rec = new SQLStyleRecord(cat, id);
			if (rec.load(ctxt)) {
				sqlStyleRec = rec;
				// A title given at creation, such as a favorite's stored title, is kept.
				if (title == null)
					title = rec.getTitle();
				loadResult = LoadResult.load_success;
			} else {
				loadResult = LoadResult.load_failure;
			}
			return null;
		}
		byte[] rec = cat.getPalmRecord(id);
		if (rec == null) {
			loadResult = LoadResult.load_failure;
			return null;
		}
		if (title == null)
			title = getTitleFromRecordData(ctxt, rec);
		loadResult = LoadResult.load_success;
		return rec;
	}

	/**
	 * The category the record is read from: its own, or the one that an MIR resource merges into
	 * its index when that one holds it. The record keeps its own category (its key, sync and notes).
	 */
	private ContentCategory getHoldingCategory(Context ctxt) {
		ContentCategory cat = getCategory(ctxt);
		// The merge chain is followed only when the record's own category lacks it; without a
		// category the result is null.
		ContentCategory merged = cat == null || cat.contains(ctxt, id) ? null : getMergedCategory(ctxt, cat.getName());
		return merged != null ? merged : cat;
	}

	/** True when the record is on the device, in the category it is read from. */
	public boolean isPresent(Context ctxt) {
		ContentCategory cat = getHoldingCategory(ctxt);
		return cat != null && cat.contains(ctxt, id);
	}

	/**
	 * The category that an MIR resource merges into catName's index (as IndexManager reads it) and
	 * that holds this record, following merges of merges; null when there is none.
	 */
	private ContentCategory getMergedCategory(Context ctxt, String catName) {
		ResourceRec mir = ResourceDB.getResourceDB(ctxt).getResourceByExtra(ctxt, catName, "MIR");
		if (mir == null)
			return null;
		String name = mir.getBlobAsString().trim();
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(ctxt);
		ContentCategory cat = catsDB.getCategory(ctxt, name);
		if (cat == null)
			cat = new ContentCategory(ctxt, name, 0, catsDB.getCatCode(name), 0);
		// Not held here: look at what this category's own MIR resource merges into.
		return cat.contains(ctxt, id) ? cat : getMergedCategory(ctxt, name);
	}

	/**
	 * Reads the container of a Palm record: result[0] gets the first article's start, result[1]
	 * the number of articles. code, articleStarts and articleLengths (each may be null) get the
	 * record code and each article's start and length; error gets what was wrong.
	 */
	public static void parseRecordData(byte[] data, int[] code, int[] articleStarts, int[] articleLengths, StringBuilder error, int[] result) {
		result[0] = 0;
		result[1] = 0;
		// Fewer than 8 bytes lack the code and the article count.
		if (data == null || data.length < 8) {
			if (error != null)
				error.append("record too short");
			return;
		}
		int n = PalmHelper.syncHHToHostDWord(data, 4);
		// The articles start after the 8-byte head and one int32 length each: 3 articles give
		// start 20.
		int start = 8 + 4 * n;
		// A negative count, or a length table past the end, leaves result at 0, 0.
		if (n < 0 || start > data.length) {
			if (error != null)
				error.append("bad article count ").append(n);
			return;
		}
		if (code != null)
			code[0] = PalmHelper.syncHHToHostDWord(data, 0);
		int pos = start;
		for (int i = 0; i < n; i++) {
			int len = PalmHelper.syncHHToHostDWord(data, 8 + 4 * i);
			// Shorter arrays get only the first articles; the lengths are taken as read, without a
			// check against data.length.
			if (articleStarts != null && i < articleStarts.length)
				articleStarts[i] = pos;
			if (articleLengths != null && i < articleLengths.length)
				articleLengths[i] = len;
			pos += len;
		}
		result[0] = start;
		result[1] = n;
	}

	/** The title in the header of a Palm record's first article, or null. */
	public static String getTitleFromRecordData(Context context, byte[] data) {
		int[] p = new int[2];
		parseRecordData(data, null, null, null, null, p);
		// Needs at least one article and room for its int32 N; null data already gives p[1] == 0.
		if (p[1] < 1 || p[0] + 4 > data.length)
			return null;
		int n = PalmHelper.syncHHToHostDWord(data, p[0]);
		// The header follows N and the N offsets: a first article at 20 with N = 2 puts it at 32.
		DeCompressor deComp = DeCompressor.getDecompressor(context, data, p[0] + 4 + 4 * n, true);
		String header = deComp.decompress(context, data, p[0] + 4 + 4 * n, 5);
		if (header.startsWith(DeCompressor.ERROR_PREFIX))
			return null;
		// Newlines count as field separators; field 2 is the title in type|ui|title|...
		String[] fields = StringFilter.getStringArray(header.replace('\n', '|'), "|");
		return fields.length > 2 ? fields[2] : null;
	}

	/** HTML added at the end of the rendered record's body (SQL-style records). */
	public void appendToHTMLBody(String html) {
		if (sqlStyleRec != null)
			sqlStyleRec.appendToHTMLBody(html);
	}

	/** The record's category; for a record made without one, the category that holds its code. */
	public ContentCategory getCategory(Context ctxt) {
		if (category == null) {
			StringBuilder t = new StringBuilder();
			category = CategoriesDB.getCategoriesDB(ctxt).getCategoryByRecCode(ctxt, id, t);
			// The lookup's title is taken only when none was given.
			if (title == null && t.length() > 0)
				title = t.toString();
		}
		return category;
	}

	public String getTitle(Context ctxt) {
		if (title == null) {
			ContentCategory cat = getHoldingCategory(ctxt);
			if (title == null && cat != null)
				title = cat.getTitleFromRecordId(ctxt, id);
		}
		return title == null ? "" : title;
	}

	public abstract String getUrl();

	/** The URL with the anchor the record was opened at. */
	public String getCurUrl() {
		// An empty anchor gives the plain URL.
		return anchor != null && anchor.length() > 0 ? getUrl() + "#" + anchor : getUrl();
	}

	public int getCatCode() {
		// -1 without a category; the key then reads FTD--1-<code>.
		return category != null ? category.getCatCode() : -1;
	}

	/** 2 for an exam, 1 for other records. */
	public int getType(Context ctxt) {
		ContentCategory cat = getCategory(ctxt);
		return getRecordType(ctxt, id, cat == null ? 0 : cat.getCatCode());
	}

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor == null ? "" : anchor;
	}

	/** The search text the record was found by, for highlighting. */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getSearchString() {
		return searchString;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public LoadResult getLoadResult() {
		return loadResult;
	}

	/** A favorite's key, naming its category: FTD-<catcode>-<code>. */
	@Override
	public String getKeyString() {
		return RecordDB.getKey(this, null);
	}

	public boolean isSameAs(Record r) {
		if (r == null || r.id != id || r.getClass() != getClass())
			return false;
		int a = getCatCode(), b = r.getCatCode();
		// A category code of 0 or below on either side matches any category: ids 7, codes -1 and 5
		// count as the same.
		return a <= 0 || b <= 0 || a == b;
	}

	/** Writes the rendered HTML to "rec_<id>.html" in the data dir (a check for editors). */
	public boolean writeHTML(Context ctxt) {
		// Renders only a record never loaded; a failed load is not tried again.
		if (loadResult == LoadResult.not_loaded)
			processHTML(ctxt);
		String html = getHTML();
		if (html == null)
			return false;
		File f = new File(UBActivity.getDataDir(ctxt) + "rec_" + id + ".html");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(html.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeHTML: " + e);
			return false;
		}
	}

	/** Renders the record; getHTML() then gives the page. */
	public abstract LoadResult processHTML(Context ctxt);

	public abstract String getHTML();

	@Override
	public String toString() {
		// Reads the title field, not getTitle, so printing triggers no lookup.
		return "id:" + id + " cat:" + getCatCode() + " title:" + title;
	}
}
