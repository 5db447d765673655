/*
 * Keeps a SQLite catalog of content categories and an in-memory copy of it. Table cats holds name,
 * version, code, meta id and type; table cat_info holds per-code download state. getCategoriesDB
 * hands out one shared instance, whose constructor creates the file and tables when absent and
 * loads every cats row into a name-keyed map plus a code-to-name index. Later lookups try those
 * maps first and fall back to fresh queries. Most methods open the catalog file, read through a
 * cursor and close both before returning, so no connection stays open between calls. Download
 * handling moves a category's own .db file from the loading directory into the data directory,
 * then marks its cat_info status 2 and copies the live name and version into cats; deletion
 * removes the files and both tables' rows.
 */
package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CategoriesDB {
	
	/**
	 * Paths are built by plain concatenation, as in dataDir + DB_NAME, so the directory string
	 * needs a trailing separator for the file to land inside it.
	 */
	public static final String DB_NAME = "cats.db";
	public static final String DB_TABLE_NAME_CATS = "cats";
	public static final String DB_TABLE_NAME_CATS_INFO = "cat_info";
	private static final String TAG = "UB_CATS_DB";
	
	/**
	 * Each constant's name() is used verbatim as a column name in createTables and in every query,
	 * so renaming a constant renames the column and stops matching files already created.
	 */
	public enum ColumnNameCats {name, version, catcode, metaid, cattype}
	/**
	 * The code in this class treats status 2 as download complete and writes 0 when a downloaded
	 * file fails its check in moveFromLoadingDir.
	 */
	public enum ColumnNameCatInfo {catcode, identifier, live_version, current_version, live_name, current_name, new_version_exists, show_new_version_exists, status};
	
	private File dbFile;
	
	/**
	 * Filled only by the constructor, keyed by category name; the query fallbacks in the
	 * getCategory overloads build new objects without adding them here.
	 */
	private HashMap<String,ContentCategory> cats = new HashMap<String,ContentCategory>();
	/**
	 * Index from category code to the name key of cats, filled in the same constructor loop so the
	 * two maps stay in step for the life of the instance.
	 */
	private SparseArray<String> catCodeToNameMap = new SparseArray<String>();
	/**
	 * Shared instance handed out by getCategoriesDB and dropped by resetInstance or when the
	 * database file is missing or at another path.
	 */
	static private CategoriesDB instance;
	/**
	 * Null means not yet computed; getFTSCategories fills it once and then keeps returning the
	 * same list for this instance.
	 */
	private ArrayList<ContentCategory> ftsCategories;		
		
	private CategoriesDB(Context context, String dataDir) {
		File f = new File(dataDir);
		boolean success = true;
		// mkdirs creates missing parent directories too; if it fails, nothing below runs and
		// dbFile stays null, so getSQLDB returns null and every query method returns its empty
		// default.
		if (!f.exists()) 
			success = f.mkdirs();
		
		if (success) {
			dbFile = new File(dataDir + DB_NAME);			
			// Tables are created only for a brand-new file; an existing file is opened as is,
			// whatever its schema.
			if (!dbFile.exists()) {
				try {
					SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					if (sqlDB != null) {
						createTables(sqlDB);
						sqlDB.close();
					}
				}
				catch (SQLiteException se) {
					Log.e("jjj", "CategoriesDB: " + se.toString());
				}
				
			}
			
			// A second, read-write connection is opened for loading, because the creation
			// connection above has already been closed.
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				// Selecting every column lets getCategory read name, version, metaid, catcode and
				// cattype from each row.
				Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
				try {
					c.moveToFirst();
					// Steps through exactly getCount rows from the first; when a name repeats, the
					// later row replaces the earlier one in cats.
					for (int i=0, len=c.getCount(); i<len; i++) {
						ContentCategory cat = getCategory(context, c);
						String name = cat.getName();
						cats.put(name, cat);
						catCodeToNameMap.put(cat.getCatCode(), name);
						c.moveToNext();
					}
					c.close();
				}
				catch (NullPointerException npe) {
					Log.e("ub", "CategoriesDB<init>: " + npe);
				}
				sqlDB.close();
			}
		}
		
		// Forces getFTSCategories to rebuild its list from the freshly loaded cats.
		ftsCategories = null;
	}
	
	/**
	 * Returns the cached instance only while the file at the current data directory exists and
	 * matches the cached path. For example, after the file is deleted, the next call builds a new
	 * instance, which creates an empty file with both tables and loads no categories.
	 */
	static public CategoriesDB getCategoriesDB(Context context) {
		String dbPath = UBActivity.getDataDir(context);
		File testFile = new File(dbPath + DB_NAME);
		if (!testFile.exists())
			instance = null;
		
		if (instance != null) {
			File dbFile = instance.getDBFile();
			if (dbFile == null || !dbFile.getAbsolutePath().equals(testFile.getAbsolutePath()))
				instance = null;
		}
		if (instance == null)
			instance = new CategoriesDB(context, dbPath);
		
		return instance;
	}

	/**
	 * IF NOT EXISTS lets this run against an existing file without error or data loss. Under
	 * SQLite's type-affinity rules, the declared type STRING gets numeric affinity, so text that
	 * looks like a number may be stored as a number.
	 */
	static public void createTables(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME_CATS + " (";
		sql += ColumnNameCats.name.name() + " STRING, ";
		sql += ColumnNameCats.version.name() + " INTEGER, ";
		sql += ColumnNameCats.catcode.name() + " INTEGER, ";
		sql += ColumnNameCats.metaid.name() + " INTEGER, ";
		sql += ColumnNameCats.cattype.name() + " INTEGER";
		sql += ");";
		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME_CATS_INFO + " (";
		sql += ColumnNameCatInfo.catcode.name() + " INTEGER, ";
		sql += ColumnNameCatInfo.identifier.name() + " STRING, ";
		sql += ColumnNameCatInfo.live_version.name() + " INTEGER, ";
		sql += ColumnNameCatInfo.current_version.name() + " INTEGER, ";
		sql += ColumnNameCatInfo.live_name.name() + " STRING, ";
		sql += ColumnNameCatInfo.current_name.name() + " STRING, ";
		sql += ColumnNameCatInfo.new_version_exists.name() + " INTEGER, ";
		sql += ColumnNameCatInfo.show_new_version_exists.name() + " INTEGER, ";
		sql += ColumnNameCatInfo.status.name() + " INTEGER";
		sql += ");";
		
		db.execSQL(sql);
	}
	
	/**
	 * The next getCategoriesDB call builds a new instance, rereading both maps from disk.
	 */
	static public void resetInstance() {
		instance = null;
	}
	
	private File getDBFile() {
		return dbFile;
	}
	
	/**
	 * Returns a fresh read-write connection, or null when there is no file path, the file is
	 * absent or opening throws. Callers own the connection and must close it.
	 */
	private SQLiteDatabase getSQLDB() {
		if (dbFile == null)
			return null;

		try {
			if (dbFile.exists())
				return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch  (SQLiteException se) {
			Log.e("jjj", se.toString());
		}
		return null;
	}
	
	/**
	 * Wraps SQLiteDatabase.query without selection args or ordering; on a null handle or a SQLite
	 * error it logs and returns null, so callers check the cursor before use.
	 */
	static public Cursor query(SQLiteDatabase db, String table, String[] columns, String where) {
		try {
			return db.query(table, columns, where, null, null, null, null);
		}
		catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		}
		catch (SQLiteException se) {
			Log.e("ub", "DB query " + se.toString());
		}
		return null;
	}
	
	/**
	 * Works in two passes. First it looks for an exact name match and returns the first matching
	 * row. Failing that, when catCode is positive, it builds a category from every row in order
	 * and returns the first whose contains() accepts the code. With an empty name and a code of 0,
	 * it returns null without opening the database.
	 */
	public ContentCategory find(Context context, int catCode, String catName) {

		if (catName != null && catName.length() > 0) {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				String where = ColumnNameCats.name.name() + "=\"" + catName + "\"";
				Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, where);
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0) {
						ContentCategory cat = getCategory(context, c);
						c.close();
						sqlDB.close();
						return cat;
					}
					else
						c.close();
				}
				sqlDB.close();
			}
		}

		// A code of 0 or below skips the scan, so such codes are only matched by name.
		if (catCode > 0) {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
				if (c != null) {
					c.moveToFirst();
					int nCats = c.getCount();
					for (int i=0; i<nCats; i++) {
						ContentCategory cat = getCategory(context, c);
						if (cat.contains(context, catCode)) {
							c.close();
							sqlDB.close();
							return cat;
							
						}
						c.moveToNext();
					}
					c.close();
				}
				sqlDB.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Looks up catName only in the cached map, so categories not loaded by the constructor yield
	 * an empty list. The recCodes keys are ignored; only its values are record codes. SQL-style
	 * categories are answered with one OR query against table ct in the category's own database;
	 * other categories ask getTitleFromRecordId per code and keep only codes that have a title.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context context, String catName, SparseIntArray recCodes) {
		ArrayList<IndexRecord> indexRecords = new ArrayList<IndexRecord>();
		SparseIntArray recs = new SparseIntArray();
		
		int nRecs = recCodes.size();
		
		ContentCategory cat = cats.get(catName);
		if (cat != null) {
			if (cat.getIsSQLStyle(context)) {
				String where = "";
				// recs is still empty while this clause is built, so every value adds a term; for
				// values 12 and 40 the clause becomes name='12' OR name='40' after the trim below.
				for (int i=0; i<nRecs; i++) {
					int recCode = recCodes.valueAt(i);
					if (recs.get(recCode, -1) == -1)
						where += "name='"+recCode+"' OR ";
				}
				if (where.length() > 0) {
					where = where.substring(0, where.length()-4);	//clip trailing ' OR '
					SQLiteDatabase sqlDB = null;
					try {
						String path = cat.getSQLStyleDBPath(context);
						// Opened read-only on the category's own database, whose path comes from
						// the category, not from this catalog.
						sqlDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						Cursor c = sqlDB.query("ct", new String[] {"*"}, where, null, null, null, null);
						if (c.getCount() > 0) {
							c.moveToFirst();
							int nResults = c.getCount();
							for (int i=0; i<nResults; i++) {
								String recCodeStr = c.getString(c.getColumnIndexOrThrow("name"));
								String title = c.getString(c.getColumnIndexOrThrow("title"));
								// The ct name column must hold decimal text; otherwise parseInt
								// throws NumberFormatException, which is not caught here.
								int recCode = Integer.parseInt(recCodeStr);
								recs.put(recCode, recCode);
								indexRecords.add(new IndexRecord(new RecordUrl(recCodeStr), cat, title, 0));
								c.moveToNext();
							}
							c.close();
						}
					}
					catch (SQLiteException se) {
						String msg = "CategoriesDB.findIndexRecords(): " + se;
						Log.e("ub", msg);
					}
					finally {
						if (sqlDB != null)
							sqlDB.close();
					}
				}
			}
			else {
				for (int i=0; i<nRecs; i++) {
					int recCode = recCodes.valueAt(i);
					// Here recs is filled as titles are found, so a record code repeated in
					// recCodes yields only one IndexRecord.
					if (recs.get(recCode, -1) == -1) {
						String title = cat.getTitleFromRecordId(context, recCode);	
						if (title != null) {
							recs.put(recCode, recCode);
							indexRecords.add(new IndexRecord(new RecordUrl(recCode), cat, title, 0));
						}
					}
				}
			}
		}
		return indexRecords;
	}

	/**
	 * Counts rows that are not hidden and, when the list argument (which shadows the field) is
	 * non-null, appends a freshly built category for each one. Passing null just counts. A
	 * category is hidden only when hideHiddenCats is set and the resource database has a resource
	 * of extra type HID under the category's name.
	 */
	public int collectListModelItems(Context context, ArrayList<Category> cats, boolean hideHiddenCats) {
		SQLiteDatabase sqlDB = getSQLDB();
		int catsVisible = 0;
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
			try {
				c.moveToFirst();
				int nCats = c.getCount();
				for (int i=0; i<nCats; i++) {
					String catName = c.getString(c.getColumnIndexOrThrow(ColumnNameCats.name.name()));				
					boolean catHidden;
					
					if (hideHiddenCats)
						catHidden = ResourceDB.getResourceDB(context).hasResourceByExtraType(context, catName,"HID");
					else
						catHidden = false;
					if (!catHidden) {
						if (cats != null)
							cats.add(getCategory(context, c));
						catsVisible++;
					}
					c.moveToNext();
				}	
			}
			catch (NullPointerException npe) {
				Log.e("ub", "collectListModelItems: " + npe);
			}
			finally {
				if (c != null)
					c.close();
			}
			sqlDB.close();
		}
		return catsVisible;
	}

	/**
	 * Builds a search item per cats row and keeps only searchable ones, keyed by name, so a later
	 * row with the same name replaces an earlier one in items.
	 */
	public void collectCategorySearchItems(Context context, HashMap<String,CategorySearchItem> items, String query) {
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.name.name(), ColumnNameCats.catcode.name()}, null);
			try {
				c.moveToFirst();
				int nCats = c.getCount();
				for (int i=0; i<nCats; i++) {
					String name = c.getString(c.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					CategorySearchItem item = new CategorySearchItem(context, name, catCode, query);
					if (item.isSeachable())
						items.put(name, item);
					c.moveToNext();
				}
				c.close();
			}
			catch (NullPointerException npe) {
				Log.e("ub", "collectCategorySearchItems: " + npe);
			}
			sqlDB.close();
		}
	}
	
	/**
	 * Returns the name of the first row with this code, or null when no row matches or the
	 * database cannot be opened.
	 */
	public String getCatName(int catCode) {
		String catName = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.name.name()}, ColumnNameCats.catcode.name()+"="+catCode);
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0)
					catName = c.getString(c.getColumnIndexOrThrow(ColumnNameCats.name.name()));
				c.close();
			}
			sqlDB.close();
		}
		return catName;
	}
	
	/**
	 * Builds the sync record for one category from its stored version. The key joins code, the
	 * literal 0000 and version as text: code 17 with version 3 gives 1700003, and version -1 gives
	 * 170000-1.
	 */
	public SQLiteRec getSQLiteRec(int catCode) {
		SQLiteRec sqliteRec = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.version.name()}, ColumnNameCats.catcode.name()+"="+catCode);
			if (c != null) {
				try {
					c.moveToFirst();
					if (c.getCount() > 0) {
						int version = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name()));
						String key = catCode + "0000" + version;
						sqliteRec = new SQLiteRec(key, ""+version, "cat", "" + catCode, "", -1);
					}
					c.close();
				}
				catch (SQLiteException e) {
					Log.e("jjj", e.toString());
				}
			}
			sqlDB.close();
		}
		return sqliteRec;
	}
	
	/**
	 * Same record construction as getSQLiteRec for every cats row, in cursor order; returns an
	 * empty list when the database cannot be opened.
	 */
	public ArrayList<SQLiteRec> getSQLiteRecs() {
		ArrayList<SQLiteRec> sqliteRecs = new ArrayList<SQLiteRec>();
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
			if (c != null) {
				try {
					c.moveToFirst();
					int nCats = c.getCount();
					for (int i=0; i<nCats; i++) {
						int version = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name()));
						int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
						String key = catCode + "0000" + version;
						SQLiteRec sqliteRec = new SQLiteRec(key, ""+version, "cat", "" + catCode, "", -1);
						sqliteRecs.add(sqliteRec);
						c.moveToNext();
					}
					c.close();
				}
				catch (SQLiteException e) {
					Log.e("jjj", e.toString());
				}
			}
			sqlDB.close();
		}
		return sqliteRecs;
	}
	
	/**
	 * Positive, already-loaded codes are served from the cache. Any other code triggers a query by
	 * code, and the object built from it is not cached, so two calls can return different objects
	 * for the same category.
	 */
	public ContentCategory getCategory(Context context, int catCode) {
		ContentCategory cat = null;
		
		if(catCode > 0 && catCodeToNameMap.indexOfKey(catCode) >= 0 ) {
			cat = cats.get(catCodeToNameMap.get(catCode));
		}
		else {	//load the category that isn't loaded
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, ColumnNameCats.catcode.name()+"="+catCode);
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0)
								cat = getCategory(context, c, catCode, null);
					c.close();
				}
				sqlDB.close();
			}
		}
		return cat;
	}
	
	/**
	 * A name in the cache returns the cached object; otherwise the row is queried by name, with a
	 * null name producing a literal "null" in the clause.
	 */
	public ContentCategory getCategory(Context context, String catName) {
		ContentCategory cat = null;
		if (catName != null && cats.containsKey(catName))
			cat = cats.get(catName);
		else {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"},  ColumnNameCats.name.name()+"=\""+catName+"\"");
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0)
						cat = getCategory(context, c, 0, catName);
					c.close();
				}
				sqlDB.close();
			}
		}
		return cat;
	}
	
	/**
	 * Position follows HashMap iteration order, not table order. Because cats only changes in the
	 * constructor, a given index maps to the same category for one instance; out-of-range indexes
	 * return null.
	 */
	public ContentCategory getCategoryByIndex (int catIdx) {		
		if (catIdx >= 0 && catIdx < cats.size()) {
			int i=0;
			ContentCategory cat = null;
			Iterator<ContentCategory> itr = cats.values().iterator();
			while (itr.hasNext()) {
				cat = itr.next();
				if (catIdx == i)
					break;
				i++;
			}
			return cat;
		}
		return null;
	}
	
	/**
	 * Walks cats rows in cursor order and returns the first category whose own database holds
	 * recCode, or null. When title is non-null, the first match's title is appended to it.
	 */
	public ContentCategory getCategoryByRecCode(Context context, int recCode, StringBuilder title) { 
		ContentCategory cat = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.catcode.name()}, null);
			if (c != null) {
				c.moveToFirst();
				int nCats = c.getCount();
				for (int i=0; i<nCats; i++) {
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					cat = getCatWithRecCode(context, catCode, recCode, title);
					if (cat != null)
						break;
					else
						c.moveToNext();
				}
				c.close();
			}
			sqlDB.close();
		}
		return cat;
	}
	
	/**
	 * Only categories in the cached code map that are SQL-style are searched; the record code is
	 * bound as a parameter against ct.name. The title is appended rather than set, so callers
	 * should pass an empty builder. Returns the category only when a ct row was found.
	 */
	public ContentCategory getCatWithRecCode(Context context, int catCode, int recCode, StringBuilder title) { 
		ContentCategory cat = cats.get(catCodeToNameMap.get(catCode));
		if (cat != null && cat.getIsSQLStyle(context)) {
			String path = cat.getSQLStyleDBPath(context);
			// The open sits outside the try, so a failure to open propagates to the caller instead
			// of being logged.
			SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			boolean foundRec = false;
			Cursor c = null;
			try {
				c = sqlDB.query("ct", new String[]{"title"}, "name=?", new String[] {""+recCode}, null, null, null);
				if (c !=  null && c.getCount() > 0) {
					foundRec = true;
					if (title != null) {
						c.moveToFirst();
						title.append(c.getString(c.getColumnIndexOrThrow("title")));
					}
				}
			}
			catch (SQLiteException se) {
				Log.e(TAG, "CategoriesDB.getCategoryByRecCode(): " + se);
			}
			finally {
				if (c != null)
					c.close();
				sqlDB.close();
			}
			if (foundRec)
				return cat;
			else
				return null;
		}
		else
			return null;
	}
	
	/**
	 * Built once from the cached categories by asking each getIsFTSCategory; the same list object
	 * is returned afterwards, so a caller that changes it changes what later callers see.
	 */
	public ArrayList<ContentCategory> getFTSCategories(Context context) {
		Log.i("fts", "ftsCats: " + (ftsCategories == null ? "null" : ftsCategories.size()));
		if (ftsCategories == null) {
			ftsCategories = new ArrayList<ContentCategory>();
			Iterator<ContentCategory> catIter = cats.values().iterator();
			while (catIter.hasNext()){
				ContentCategory thisCat = catIter.next();
				Log.i("fts", "CAT Check:");
				if(thisCat.getIsFTSCategory(context))
				{
					Log.i("fts", "FTS FOUND!");
					ftsCategories.add(thisCat);
				}
				else {
					Log.i("fts", "NOT FTS");
				}
			}
		}
		return ftsCategories;
	}
	
	private ContentCategory getCategory(Context context, Cursor c) {
		return getCategory(context, c, 0, null);
	}
	
	/**
	 * The cursor must be on a valid row. A non-null catName or a positive catCode overrides the
	 * row's column, and the cast requires createCategory to return a ContentCategory.
	 */
	private ContentCategory getCategory(Context context, Cursor c, int catCode, String catName) {
		if (catName == null)
			catName = c.getString(c.getColumnIndexOrThrow(ColumnNameCats.name.name()));
		int version = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name()));
		int metaId = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.metaid.name()));
		if (catCode <= 0)
			catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
		int catTypeCol =  c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.cattype.name()));
		return (ContentCategory) Category.createCategory(context, catName, version, catCode, metaId, catTypeCol);
	}
	
	/**
	 * Returns 0 when the name has no row or the database cannot be opened, the same value as a
	 * stored code of 0.
	 */
	public int getCatCode(String catName) {
		int catCode = 0;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.catcode.name()}, ColumnNameCats.name.name()+"=\""+catName+"\"");
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0)
					catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
				c.close();
			}
			sqlDB.close();
		}
		return catCode;
	}
	
	//NULL OUT THE VERSION IN THE CATS TABLE BY GIVING IT A VERSION OF -1.
	public void nullOutVersion(ContentCategory contentCat) {
		
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = getSQLDB();
			String where = ColumnNameCats.name.name() + "=\"" + contentCat.getName() + "\"";
			c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.version.name()}, where);
			
			c.moveToFirst();
			
			// Writes -1 unless the row already holds -1. When no row matches, the update runs but
			// changes nothing.
			if (!(c.getCount() > 0 && c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name())) == -1))  {
				ContentValues values = new ContentValues();
				values.put(ColumnNameCats.version.name(), -1);
				sqlDB.update(DB_TABLE_NAME_CATS, values, where, null);
			}
			
		}catch(NullPointerException e) {
			Log.i("ub", "nullOutVersion " + e.toString());
		}
		catch(SQLiteException e) {
			Log.i("ub", "nullOutVersion " + e.toString());
		}
		finally {
			if (c != null) c.close();
			if (sqlDB != null) sqlDB.close();
		}

		
	}
	
	/**
	 * Returns an empty string unless the cached category for this code is SQL-style and its ct
	 * table has a row for the record.
	 */
	public String getTitleByRecordCode (Context context, int catCode, int recordCode) {
		String passageTitle = "";
		ContentCategory thisCat = cats.get(catCodeToNameMap.get(catCode));
		if(thisCat != null && thisCat.getIsSQLStyle(context)) {
			SQLiteDatabase sqlDB = null;
			sqlDB = SQLiteDatabase.openDatabase(thisCat.getSQLStyleDBPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			try
		    {
				Cursor c = sqlDB.query("ct", new String[]{"title"}, "name=?", new String[] {""+recordCode}, null, null, null);
				if (c.getCount() > 0)
		        {
					c.moveToFirst();
		            passageTitle = c.getString(c.getColumnIndexOrThrow("title"));
		            c.moveToNext();
		            c.close();
		        }
		    }
		    catch (SQLiteException se)
		    {
		        String msg = "CategoriesDB.findIndexRecords(): " + se;
		        Log.e("ub", msg);
		    }
		    finally
		    {
		        if (sqlDB != null)
		            sqlDB.close();
		    }
		}

		return passageTitle;
		
	}
	
	/**
	 * Returns the codes comma-joined in cursor order, so codes 3 and 7 give "3,7", and also
	 * appends them to arCatCodes when given; an empty table gives "".
	 */
	public String getAllCatCodes(ArrayList<Integer> arCatCodes) {
		String catCodes = "";
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.catcode.name()}, null);
			if (c != null) {
				c.moveToFirst();
				
				for (int i=0; i<c.getCount(); i++) {
					if (c.getCount() > 0) {
						int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
						catCodes += catCode + ",";
						if (arCatCodes != null)
							arCatCodes.add(catCode);
					}
					c.moveToNext();
				}
				c.close();
			}
			sqlDB.close();
		}
		if (catCodes.length() > 0)
			catCodes = catCodes.substring(0, catCodes.length()-1);
		
		return catCodes;
	}
	
	/**
	 * Counts cats rows; opening or query failures leave the result at 0.
	 */
	public int getNumCats() {
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		int ret = 0;
		
		try{
			sqlDB = getSQLDB();
			if (sqlDB != null) {
				c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.catcode.name()}, null);
				if (c != null) {
					c.moveToFirst();
					ret = c.getCount();
				}
			}
			
		}
		catch(SQLException e){
			Log.e("UB_CATS_DB", "getNumCats(): " + e.toString());
		}
		finally{
			if (c != null)
				c.close();
			if (sqlDB != null) {				
				sqlDB.close();
			}		
		}
		
		return ret;
		
	}
	
	/**
	 * True only when no cat_info row has a status other than 2, which also holds when cat_info is
	 * empty or the database cannot be opened.
	 */
	public boolean areAllCatsDownloaded() {
		boolean gotNotDonwloaded = false;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS_INFO, new String[] {ColumnNameCatInfo.status.name()}, null);
			if (c != null) {
				c.moveToFirst();
				for (int i=0; i<c.getCount(); i++) {
					int status = c.getInt(c.getColumnIndexOrThrow(ColumnNameCatInfo.status.name()));
					if (status != 2) {
						gotNotDonwloaded = true;
						break;
					}
					c.moveToNext();
				}
				c.close();
			}
			sqlDB.close();
		}
		return !gotNotDonwloaded;
	}
	
	//returns <catCode,status>, populates isCurrentByCatCode
	public HashMap<Integer,Integer> getCatDownloadStatuses(HashMap<Integer, Boolean> isCurrentByCatCode) {
		// The caller's map is cleared first, so on a failed open it comes back empty.
		HashMap<Integer,Integer> ret = new HashMap<Integer,Integer>();
		isCurrentByCatCode.clear();
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			// Versions are gathered from cats first so each cat_info row can be compared with its
			// catalog version.
			HashMap<Integer, Integer> catCodesToVersions = new HashMap<Integer, Integer>();
			Cursor c = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.version.name(),ColumnNameCats.catcode.name() }, null);
			if (c != null) {
				c.moveToFirst();
				for (int i=0; i<c.getCount(); i++) {
					int version = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name()));
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					catCodesToVersions.put(catCode, version);
					c.moveToNext();
				}
				c.close();
			}
			c = query(sqlDB, DB_TABLE_NAME_CATS_INFO, new String[] {ColumnNameCatInfo.catcode.name(), ColumnNameCatInfo.current_version.name(), ColumnNameCatInfo.status.name() }, null);
			if (c != null) {
				c.moveToFirst();
				for (int i=0; i<c.getCount(); i++) {
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCatInfo.catcode.name()));
					int currentVersion = c.getInt(c.getColumnIndexOrThrow(ColumnNameCatInfo.current_version.name()));
					int status = c.getInt(c.getColumnIndexOrThrow(ColumnNameCatInfo.status.name()));
					ret.put(catCode, status);
					c.moveToNext();
					// Current means the download completed or the cats version equals
					// current_version. For example, cats version 5 with current_version 5 and
					// status 1 counts as current; status 2 counts as current with any version.
					boolean isCurrent = status == 2 || (catCodesToVersions.containsKey(catCode) && catCodesToVersions.get(catCode) == currentVersion);
					isCurrentByCatCode.put(catCode, isCurrent);
				}
				c.close();
			}
			sqlDB.close();
		}
		return ret;
	}
	
	/**
	 * Status 2 promotes the live fields: current_version and current_name take live_version and
	 * live_name, identifier becomes code^version (code 17 at version 4 gives 17^4), and the cats
	 * row takes the live name and version. Other statuses only change status. The status update
	 * runs after the promotion, in the same open connection.
	 */
	public void updateCatInfoStatus(String catCode, int status) {
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			
			try
			{								
				String where = ColumnNameCatInfo.catcode.name() +"=?";
				String[] whereArgs = new String[]{catCode};
				ContentValues values = new ContentValues();
				values.put(ColumnNameCatInfo.status.name(), status);
				
				if(status == 2) { //download complete.. update column lives.
					
					String infoWhere = ColumnNameCatInfo.catcode.name()+"="+catCode;
					
					Cursor c = query(sqlDB, DB_TABLE_NAME_CATS_INFO, new String[] {ColumnNameCatInfo.live_version.name(),  ColumnNameCatInfo.live_name.name() }, infoWhere);
					String live_name = null;
					int live_version = -1; 
					if (c != null) {
						c.moveToFirst();
						// This reads the first matching row. An empty result for this catcode
						// leaves live_version at -1 and live_name null.
						if (c.getCount() > 0) {
							live_version = c.getInt(0);
							live_name = c.getString(1);	
						}
						c.close();
						
						values.put(ColumnNameCatInfo.identifier.name(), catCode + "^" +live_version); 
						values.put(ColumnNameCatInfo.current_version.name(), live_version); 
						values.put(ColumnNameCatInfo.current_name.name(), live_name);
						
					}
					//NOW UPDATE THE VERSION IN THE CATS TABLE TO THE CAT INFO TABLE STATE.	
					if (live_name != null) {
						String catsWhere = ColumnNameCats.catcode.name()+"="+catCode;
						ContentValues values2 = new ContentValues();
						values2.put(ColumnNameCats.name.name(), live_name);
						values2.put(ColumnNameCats.version.name(), live_version);
						sqlDB.update(DB_TABLE_NAME_CATS, values2, catsWhere, null);						
					}
				}
				
				//UPDATE THE STATUS IN THE CAT_INFO TABLE.
				sqlDB.update(DB_TABLE_NAME_CATS_INFO, values, where, whereArgs);	

				

			}
			catch (SQLiteException se) {
				Log.e("jjj", "CategoriesDB.updateCatInfoStatus(), se: " + se.toString());
			}
			finally {
				sqlDB.close();
			}
		}
	}
	
	/**
	 * Sets cattype to the ordinal of Category.CatType.interactions when the category's type
	 * property equals interactions, ignoring case. Any other value leaves cattype unchanged, and
	 * reordering that enum changes the stored number.
	 */
	private void updateCatTypeFromProperty(int catCode, Context context) {
		SQLiteDatabase sqlDB = getSQLDB();
		Log.i("jjj", "updateCatTypeFromProperty(): " + catCode);
		if (sqlDB != null) {
			String cattypestring = ContentCategory.getProperty(context, catCode, "type");
			if (cattypestring != null && cattypestring.equalsIgnoreCase("interactions")){
				ContentValues values = new ContentValues();
				values.put(ColumnNameCats.cattype.name(), Category.CatType.interactions.ordinal());
				sqlDB.update(DB_TABLE_NAME_CATS, values, ColumnNameCats.catcode.name()+"="+catCode, null);
			}
			sqlDB.close();
		}
		else
			Log.i("jjjsync", "updateCatTypeFromProperty(), sqlDB is NULL");
	}
	
	/**
	 * Removes the code's rows from both tables. The in-memory maps are not touched, so cached
	 * lookups can still return the category until the instance is rebuilt.
	 */
	private void deleteCatInfoStatus(int catCode) {
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			int catsDeleted = sqlDB.delete(DB_TABLE_NAME_CATS, ColumnNameCats.catcode.name()+"="+catCode, null);
			int catInfosDeleted = sqlDB.delete(DB_TABLE_NAME_CATS_INFO, ColumnNameCatInfo.catcode.name()+"="+catCode, null);
			sqlDB.close();
			Log.i("UB_CATS_DB", "deleteCatInfoStatus(): " + catCode + ", cats: " + catsDeleted +" rows affected, cat_info: " + catInfosDeleted + " rows affected");
		}
		else
			Log.i("UB_CATS_DB", "updateCatTypeFromProperty(), sqlDB is NULL");
	}
	
	
	/**
	 * catCode must be decimal text, or parseInt throws before anything else runs. A file that
	 * passes getIsDBOK is renamed into the data directory and then marked complete, with its type
	 * refreshed. A file that fails the check is marked status 0. Returns true only when the rename
	 * succeeded.
	 */
	public boolean moveFromLoadingDir (Context context, String catCode) {
		String fileName = catCode + ".db";
		String dataDir = UBActivity.getDataDir(context);
		String loadingDir = UBActivity.getLoadingDir(dataDir);
		int catCodeInt = Integer.parseInt(catCode);
		boolean ret = false;
		if (ContentCategory.getIsDBOK(context, loadingDir, catCodeInt)) {
			File fileToMove = new File(loadingDir+fileName);
			Log.i("jjjsync", "moving fileName: " + fileToMove.getAbsolutePath());
			if (fileToMove.exists()) {
				ret = fileToMove.renameTo(new File(dataDir+fileName));
				if (ret) {
					updateCatInfoStatus(catCode, 2);
					updateCatTypeFromProperty(catCodeInt, context);
				}
				else
					Log.e("jjjsync", "could not rename from file: " + fileToMove.getAbsolutePath());
			}
			else
				Log.e("jjjsync", "could not rename from file: " + fileToMove.getAbsolutePath() + " file doesn't exist");
		}
		else {
			 Log.e("jjjsync", "dowload not OK, nameKey: " + catCode);
			 updateCatInfoStatus(catCode, 0);
		}
		return ret;
	}
		
	/**
	 * Checks only that the category's .db file exists in the data directory, not whether it can be
	 * opened.
	 */
	static public boolean getCatSQLiteDBExists (Context context, int catCode) {
		String fileName = catCode + ".db";
		String dataDir = UBActivity.getDataDir(context);
		return new File(dataDir+fileName).exists();
	}
	
	/**
	 * Stops at the first category whose database has a table named docs in sqlite_master.
	 * Categories with no cats row, and databases that fail to open, are skipped.
	 */
	static public boolean getHasFullText(Context context) {
		String dataDir = UBActivity.getDataDir(context);
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
		ArrayList<Integer> catCodes = new ArrayList<Integer>();
		boolean ret = false;
		catsDB.getAllCatCodes(catCodes);
		Iterator<Integer> iter = catCodes.iterator();
		while (iter.hasNext()) {
			int catCode = iter.next();
			SQLiteRec sqliteRec = catsDB.getSQLiteRec(catCode);
			if (sqliteRec != null) {
				SQLiteDatabase sqlDB = null;
				Cursor c = null;
				try
				{				
					sqlDB = SQLiteDatabase.openDatabase(dataDir+sqliteRec.getDBName(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					if (sqlDB != null) {
						c = sqlDB.query("sqlite_master", new String[] {"name"}, "type='table' AND name='docs'", null, null, null, null);
						if (c != null) {	
							c.moveToFirst();
							int count = c.getCount();
							if (count > 0) {
								ret = true;
								break;
							}
						}
					}
				}
				catch (SQLiteException se) {
					Log.e("jjj", "CategoriesDB.getHasFullText(), se: " + se.toString());
				}
				finally {
					if (c != null)
						c.close();
					if (sqlDB != null)
						sqlDB.close();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Deletes the category's file from the data directory and from the loading directory, then its
	 * rows in both tables. The result reports only whether the data-directory file existed before
	 * deletion, not whether delete succeeded.
	 */
	public boolean deleteCatDB(Context context, int catCode) {
		String fileName = catCode + ".db";
		String dataDir = UBActivity.getDataDir(context);
		String loadingDir = UBActivity.getLoadingDir(dataDir);
		File fileToDelete = new File(dataDir+fileName);
		File fileInLoadingDirToDelete = new File(loadingDir+fileName);
		boolean ret = false;
		if (fileToDelete.exists()) {
			Log.i("UB_CATS_DB", "deleteCatDB(), deleting fileName: " + fileToDelete.getAbsolutePath());
			fileToDelete.delete();
			ret = true;
		}
		else
			Log.i("UB_CATS_DB", "deleteCatDB(), " + fileToDelete.getAbsolutePath() + " does not exist");
		if (fileInLoadingDirToDelete.exists()) {
			Log.i("UB_CATS_DB", "deleteCatDB(), deleting fileInLoadingDirToDelete: " + fileInLoadingDirToDelete.getAbsolutePath());
			fileInLoadingDirToDelete.delete();

		}
		deleteCatInfoStatus(catCode);
		return ret;
	}
}
