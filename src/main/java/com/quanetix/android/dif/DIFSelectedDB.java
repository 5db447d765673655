/*
 * Stores the user's selected drugs in an SQLite file under the app's temp data directory, one row
 * per drug and generic pair, so one drug name can own several rows. Each query method opens the
 * database through openOrCreateDB, which creates the drugs table if it is missing, runs its
 * statement and then closes the database, so no connection is held between calls. The singleton
 * keeps the context from its first creation, and openOrCreateDB needs that context to resolve the
 * path. Rows are written by addDrug from values looked up in DIFDB. They are read back as Drug
 * objects, maps keyed by name, duplicate-generic groups or expanded interaction pairs.
 */
package com.quanetix.android.dif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

public class DIFSelectedDB {

	/**
	 * The file name is joined to the temp directory path in both openOrCreateDB and
	 * deleteDataBase, so both resolve to the same file.
	 */
	private static final String DBNAME = "selected_drugs.db";
	private static final String TABLE_NAME = "drugs";
	/**
	 * Tables.drugs.name() yields "drugs", the same text as TABLE_NAME; raw SQL strings use the
	 * enum and the query() calls use the constant.
	 */
	public static enum Tables {
		drugs
	}

	/**
	 * Column names come from Enum.name(), so renaming a constant renames the SQL column; CREATE
	 * TABLE IF NOT EXISTS leaves an existing table's columns as they were.
	 */
	public enum Columns {
		name,
		drugid,
		generic_name,
		class_name,
		/**
		 * getDuplicates groups on this column, and rows where it is empty are left out of
		 * duplicate detection.
		 */
		generic_name_dupe
	}
	private final static String TAG = "DIFSelectedDB";

	
	private static DIFSelectedDB instance = null;
	
	private Context context;
	
	/**
	 * Later calls ignore their argument, so the context passed on the first call is the one every
	 * later caller shares.
	 */
	public static synchronized DIFSelectedDB getInstance(Context c){
		if(instance == null){
			instance = new DIFSelectedDB(c);
		}
		return instance;
	}
	/**
	 * Leaves context null, so openOrCreateDB fails inside its try and returns null for such an
	 * instance.
	 */
	public DIFSelectedDB(){

		// Default constructor
	}
	
	public DIFSelectedDB(Context c){
		this.context = c;
	}
	
