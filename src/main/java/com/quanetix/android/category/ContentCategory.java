package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A category of content from cats.db. Its content is either one SQLite file in the data dir,
 * "<catCode>.db" (SQL style), with the tables catind (index tree), ct (records), sections (index
 * sections), docs (full text), ts (exams), id (interaction tabs) and props(name TEXT, value BLOB)
 * (the category's properties: default, type, limitedfts, banner*, icon*, disc*, js, levelstyles),
 * or a Palm pair "z_<name>_<creator>.pdb" and "i_<name>_<creator>.pdb" (name cut to 24
 * characters): z_ holds the index lists and the records, i_ each z_ record's code in file order.
 */
public class ContentCategory extends Category {

	private static final String TAG = "UB_ContentCategory";
	public static final String PROPS_TABLE = "props";

	protected int catCode;
	protected int metaId;
	protected String dataDir;
	protected String creatorId;
	private ArrayList<String[]> levelStyles = null;

	/**
	 * Each subclass has its own CREATOR, so an unparcelled object keeps its concrete class.
	 */
	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
			return new ContentCategory(in);
		}

		public ContentCategory[] newArray(int size) {
			return new ContentCategory[size];
		}
	};

	public ContentCategory(Context context, String name, int version, int catCode, int metaId) {
		super(name, version);
		this.catCode = catCode;
		this.metaId = metaId;
		// dataDir is fixed here and parcelled. Paths are built as dataDir + catCode + ".db", so it
		// must end with a separator.
		this.dataDir = UBActivity.getDataDir(context);
		this.creatorId = PropsLoader.getCreatorId(context);
	}

	/**
	 * levelStyles is not copied; a copy needs initSectionsIndexLevelStyles again before it shows
	 * section styles.
	 */
	protected ContentCategory(ContentCategory cat) {
		super(cat.name, cat.version);
		catCode = cat.catCode;
		metaId = cat.metaId;
		dataDir = cat.dataDir;
		creatorId = cat.creatorId;
	}

	/**
	 * Reads in writeToParcel's order. levelStyles is not parcelled, so it is null here until
	 * initialised.
	 */
	protected ContentCategory(Parcel in) {
		super(in);
		catCode = in.readInt();
		metaId = in.readInt();
		dataDir = in.readString();
		creatorId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(catCode);
		out.writeInt(metaId);
		out.writeString(dataDir);
		out.writeString(creatorId);
	}

	public int getCatCode() {
		return catCode;
	}

	/** Installed: its SQLite file or its Palm file is in the data dir. */
	@Override
	public boolean getIsClickable() {
		// Either layout counts as installed; the SQL file is checked first.
		return new File(dataDir + catCode + ".db").exists()
				|| DatabaseFile.checkDatabaseFile(dataDir, getPalmFileName("z_"));
	}

	public String getSQLStyleDBPath(Context context) {
		return UBActivity.getDataDir(context) + catCode + ".db";
	}

	public boolean getIsSQLStyle(Context context) {
		return new File(getSQLStyleDBPath(context)).exists();
	}

	public boolean getIsFTSCategory(Context context) {
		// hasTable is false when the file is missing or will not open, so such a category is never
		// FTS.
		return hasTable(getSQLStyleDBPath(context), "docs");
	}

	public boolean getIsExamsCat(Context context) {
		return hasTable(getSQLStyleDBPath(context), "ts");
	}

	/** The exam of row id in table ts(id, utid, questions), or null. */
	public Exam getExam(Context context, int id) {
		Exam exam = null;
		SQLiteDatabase db = openReadOnly(getSQLStyleDBPath(context));
		if (db != null) {
			try {
				Cursor c = db.rawQuery("SELECT utid, questions FROM ts WHERE id=?", new String[]{"" + id});
				if (c.moveToFirst())
					exam = new Exam(id, c.getString(0), c.getInt(1));
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, "getExam: " + e);
			} finally {
				db.close();
			}
		}
		return exam;
	}

	public String getProperty(Context context, String key) {
		return getProperty(context, catCode, key);
	}

	public byte[] getPropertyBytes(Context context, String key) {
		return getPropertyBytes(context, catCode, key);
	}

	public static String getProperty(Context context, int catCode, String key) {
		byte[] value = getPropertyBytes(context, catCode, key);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** A property from the props table of "<catCode>.db", or null when it or the file is absent. */
	public static byte[] getPropertyBytes(Context context, int catCode, String key) {
		byte[] value = null;
		String path = UBActivity.getDataDir(context) + catCode + ".db";
		if (!new File(path).exists())
			return null;
		SQLiteDatabase db = openReadOnly(path);
		if (db != null) {
			try {
				Cursor c = db.rawQuery("SELECT value FROM " + PROPS_TABLE + " WHERE name=?", new String[]{key});
				// A NULL value is treated like a missing row.
				if (c.moveToFirst() && !c.isNull(0))
					value = c.getBlob(0);
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, "getPropertyBytes " + key + ": " + e);
			} finally {
				db.close();
			}
		}
		return value;
	}

	/** A downloaded "<catCode>.db" in dir is usable when it opens and holds an index table. */
	public static boolean getIsDBOK(Context context, String dir, int catCode) {
		String path = dir + catCode + ".db";
		// Interaction categories have the table id instead of catind, so either one marks a usable
		// file.
		return new File(path).exists() && (hasTable(path, "catind") || hasTable(path, "id"));
	}

	/** Whether this category holds the record recCode. */
	public boolean contains(Context context, int recCode) {
		if (getIsSQLStyle(context))
			return getSQLTitle(context, recCode) != null;
		return getPalmRecordPosition(recCode) >= 0;
	}

	/** The title of record recCode, or null when this category does not hold it. */
	public String getTitleFromRecordId(Context context, int recCode) {
		if (getIsSQLStyle(context))
			return getSQLTitle(context, recCode);
		byte[] rec = getPalmRecord(recCode);
		return rec == null ? null : Record.getTitleFromRecordData(context, rec);
	}

	/**
	 * Reads the property levelstyles: one line per section level, "background,foreground" colours
	 * (hex) that the sections index uses for headings of that level.
	 */
	public void initSectionsIndexLevelStyles() {
		// Always a list after this call, even an empty one when the file or property is missing,
		// so an old result never survives.
		levelStyles = new ArrayList<String[]>();
		String path = dataDir + catCode + ".db";
		if (!new File(path).exists())
			return;
		SQLiteDatabase db = openReadOnly(path);
		if (db == null)
			return;
		try {
			Cursor c = db.rawQuery("SELECT value FROM " + PROPS_TABLE + " WHERE name=?", new String[]{"levelstyles"});
			if (c.moveToFirst() && !c.isNull(0)) {
				// Line n styles level n. A bad line adds null so later lines keep their level: a
				// malformed second line leaves level 1 plain while level 2 still uses the third
				// line.
				for (String line : new String(c.getBlob(0), StandardCharsets.UTF_8).split("\n")) {
					// trim also removes a trailing '\r' from CRLF text.
					String[] colors = line.trim().split(",");
					if (colors.length == 2 && SectionLevelStyle.isHex(colors[0]) && SectionLevelStyle.isHex(colors[1]))
						levelStyles.add(colors);
					else
						levelStyles.add(null);
				}
			}
			c.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "initSectionsIndexLevelStyles: " + e);
		} finally {
			db.close();
		}
	}

	/** {background, foreground} for a section level, or null for the default look. */
	public String[] getSectionLevelStyle(int level) {
		// Levels past the last listed line get the default look.
		if (levelStyles == null || level < 0 || level >= levelStyles.size())
			return null;
		return levelStyles.get(level);
	}

	// ---- Palm files ----

	/** "z_" or "i_" plus the name cut to 24 characters plus "_" and the creator id. */
	public String getPalmFileName(String prefix) {
		// A 31-character name such as "Pharmacology Reference Handbook" becomes "Pharmacology
		// Reference H".
		String base = name.length() > 24 ? name.substring(0, 24) : name;
		return prefix + base + "_" + creatorId;
	}

	/** The position in the z_ file of record code, from the i_ file; -1 when absent. */
	public int getPalmRecordPosition(int code) {
		DatabaseFile index = new DatabaseFile(getPalmFileName("i_"), dataDir, creatorId, false, 0, null);
		if (!index.isOK() || index.getNumberOfRecords() == 0)
			return -1;
		// Only record 0 is read, so every code must be in it: a 4-byte count, then one 4-byte code
		// per z_ record, in z_ order.
		byte[] b = index.get(0).getRecordBytes();
		// A first record shorter than 4 bytes counts as empty.
		int n = b.length < 4 ? 0 : PalmHelper.syncHHToHostDWord(b, 0);
		// The byte length also bounds the loop: 12 bytes allow codes 0 and 1, since for i = 2 the
		// last byte would be 15.
		for (int i = 0; i < n && 4 + i * 4 + 3 < b.length; i++) {
			if (PalmHelper.syncHHToHostDWord(b, 4 + i * 4) == code)
				return i;
		}
		return -1;
	}

	/** The bytes of record code in the z_ file, or null. */
	public byte[] getPalmRecord(int code) {
		int pos = getPalmRecordPosition(code);
		return pos < 0 ? null : getPalmRecordAt(pos);
	}

	/** The bytes of the z_ file's record at position pos, or null. */
	public byte[] getPalmRecordAt(int pos) {
		// Checked before opening so a missing z_ file gives null.
		if (!DatabaseFile.checkDatabaseFile(dataDir, getPalmFileName("z_")))
			return null;
		DatabaseFile db = new DatabaseFile(dataDir, creatorId);
		db.open(getPalmFileName("z_"), creatorId, false, true);
		// Out-of-range positions, -1 included, give null.
		if (pos < 0 || pos >= db.getNumberOfRecords())
			return null;
		DatabaseRec rec = db.readNthItem(pos);
		return rec == null ? null : rec.getRecordBytes();
	}

	// ---- SQLite helpers ----

	private String getSQLTitle(Context context, int recCode) {
		String title = null;
		SQLiteDatabase db = openReadOnly(getSQLStyleDBPath(context));
		if (db != null) {
			try {
				// The record code is matched against ct's name column, passed as text.
				Cursor c = db.rawQuery("SELECT title FROM ct WHERE name=?", new String[]{"" + recCode});
				if (c.moveToFirst())
					title = c.getString(0);
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, "getSQLTitle: " + e);
			} finally {
				db.close();
			}
		}
		return title;
	}

	/**
	 * Gives null when the file is missing or fails to open. Callers must close a returned
	 * database.
	 */
	static SQLiteDatabase openReadOnly(String path) {
		try {
			if (new File(path).exists())
				return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			Log.e(TAG, "open " + path + ": " + e);
		}
		return null;
	}

	static boolean hasTable(String path, String table) {
		boolean has = false;
		SQLiteDatabase db = openReadOnly(path);
		if (db != null) {
			try {
				Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
				has = c.getCount() > 0;
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, "hasTable: " + e);
			} finally {
				db.close();
			}
		}
		return has;
	}
}
