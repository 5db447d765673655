/*
 * Pages through a tree of entries stored in a read-only SQLite file, where each catind row names
 * its parent by rowid and its place among siblings by a 1-based sort_index. Each instance stands
 * for one level: myrowid selects its children, getItem reads them in windows of up to 20 rows into
 * a position-keyed cache, and getSubIndex builds the next level down from a chosen entry. Each
 * database call opens the file, reads, and closes it in a finally block, so no connection is kept
 * between calls. The search methods glimpse, findEntry and findEntries turn rows into IndexEntry
 * objects through constructIndexEntryFromDB, and the static getTabs and getInteractionTabs build
 * the top-level instances.
 */
package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class SQLiteIndex implements Index {
	/**
	 * Defaults to true for the root constructor; isAlphabetical reports it.
	 */
	private boolean isalpha=true;
	private int catcode;
	/**
	 * Used as parent_id in every child query; -1 for the root constructor, which matches the
	 * parent_id of the top-level tabs that getTabs reads.
	 */
	private int myrowid=-1;
	/**
	 * Set by getSubIndex to the page of the last entry opened and returned by getCurrent.
	 */
	private int current=0;
	/**
	 * -1 means not yet counted; getSize fills it once and never recounts, and it stays -1 after a
	 * failed query, so the next call retries.
	 */
	private int size=-1;
	/**
	 * Keyed by 0-based position (sort_index - 1). getItem clears it before each fill, so it holds
	 * at most one window of CACHE_SIZE rows.
	 */
	private SparseArray<IndexEntry> cache = new SparseArray<IndexEntry>();
	private static final int CACHE_SIZE=20;
	private String name;
	private SQLiteIndex parent;
	private String dbName;
	private String imgName=null;
	/**
	 * Built lazily by getExamProgMap and reused until a call passes refresh.
	 */
	private HashMap<Integer,ExamProg> examProgHashMap = null;
	
	/**
	 * Used for instantiating the root index.
	 */
	public SQLiteIndex(String dbName, int catcode){
		this.dbName = dbName;
		this.catcode = catcode;
		this.parent = null;
	}
	
	/**
	 * @param rowid The rowid of this index in the sqlite db
	 * @param parent  Parent index (null for root index)
	 */
	public SQLiteIndex(String dbName, int rowid, int catcode, String name, boolean isalpha, String imgName, SQLiteIndex parent){
		this.isalpha = isalpha;
		this.dbName = dbName;
		this.myrowid = rowid;
		this.name = name;
		this.catcode = catcode;
		this.parent = parent;
		this.imgName = imgName;
	}
	
	public void clearCache(){
		cache.clear();
	}
	
	/**
	 * Find the first entry of this index whose text starts with
	 * the given string; returns its position (sort_index - 1) if found.
	 * Returns -1 if no entry exists.
	 */
	public int findEntry(String entry) {
		SQLiteDatabase db = null;
		int toReturn = -1;
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db != null){
				// The trailing % makes this a prefix match: "hyp" becomes "hyp%". Any % or _ typed
				// by the user also acts as a wildcard.
				String[] args = {myrowid+"", entry+"%"};
				Cursor c = db.rawQuery("SELECT * from catind where parent_id =? and text like ? limit 1",args);
				if(c.getCount() == 1){
					c.moveToFirst();
					// Converts the 1-based sort_index to the 0-based position that getItem
					// expects.
					toReturn = c.getInt(c.getColumnIndex("sort_index")) -1;
				}
				c.close();
			}
		}catch(SQLiteException e){
			Log.i("ub",e.getMessage());
		}finally{
			if(db!=null)
				db.close();
		}
		return toReturn;
	}

	/**
	 * Searches the whole catind table by code, not only this level's children. It never returns
	 * null: when no row matches or SQLite fails, it returns a placeholder entry named "null
	 * entry". If several rows match, only the first is used, and nothing is cached.
	 */
	public IndexEntry getEntryFromCode(int code) {
		IndexEntry toReturn = new IndexEntry("null entry");
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db != null){
				Cursor c = db.rawQuery("SELECT * from catind where code =?",new String[]{code+""});
				if(c.getCount() > 0){
					c.moveToFirst();
					toReturn = constructIndexEntryFromDB(c, false);
				}
				c.close();
			}
		}catch(SQLiteException e){
			Log.i("ub",e.getMessage());
		}finally{
			if(db!=null)
				db.close();
		}
		return toReturn;
	}

	public IndexEntry glimpse(String search) {
		IndexEntry toReturn = null;
		if(search==null || search.length()==0)
			return null;
		// Strips trailing characters that are not letters or digits, so "heart, " becomes "heart".
		// It returns null if nothing is left.
		char lastChar = search.charAt(search.length()-1);
		while(!Character.isLetterOrDigit(lastChar) && search.length()>0){
			search = search.substring(0,search.length()-1);
			if(search.length() ==0)
				return null;
			lastChar = search.charAt(search.length()-1);
		}
		Log.i("ub", dbName + " glimpsing for entry: "+search);
		// First tries the prefix exactly as typed, then falls back to its stemmed form.
		int id = findEntry(search);
		if(id == -1){
			Stemmer stemmer = new Stemmer(search);
			search = stemmer.toString();
			id = findEntry(search);
		}
		if(id != -1){
			// getItem does not use its context or category arguments, so passing null is enough
			// here.
			toReturn = getItem(null, null, id);
		}
		return toReturn;
	}

	/**With exactOnly, first looks for an entry whose text equals searchEntry and returns -1 if one is found.
	 * Otherwise adds 3 lists to allEntries: the first with entries starting with searchEntry, the second with entries
	 * having a later word starting with searchEntry, and the third with entries containing searchEntry anywhere.
	 * Returns the number of entries found, at most maxResults.*/
	public int findEntries(Context c, ArrayList<ArrayList<IndexEntry>> allEntries, String searchEntry, int maxResults, boolean exactOnly) {
		// An empty search returns before any list is added to allEntries.
		if(searchEntry.length() == 0)
			return 0;
		// The placeholder lets one pattern yield all three searches. For "ast", replacing it with
		// "", "% " and "%" gives "ast%", "% ast%" and "%ast%".
		final String PREENTRY = "$PREENTRY$";
		SQLiteDatabase db = null;
		int count = 0;
		if(exactOnly){
			try{
				db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(db != null){
					ArrayList<IndexEntry> catEntries = new ArrayList<IndexEntry>();
					allEntries.add(catEntries);
					// Rows with code 0 are excluded, so only rows with a nonzero code can count as
					// exact matches.
					String query = "SELECT * from catind where code != 0 and text=? LIMIT 1";
					count = addEntriesToList(catEntries, null, db, query, new String[]{searchEntry}, count, maxResults);
					// On an exact match, allEntries holds just that one-entry list. Otherwise that
					// list stays empty and three more lists follow it, so callers get four lists
					// with the first one empty.
					if(count > 0)
						return -1; //-1 means at least one exact match found
				}
				else
					return 0;
			}catch(SQLiteException e){
				Log.i("ub", e.getLocalizedMessage());
			}finally{
				if(db!=null)
					db.close();
			}
		}
		// Shared by all three queries so CategorySearchItem.addToResultSet can recognize entries
		// already taken. This matters because "%ast%" also matches every row the first two
		// patterns matched.
		HashSet<String> resultsStr = new HashSet<String>();
		Log.i("ub", dbName);
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db != null){
				allEntries.add(new ArrayList<IndexEntry>());
				allEntries.add(new ArrayList<IndexEntry>());
				allEntries.add(new ArrayList<IndexEntry>());
				String query;
				// Resets the count so the failed exact-match attempt does not use up any of
				// maxResults.
				count = 0;
				//This first query is a prefix match for "searchEntry"
				query = "SELECT a.*,b.text AS parent_name FROM catind a,catind b WHERE a.text LIKE ? AND a.parent_id=b.rowid order by text";
				String pattern = PREENTRY + searchEntry + "%";
				count = addEntriesToList(allEntries.get(0),resultsStr,db,query,new String[]{pattern.replace(PREENTRY, "")}, count,maxResults);

				//This query matches entries with a later word starting with "searchEntry"
				if(count < maxResults){
					count = addEntriesToList(allEntries.get(1),resultsStr,db,query,new String[]{pattern.replace(PREENTRY, "% ")}, count,maxResults);
					if(count < maxResults){
					//This query matches entries containing "searchEntry" anywhere
						count = addEntriesToList(allEntries.get(2),resultsStr,db,query,new String[]{pattern.replace(PREENTRY, "%")},count,maxResults);
					}
				}
			}
		}catch(SQLiteException e){
			Log.i("ub", e.getLocalizedMessage());
			// Lists already filled before the error keep their entries, and the count so far is
			// returned.
			return count;
		}finally{
			if(db!=null)
				db.close();
		}
		return count;
	}

	/**
	 * To be called with an open 'db'.
	 * @param resultsStr Keep track of already visited parallel entries to avoid redundancy
	 * @return the updated count
	 */
	private int addEntriesToList(ArrayList<IndexEntry> list, HashSet<String> resultsStr, SQLiteDatabase db, String query, String[] args, int count, int maxResults){
		Cursor c = db.rawQuery(query,args);
		while(c.moveToNext() && count < maxResults){
		  final IndexEntry e = constructIndexEntryFromDB(c, false);
		  if(CategorySearchItem.addToResultSet(list, e, resultsStr))
			  count++;
		}  
		c.close();
		return count;
	}
	
	public int getCurrent() {
		return current;
	}

	/**
	 * On a cache miss, clears the cache and loads up to CACHE_SIZE rows from this position onward.
	 * For position 45 the query asks for sort_index >= 46, filling keys from 45 up. It returns
	 * null when no row has that position.
	 */
	public IndexEntry getItem(Context c, ContentCategory cat, int position) {
		IndexEntry entry = cache.get(position);
		if(entry == null){
			cache.clear();
			SQLiteDatabase db = null;
			try{
				db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(db != null){	
					String[] args = {myrowid+"",(position+1)+""};
					Cursor cursor = db.rawQuery("SELECT * from catind where parent_id = ? and sort_index >= ? limit "+CACHE_SIZE,args);
					while(cursor.moveToNext()){
						//Add this IndexEntry to the cache
						constructIndexEntryFromDB(cursor, true);
					}
					cursor.close();
				}
			}catch(SQLiteException e){
				Log.i("ub",e.getMessage());
			}finally{
				if(db!=null)
					db.close();
			}
		}
		return cache.get(position);
	}

	/**
	 * Older databases may lack the image, a, type, parent_name or parent_id columns.
	 * getColumnIndexOrThrow lets each one fall back to its default: "", null, 1, null and 0.
	 */
	private IndexEntry constructIndexEntryFromDB(Cursor c, boolean isCaching){
		int rowid = c.getInt(c.getColumnIndex("rowid"));
		int code = c.getInt(c.getColumnIndex("code"));
		int page = c.getInt(c.getColumnIndex("page"));
		int sort_index = c.getInt(c.getColumnIndex("sort_index")) -1;
		boolean isAlpha = c.getInt(c.getColumnIndex("order_alpha")) ==1;
		String name = c.getString(c.getColumnIndex("text"));
		name.equals("hypertension");
		String imgName = "";
		try{
			imgName = c.getString(c.getColumnIndexOrThrow("image"));
		}catch(IllegalArgumentException e){
			//Fail silently: the database doesn't have an "image" field
		}
		String answer = null;
		try{
			// An empty answer is stored as null, so callers only need to check for null.
			if("".equals(c.getString(c.getColumnIndexOrThrow("a"))))
				answer = null;
			else
				answer = c.getString(c.getColumnIndexOrThrow("a"));
		}catch(IllegalArgumentException e){
			//Fail silently: the database doesn't have an "a" field
		}
		int entryType = 1;
		try{
			entryType = c.getInt(c.getColumnIndexOrThrow("type"));
		}catch(IllegalArgumentException e){
			//Fail silently: the database doesn't have a "type" field
		}
		String pathFromVirtualRoot = null;
		try{
			pathFromVirtualRoot = c.getString(c.getColumnIndexOrThrow("parent_name"));
		}catch(IllegalArgumentException e){
			//Fail silently: the database doesn't have a "parent_name" field
		}
		int parent = 0;
		try{
			parent = c.getInt(c.getColumnIndexOrThrow("parent_id"));
		}catch(IllegalArgumentException e){
			//Fail silently: the database doesn't have a "parent_id" field
		}
		// The parent name is dropped when it repeats the entry's own text or when the parent's
		// rowid is 1 or less.
		if(pathFromVirtualRoot != null && (pathFromVirtualRoot.equals(name) || parent <= 1))
			pathFromVirtualRoot = null;
		// For rows with code 0, the id is the rowid and the position is sort_index - 1. Otherwise
		// the id is the code and the position is the page. getSubIndex relies on this, because it
		// uses the id as the child level's rowid.
		IndexEntry entry = new IndexEntry(name, code==0?rowid:code, code==0?sort_index:page, catcode, code==0, isAlpha, imgName, pathFromVirtualRoot,answer,entryType);
		if(isCaching)
			cache.put(sort_index, entry);
		return entry;
	}

	/**
	 * Returns null for categories that are not exam categories. Each exam's progress is answered *
	 * 100 / numQuestions, so 15 of 60 gives 25.0, and an exam with zero questions gives 0.
	 */
	public HashMap<Integer,ExamProg> getExamProgMap(Context c, ContentCategory category, boolean refresh){
		if(!category.getIsExamsCat(c))
			return null;
		if(refresh)
			examProgHashMap = null;
		if(examProgHashMap == null){
			examProgHashMap = new HashMap<Integer,ExamProg>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// Each row of the ts table gives one exam id to look up in the category and in
				// ExamProgressDB.
				cursor = db.query("ts", new String[]{"*"}, null, null, null, null, null);
				if(cursor.getCount() > 0){
					while(cursor.moveToNext()){
						int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
						Exam examDB = category.getExam(c, id);
						ExamProgressDB examProgDB = ExamProgressDB.getDB(c);
						int studySession = examProgDB.getExamSession(examDB.getUTID(), "study", false);
						int testSession = examProgDB.getExamSession(examDB.getUTID(), "test", false);
						int studyNumAnswered = examProgDB.getNumQuestionsAnswered(examDB.getUTID(), studySession, "study");
						int testNumAnswered = examProgDB.getNumQuestionsAnswered(examDB.getUTID(), testSession, "test");
						int numQuestions = examDB.getNumQuestions();
						float studyProgress = numQuestions == 0 ? 0f : studyNumAnswered*100f/numQuestions;
						float testProgress = numQuestions == 0 ? 0f : testNumAnswered*100f/numQuestions;
						ExamProg toPut = new ExamProg(studyProgress, testProgress);
						examProgHashMap.put(id, toPut);
					}
				}
			}catch(SQLiteException s){
				Log.i("ub", s.getMessage());
			}finally{
				if(cursor != null)
					cursor.close();
				if(db != null)
					db.close();
			}
		}
		return examProgHashMap;
	}
	
	public String getName() {
		return name;
	}

	public Index getParent() {
		return parent;
	}

	public int getSize() {
		if(size == -1){
			SQLiteDatabase db = null;
			try{
				db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(db != null){
					// Counts only the direct children of this level.
					Cursor c = db.rawQuery("SELECT count(*) as size from catind where parent_id = ?", new String[]{myrowid+""});
					if(c.getCount() ==1){
						c.moveToFirst();
						size = c.getInt(c.getColumnIndex("size"));
					}
					c.close();
				}
			}catch(SQLiteException e){
				Log.i("ub",e.getMessage());
			}finally{
				if(db!=null)
					db.close();
			}
		}
		return size;
	}

	/**
	 * The second parameter is not used. The child index inherits this one's database and category
	 * code, and has this index as its parent.
	 */
	public Index getSubIndex(IndexEntry entry, int ignored) {
		current = entry.getPage();
		return new SQLiteIndex(dbName, entry.getId(), catcode, entry.getName(), entry.isAlpha(),  entry.getImageName(), this);
	}

	public boolean hasParent() {
		return parent != null;
	}

	/**
	 * Reads the top-level tabs (entries with parent_id -1) of the database into index and indexList.
	 * @return the number of tabs read
	 */
	public static int getTabs(String dbName, int catcode, Vector<IndexNode> index, Vector<Index> indexList){
		int count = 0;
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db != null){
				Cursor cursor = db.rawQuery("SELECT * from catind where parent_id=-1",new String[]{});
				while(cursor.moveToNext()){
					String name = cursor.getString(cursor.getColumnIndex("text"));
					int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
					int code = cursor.getInt(cursor.getColumnIndex("code"));
					boolean isalpha = cursor.getInt(cursor.getColumnIndex("order_alpha")) ==1;
					String imgName = null;
					try{
						imgName = cursor.getString(cursor.getColumnIndexOrThrow("image"));
					}catch(IllegalArgumentException e){
						//Fail silently: the database doesn't have an image field
					}
					indexList.add(new SQLiteIndex(dbName, rowid, catcode, name, isalpha, imgName, null));
					count++;
					IndexNode node = null;
					if(code > 0)
						node = new IndexNode(name,code);
					else 
						node = new IndexNode(name);
					index.add(node);
				}
				cursor.close();
			}
		}catch(SQLiteException e){
			Log.i("ub",e.getMessage());
		}finally{
			if(db!=null)
				db.close();
		}
		return count;	
	}
	
	/**
	 * This is the same as the function above, but for drug interactions databases, whose
	 * tabs come from the "id" table (drugid, name).
	 * @return the number of tabs read
	 */
	public static int getInteractionTabs(String dbName, int catcode, Vector<IndexNode> index, Vector<Index> indexList){
		int count = 0;
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db != null){
				Cursor cursor = db.rawQuery("SELECT * from id",new String[]{});
				while(cursor.moveToNext()){
					String name = cursor.getString(cursor.getColumnIndex("name"));
					int drugid = cursor.getInt(cursor.getColumnIndex("drugid"));
					int code = cursor.getInt(cursor.getColumnIndex("drugid"));
					IndexNode node = null;
					indexList.add(new SQLiteIndex(dbName, drugid, catcode, name, true, null, null));
					count++;
					if(code > 0)
						node = new IndexNode(name,code);
					else 
						node = new IndexNode(name);
					index.add(node);
				}
				cursor.close();
			}
		}catch(SQLiteException e){
			Log.i("ub",e.getMessage());
		}finally{
			if(db!=null)
				db.close();
		}
		return count;	
	}
	

	/**
	 * Always false for this index type.
	 */
	public boolean isInteraction() {
		return false;
	}
	
	/**
	 * Inserts sections at list positions 0, 1, 2 and so on, shifting any existing elements toward
	 * the end. The returned string alternates labels and 0-based positions, for example
	 * "A,0,B,12,".
	 */
	public String getSectionData(ArrayList<IndexSection> sections){
		String sectionStr = "";
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY |SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			int count = 0;
			String[] args ={};
			Cursor cursor = db.rawQuery("SELECT sort_index, label FROM sections WHERE parent_id="+myrowid,args);
			while(cursor.moveToNext()){
				int index = cursor.getInt(cursor.getColumnIndex("sort_index"))-1;
				IndexSection newSection = new IndexSection(cursor.getString(cursor.getColumnIndex("label")), index);
				sections.add(count,newSection);
				sectionStr +=newSection.name+","+index+",";
				count++;
			}
			cursor.close();
		}catch(SQLiteException e){
			Log.i("ub", e.getMessage());
		}finally{
			if(db != null)
				db.close();
		}
		return sectionStr;
	}

	public String getImageName() {
		return imgName;
	}
	
	public int getCatCode() {
		return catcode;
	}
	
	public boolean isAlphabetical() {
		return isalpha;
	}	
	
	/**
	 * Always returns null for this index type.
	 */
	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> entries){
		return null;
	}

	//The following methods aren't implemented for this index type.
	
	public void setCurPosition(int position) {
		// Only logs; the position is not stored.
		Log.i("ub", "WHY AM I HERE?");
	}

	/**
	 * Always 0, whatever setCurPosition was given.
	 */
	public int getCurPosition() {
		return 0;
	}
}