	/**
	 * Returns null if the path cannot be resolved or the file cannot be opened, and callers turn
	 * that into their empty default. A failure to create the table is only logged, so a non-null
	 * handle may lack the table; later queries then throw SQLException, which the callers catch.
	 */
	private SQLiteDatabase openOrCreateDB(){
		
		SQLiteDatabase db = null;
		
		// Load data directory.
		try{
			String path = UBActivity.getDataTempDir(context) + DBNAME;
			// Opens a file under the temp data directory, the same path deleteDataBase removes.
			db = context.openOrCreateDatabase(path, Context.MODE_NO_LOCALIZED_COLLATORS, null);			
		} catch(Exception e){
			
		}
		if(null != db){
			// Create table if it doesn't exist
			try {
				StringBuilder sb = new StringBuilder();

				sb.append("CREATE TABLE IF NOT EXISTS ");
				sb.append(TABLE_NAME);
				sb.append(" (");
				// There is no key or unique constraint, so the same drug can be stored more than
				// once, and one name may have several rows with different drugid or generic_name
				// values.
				sb.append(Columns.name.name() + " TEXT NOT NULL,");
				sb.append(Columns.drugid.name() + " INTEGER, ");
				sb.append(Columns.generic_name.name() + " TEXT NOT NULL, ");
				sb.append(Columns.class_name.name() + " TEXT NOT NULL, ");
				sb.append(Columns.generic_name_dupe.name() + " TEXT NOT NULL");
				sb.append(");");

				db.execSQL(sb.toString());

			} catch(Exception e){
	            Log.e("ub", "Error creating table " + TABLE_NAME + " - " + e.getMessage());
			}
		}
		
		return db;
	}
	/**
	 * Removes the file at the same path openOrCreateDB opens; the next open recreates an empty
	 * table.
	 */
	public void deleteDataBase(){
		try {
			String path = UBActivity.getDataTempDir(context) + DBNAME;
			context.deleteDatabase(path);
		}catch(Exception e){
			Log.e(TAG,"Error deleting selected_drugs.db DB - " + e.getMessage());
		}
	}
	/**
	 * Returns the number of distinct selected drug names.
	 */
	public int size() {

		int size = 0;
		SQLiteDatabase db = this.openOrCreateDB();
		if(db == null){
			if(db != null)
				db.close();
			return 0;
		}
		
		Cursor c = null;
		try {

			// Counts distinct names, not rows. For example, rows (A,1), (A,2) and (B,3) give 2.
			String query = "SELECT COUNT(DISTINCT " + Columns.name.name() + ")" + " AS size FROM " + Tables.drugs.name();
			String[] where = {};


			c = db.rawQuery(query, where);

			int dupeGenCol = c.getColumnIndex("size");
			// An aggregate query returns a single row, so this reads the count once and leaves the
			// loop.
			while (c.moveToFirst()) {
				size = c.getInt(dupeGenCol);
				break;
			}
			c.close();

		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return size;
	}
	/**
	 * The query groups by name (DIFDB.Columns.name.name() gives "name"), so SQLite takes the
	 * column values from one row of each group and yields one Drug per name. getAllGenerics then
	 * adds the generics from that name's other rows. The context is only passed on to
	 * getDBCursorEntry, which does not read it.
	 */
	public ArrayList<Drug> getSelectedDrugs(Context context){

		ArrayList<Drug> drugs = new ArrayList<Drug>();

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return drugs;
		}
		Cursor c = null;
		try {

			String[] columns = { "*" };
			String sortBy = Columns.name.name() + " COLLATE NOCASE ASC";

			// Retrieve data with a query
			c = db.query(TABLE_NAME, columns, null, null, DIFDB.Columns.name.name(), null, sortBy);

			while(c.moveToNext()) {
				Drug difitem = getDBCursorEntry(context,c);
				if(difitem != null) {
					// Opens a separate connection for each drug and adds every row of this name
					// whose generic is non-empty and differs from the name; the returned string is
					// not used here.
					getAllGenerics(difitem);
					drugs.add(difitem);
				}
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return drugs;
	}
	/**
	 * Returns one code per row, not per name, so a drug stored with two generics contributes its
	 * id twice.
	 */
	public ArrayList<String> getSelectedDrugCodes(Context context){

		ArrayList<String> codes = new ArrayList<String>();

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return codes;
		}
		Cursor c = null;
		try {

			String[] columns = { Columns.drugid.name() };
			String sortBy = Columns.name.name() + " COLLATE NOCASE ASC";

			// Retrieve data with a query
			c = db.query(TABLE_NAME, columns, null, null, null, null, sortBy);

			while(c.moveToNext()) {
				int colindex = c.getColumnIndex(Columns.drugid.name());
				int drugid = c.getInt(colindex);
				codes.add(drugid+"");
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return codes;
	}
	/**
	 * With isgeneric false, consecutive rows whose names match case-insensitively merge into the
	 * first Drug through addDrug. For example, "Aspirin"(1,x) followed by "aspirin"(2,y) gives one
	 * entry keyed "Aspirin" that holds both codes. With isgeneric true, each row builds a new
	 * Drug, and a put with an identical name replaces the earlier value while keeping its first
	 * position in the map.
	 */
	public LinkedHashMap<String,Drug> getSelectedDrugItems(Context context, boolean isgeneric){
		
		LinkedHashMap<String,Drug> selectedItems = new LinkedHashMap<String,Drug>();

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return selectedItems;
		}
		Cursor c = null;
		try {

			String[] columns = { "*" };
			// Merging relies on this order: NOCASE sorting keeps rows with the same name adjacent,
			// so the comparison with lastInsertedName sees each run in one piece.
			String sortBy = (isgeneric ? Columns.generic_name.name() : Columns.name.name()) + " COLLATE NOCASE ASC";

			// Retrieve data with a query
			c = db.query(TABLE_NAME, columns, null, null, null, null, sortBy);
			
			String name;
			String genericname;
			int code;
			String lastInsertedName = "";
			while(c.moveToNext()) {
				int colindex = c.getColumnIndex(Columns.drugid.name());
				code = c.getInt(colindex);
				
				colindex = c.getColumnIndex(Columns.name.name());
				name = c.getString(colindex);

				colindex = c.getColumnIndex(Columns.generic_name.name());
				genericname = c.getString(colindex);
				
				Drug item;
				// multiple Codes for same Drug
				if(lastInsertedName.equalsIgnoreCase(name) && !isgeneric){
					// Lookup is by the first spelling, which is the one put as a key.
					name = lastInsertedName;
					item = selectedItems.get(name);
					item.addDrug(code, genericname);
				}else{
					item = new Drug(code, name, genericname);
					selectedItems.put(name,item );
				}
				lastInsertedName = name;
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return selectedItems;
	}
	/**
	 * Reads the row the cursor already points at and does not move it, so the caller must position
	 * the cursor first.
	 */
	private static Drug getDBCursorEntry(Context context,Cursor cursor){
		
		int column = cursor.getColumnIndex(Columns.name.name());
		String name = cursor.getString(column);

		column = cursor.getColumnIndex(Columns.drugid.name());
		int drugid = cursor.getInt(column);
		
		column = cursor.getColumnIndex(Columns.generic_name.name());
		String genname = cursor.getString(column);

		column = cursor.getColumnIndex(Columns.class_name.name());
		String classname = cursor.getString(column);

		Drug item = new Drug(drugid, name, genname);
		item.setGenericName(genname);
		item.setClassName(classname);
		
		return item;
	}
	/**
	 * The generic name, the duplicate key and the class name come from DIFDB lookups on the item,
	 * not from the item itself. The insert does not check for an existing row, so a caller wanting
	 * no repeats would check isSelected first.
	 */
	public int addDrug(Drug item){

		int id = -1;
		if(item == null) {
			return id;
		}
		DIFDB difdb = DIFDB.getInstance(context);
		
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return id;
		}

		ContentValues values = new ContentValues();
		values.put(Columns.name.name(), item.getName());
		values.put(Columns.drugid.name(), item.getId());
		values.put(Columns.generic_name.name(), difdb.getGenericName(item));
		values.put(Columns.generic_name_dupe.name(), difdb.getGenericNameDupe(item));
		values.put(Columns.class_name.name(), difdb.getClassName(item));
		
		db.insert(TABLE_NAME, null, values);
		db.close();

		return id;
	}
	/**
	 * Deletes by name alone, so every row with that name goes, whatever its drugid or generic.
	 */
	public void removeDrug(Drug item){
		SQLiteDatabase db = openOrCreateDB();
		try {
			db.delete(TABLE_NAME, Columns.name.name() + "=?", new String[]{item.getName()});
		}
		catch (SQLException e) {
			Log.e(TAG, "removeDrug() " + e.getMessage());
		}
		finally{
			if(db != null)
				db.close();
		}
	}
	/**
	 * Empties the table but keeps the file, unlike deleteDataBase.
	 */
	public void removeAllDrugs(){
		SQLiteDatabase db = openOrCreateDB();
		try {
			db.delete(TABLE_NAME, null, null);
			
		} catch (SQLException e) {
			Log.e(TAG, "removeAllDrugs() " + e.getMessage());
		}
		finally{
			if(db != null)
				db.close();
		}
	}
	/**
	 * Returns true when at least one row matches both the id and the name; the loop only sets the
	 * flag.
	 */
	public boolean isSelected(Drug item){
		
		boolean isSelected = false;
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return false;
		}
		Cursor c = null;
		try {
			String[] columns = { Columns.name.name(),Columns.drugid.name() };
			
			String where = Columns.drugid.name() + "=? AND " + Columns.name.name()+ "=?";
			String[] whereArgs = {item.getId()+"",item.getName()};
			c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, null);

			while(c.moveToNext()) {
				isSelected=true;
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return isSelected;
	}
	/**
	 * Returns one Drug per matching row without grouping, so a drug with several generics yields
	 * several entries.
	 */
	public ArrayList<Drug> getSelectedDrugsById(int id){
		
		SQLiteDatabase db = openOrCreateDB();
		ArrayList<Drug> drugs = new ArrayList<Drug>();
		if (db == null) {
			return drugs;
		}
		Cursor c = null;
		try {
			String[] columns = { "*" };
			String sortBy = null;
			
			String where = Columns.drugid.name() + "=?";
			String[] whereArgs = {id+""};
			c = db.query(TABLE_NAME,columns, where, whereArgs, null, null, sortBy);

			while(c.moveToNext()) {
				Drug item = getDBCursorEntry(context,c);
				drugs.add(item);
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		return drugs;
		
	}

	/**
	 * Works in two passes. The first finds generic_name_dupe values shared by more than one row;
	 * the second loads all rows with each value into a DuplicateDrugsItem that collects their
	 * names. Because setDrugId runs for every row, each item keeps the id of the last row read.
	 * With a null drug the whole table is searched; otherwise only that name's rows whose key is
	 * in the drug's generic list.
	 */
	public ArrayList<DuplicateDrugsItem> getDuplicates(Drug drug){
		SQLiteDatabase db = openOrCreateDB();
		Cursor c = null,c2=null;
		ArrayList<DuplicateDrugsItem> duplicates = new ArrayList<DuplicateDrugsItem>();
		String[] whereArgs ={};
		if (db == null) {
			return duplicates;
		}
		try {
			String query = "";
			if(drug==null){
				query = "SELECT "+Columns.generic_name_dupe.name()+" FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+" != '' GROUP BY "+Columns.generic_name_dupe.name()+" HAVING COUNT(*) > 1";
			}
			else{
				// The IN list is spliced into the SQL text from
				// drug.getAllGenericsAsCommaSeparatedList(), so that string must already form a
				// valid SQL value list; only the name is bound as a parameter.
				query = "SELECT "+Columns.generic_name_dupe.name()+" FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+" IN ("+drug.getAllGenericsAsCommaSeparatedList()+") AND "+Columns.generic_name_dupe.name()+" != '' AND name = ? GROUP BY "+Columns.generic_name_dupe.name()+" HAVING COUNT(*) > 1";
				whereArgs = new String[]{String.valueOf(drug.getName())};
			}
			c = db.rawQuery(query,whereArgs);
			
			while(c.moveToNext()) {
				String dupe = c.getString(c.getColumnIndex(Columns.generic_name_dupe.name()));
				DuplicateDrugsItem duplicate = new DuplicateDrugsItem(dupe);
				// This inner lookup does not filter by name, so an item can list other drugs that
				// share the same duplicate key.
				String dupes = "SELECT * FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+"=?";
				String[] whereArgs2 = {dupe};
				c2 = db.rawQuery(dupes,whereArgs2);
				while(c2.moveToNext()) {
					String name = c2.getString(c2.getColumnIndex(Columns.name.name()));
					duplicate.setDrugId(c2.getInt(c2.getColumnIndex(Columns.drugid.name())));
					duplicate.addDrug(name);
				}
				duplicates.add(duplicate);
				c2.close();
			}
			c.close();

		} catch (SQLException e) {
			Log.e("ub", "DIFSelectedDB.getDuplicates() - Exception on query" + e.toString());
		}finally {
			if(db != null)
				db.close();
			if(c != null)
				c.close();
			if(c2 != null)
				c2.close();
		}
		return duplicates;
	}

	/**
	 * Adds to the drug every row of its name whose generic is non-empty and differs from the name,
	 * including repeated rows. It returns those generics once each in row order, e.g. rows X, Y, X
	 * give "(X, Y)" before drugReplaces. It returns "" when no row qualifies and "(" when the
	 * database cannot be opened.
	 */
	public String getAllGenerics(Drug drug){
		
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return "(";
		}
		Cursor c = null;
		String whereArgs[] = {drug.getName()};
		Set<String> dupes = new TreeSet<String>();

		String str_generics = "(";

		try {

			String[] columns = { "*" };
			String sortBy = null;
			String where = Columns.name.name()+"=?";

			c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, sortBy);
			while(c.moveToNext()) {
				String generic = c.getString(c.getColumnIndex(Columns.generic_name.name()));
				int genericid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
				
				if(generic.equals("")||generic.equals(drug.getName()))
					dupes.add(generic);
				else {
					drug.addDrug(genericid, generic);
					if(!dupes.contains(generic))
						str_generics += generic + ", ";
					dupes.add(generic);
				}
			}
			str_generics = str_generics+")";
			// The loop leaves ", " before the closing bracket, which this removes, e.g. "(X, Y, )"
			// becomes "(X, Y)".
			str_generics = str_generics.replace(", )", ")");
			if(str_generics.equals("()")) {
				if(c != null)
					c.close();
				return "";
			}
			str_generics = DIFActivity.drugReplaces(str_generics);
			c.close();
		}
		catch (SQLException e) {
			Log.e(TAG, "getAllGenerics() -> Exception on query -> " + e.toString());
		}
		finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}
		db.close();
		return str_generics;
	}
	
	/**
	 * Builds one item per pair of an A generic and a B generic, taken from rows that match each
	 * drug's name and id. The first pair reuses the given item and the rest are clones, so 2 and 3
	 * generics give 6 items. If either side has no rows, the list comes back empty and the item is
	 * unchanged.
	 */
	public ArrayList<DrugInteractionItem> setGenerics(DrugInteractionItem item){
		
		ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
		
		ArrayList<String> a_generics = new ArrayList<String>();
		ArrayList<String> b_generics = new ArrayList<String>();
		
		SQLiteDatabase db = null;
		Cursor c = null, c2 = null;
		try {
			db = openOrCreateDB();
			if(db == null)
				return items;
			String query = "SELECT " + Columns.generic_name.name()
					+ " FROM "+Tables.drugs.name()+""
					+ " WHERE name=? AND drugid=?"; 
			
			c = db.rawQuery(query, new String[]{item.getDrugNameA(), item.getDrugA()+""});
			while(c.moveToNext()) {
				String generic = c.getString(c.getColumnIndex(Columns.generic_name.name()));
				a_generics.add(generic);
			}
			c.close();
			
			c2 = db.rawQuery(query, new String[]{item.getDrugNameB(), item.getDrugB()+""});
			while(c2.moveToNext()) {
				String generic = c2.getString(c2.getColumnIndex(Columns.generic_name.name()));
				b_generics.add(generic);
			}
			c2.close();
			db.close();
		}catch (SQLiteException e) {
			Log.e(TAG,"DIFSelectedDB.setGeneric() - " +e.getMessage());
		}finally{
			if(c != null)
				c.close();
			if(c2 != null)
				c2.close();
			if(db != null)
				db.close();
		}
		for(int i = 0; i < a_generics.size();++i) {
			for(int j=0;j<b_generics.size();++j) {
				if(i==0&&j==0) {
					item.setDrugaGeneric(a_generics.get(i));
					item.setDrugbGeneric(b_generics.get(j));
					items.add(item);
				}else {
					DrugInteractionItem clone_item = item.clone();
					clone_item.setDrugaGeneric(a_generics.get(i));
					clone_item.setDrugbGeneric(b_generics.get(j));
					items.add(clone_item);
				}
			}
		}
		return items;
	}
	/**
	 * Returns true only when a row matches the id, the name and this exact generic string under
	 * SQLite's default case-sensitive comparison.
	 */
	public boolean genericExists(Drug drug, String tmpgen){
		SQLiteDatabase db = this.openOrCreateDB();
		if(db == null)
			return false;

		String where = Columns.drugid.name() + "=? AND " + Columns.name.name() + "=? AND " +
				Columns.generic_name.name() + "=?";
		String[] whereArgs = {drug.getId() + "",drug.getName(),tmpgen};


		Cursor c = null;
		boolean exists = false;
		
		try {
			
			String[] columns = { "*" };
			String sortBy = null;
						
			c = db.query(TABLE_NAME, columns, where,whereArgs, null, null, sortBy);

			while(c.moveToNext()) {
				exists = true;
			}
			c.close();
			
		} catch (SQLException e) {
			Log.e("ub", "genericExists() -> Exception on query -> " + e.toString());
		}finally {
			if(c != null)
				c.close();
			if(db != null)
				db.close();
		}

		return exists;
	}
	/**
	 * Returns the bare file name, not the full path that openOrCreateDB opens.
	 */
	public String getDBName() {
		return DBNAME;
	}

}
