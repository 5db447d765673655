/*
 * Keeps local usage counters in a private SQLite database and uploads them to a server.
 * incrementRecCount and incrementMediaStat each open the database, creating both tables if needed.
 * They then read the matching row and either bump its count or insert a new row with count 1,
 * closing the database afterwards. send opens the database once and posts the rec-code counts,
 * then the media counts, each as a "|"-separated list of comma-separated rows. Each table is
 * cleared when its post returns null, an empty string or a reply starting with "OK", and rows with
 * a catCode of 0 are neither stored nor sent.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class Statistics {
	private static final String DBNAME = "stats.db";
	private static final String MEDIA_COUNT_TABLE_NAME = "MEDIA_TABLE";
	private static final String REC_CODE_COUNT_TABLE_NAME = "REC_CODE_TABLE";
	private static final String TAG = "UB_Stats";
	/**
	 * The enum constant names double as column names, and their declared order matches the column
	 * order in the CREATE TABLE statement, which the positional cursor reads below rely on.
	 */
	private enum RecCodeColumn{catCode, recCode, recCount};
	private enum MediaColumn{catCode, catVer, recCode, mediaType, fileName, count};
	public enum MediaType{image, audio, video, pdf, dxf, dwg};

	/******** DB stuff **********/
	private static SQLiteDatabase openOrCreateDB(Context context){
		// Stays null when opening throws, because the exception is swallowed; table creation is
		// then skipped and null is returned.
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		}catch(Exception e){}

		if (db != null){
			try{
				// IF NOT EXISTS lets this run on every open without touching existing tables or
				// rows.
				String createRecCodeTable = "CREATE TABLE IF NOT EXISTS "+REC_CODE_COUNT_TABLE_NAME +" (" +
						RecCodeColumn.catCode.name() +" INTEGER, " +
						RecCodeColumn.recCode.name() +" INTEGER, " +
						RecCodeColumn.recCount.name() +" INTEGER)"; 
				db.execSQL(createRecCodeTable);				

				String createMediaTable = "CREATE TABLE IF NOT EXISTS "+MEDIA_COUNT_TABLE_NAME +" (" +
						MediaColumn.catCode.name() +" INTEGER, " +
						MediaColumn.catVer.name() +" INTEGER, " +
						MediaColumn.recCode.name() +" INTEGER, " +
						MediaColumn.mediaType.name() +" STRING, " + 
						MediaColumn.fileName.name() +" STRING, " + 
						MediaColumn.count.name() +" INTEGER)"; 
				db.execSQL(createMediaTable);
			}catch(Exception e){
				Log.i("ub",e.toString());
			}
		}
		return db;
	}

	/**
	 * The update path changes only recCount on the row matching both catCode and recCode, while
	 * the insert path writes all three columns; a null entry or one with catCode 0 is dropped
	 * without any write.
	 */
	private void storeRCCEntryInDB(SQLiteDatabase db, RecCodeCount rcc, boolean update){
		ContentValues values = new ContentValues();
		if (rcc!=null && rcc.catCode != 0) {
			if (update) {
				values.put(RecCodeColumn.recCount.name(), rcc.recCount);
				db.update(REC_CODE_COUNT_TABLE_NAME, values, RecCodeColumn.catCode.name() +"=" + rcc.catCode + " AND " +
						RecCodeColumn.recCode.name() +"="+rcc.recCode, null);
			} else {
				values.put(RecCodeColumn.catCode.name(), rcc.catCode );
				values.put(RecCodeColumn.recCode.name(), rcc.recCode);
				values.put(RecCodeColumn.recCount.name(), rcc.recCount);
				db.insert(REC_CODE_COUNT_TABLE_NAME, null, values);
			}
		}
	}

	private void storeMCEntryInDB(SQLiteDatabase db, MediaCount mc, boolean update){
		ContentValues values = new ContentValues();
		if (mc!=null && mc.catCode != 0) {
			Log.i(TAG, "storing MediaCount: " + mc.toString() + ", update: " + update );
			if (update) {
				values.put(MediaColumn.count.name(), mc.count);
				// Numeric keys are concatenated into the where clause, while mediaType and
				// fileName are bound as arguments through String.valueOf, so a null value is
				// matched as the text "null".
				db.update(MEDIA_COUNT_TABLE_NAME, values, MediaColumn.catCode.name() +"=" + mc.catCode + " AND " + 
						MediaColumn.catVer.name() +"=" + mc.catVer + " AND " + 
						MediaColumn.recCode.name() +"=" + mc.recCode + " AND " + 
						MediaColumn.mediaType.name() + "=? AND " + 
						MediaColumn.fileName.name() +"=?",
						new String[]{String.valueOf(mc.mediaType), String.valueOf(mc.fileName)});
			} else {
				values.put(MediaColumn.catCode.name(), mc.catCode );
				values.put(MediaColumn.catVer.name(), mc.catVer);
				values.put(MediaColumn.recCode.name(), mc.recCode);
				values.put(MediaColumn.mediaType.name(), mc.mediaType);
				values.put(MediaColumn.fileName.name(), mc.fileName);
				values.put(MediaColumn.count.name(), mc.count);
				db.insert(MEDIA_COUNT_TABLE_NAME, null, values);
			}
		}
	}

	/******** BO stuff **********/
	private class RecCodeCount{
		int catCode;
		int recCode;
		int recCount;
		RecCodeCount(int cc, int rc, int rcount){
			this.catCode = cc;
			this.recCode = rc;
			this.recCount = rcount;
		}
		void incrementCount(){
			recCount++;
		}
	}

	/**
	 * In-memory copy of one MEDIA_TABLE row; all five key fields together identify the row that
	 * gets updated.
	 */
	private class MediaCount{
		int catCode;
		int catVer;
		int recCode;
		String mediaType;
		String fileName;
		int count;
		MediaCount(int catCode, int catVer, int recCode, String mediaType, String fileName, int count){
			this.catCode = catCode;
			this.catVer = catVer;
			this.recCode = recCode;
			this.mediaType = mediaType;
			this.fileName = fileName;
			this.count = count;
		}
		void incrementCount(){
			count++;
		}
		public String toString() {
			return "["+catCode +"," + catVer + "," + recCode + "," + mediaType + "," + fileName + "," + count +"]";
		}
	}

	/******** logic *************/
	public void incrementRecCount(Context context, String categoryName, int rc){
		// Resolves the category name to its code through CategoriesDB and then takes the same path
		// as the numeric overload.
		incrementRecCount(context, CategoriesDB.getCategoriesDB(context).getCatCode(categoryName), rc);
	}

	public void incrementRecCount(Context context, int cc, int rc){
		SQLiteDatabase statsDB = openOrCreateDB(context);
		//fetch entry from table
		Cursor cursor = statsDB.query(REC_CODE_COUNT_TABLE_NAME, 
				new String[]{"*"},
				RecCodeColumn.catCode.name() + "=" + cc 
				+ " AND " + RecCodeColumn.recCode.name() + "=" + rc,
				null, null, null, null);

		// A matching row exists, so it is read by column position (0 catCode, 1 recCode, 2
		// recCount), incremented and written back; for example, a row (5, 12, 3) is stored as (5,
		// 12, 4).
		if(cursor.getCount() > 0){ //update record count
			cursor.moveToFirst();
			RecCodeCount rcc = new RecCodeCount(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
			cursor.close();
			rcc.incrementCount();
			storeRCCEntryInDB(statsDB, rcc, true);
		}else{ //new entry in table
			cursor.close();
			// The first hit for this catCode and recCode pair starts the count at 1.
			storeRCCEntryInDB(statsDB, new RecCodeCount(cc, rc, 1), false);
		}
		statsDB.close();
	}

	public void incrementMediaStat(Context context, 
			int catCode, int catVer, int recCode, String mediaType, String fileName){
		SQLiteDatabase statsDB = openOrCreateDB(context);
		//fetch entry from table
		Cursor cursor = statsDB.query(MEDIA_COUNT_TABLE_NAME, 
				new String[]{"*"},
				MediaColumn.catCode.name() + "=" + catCode 
				+ " AND " + MediaColumn.catVer.name() + "=" + catVer
				+ " AND " + MediaColumn.recCode.name() + "=" + recCode
				+ " AND " + MediaColumn.mediaType.name() + "=?"
				+ " AND " + MediaColumn.fileName.name() + "=?",
				new String[]{String.valueOf(mediaType), String.valueOf(fileName)}, null, null, null);

		if(cursor.getCount() > 0){ //update media count
			cursor.moveToFirst();
			// Positions 0 to 5 follow the MediaColumn order used when the table was created.
			MediaCount mc = new MediaCount(cursor.getInt(0), cursor.getInt(1),cursor.getInt(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5));
			cursor.close();
			mc.incrementCount();
			storeMCEntryInDB(statsDB, mc, true);
		}else{//new entry in table
			cursor.close();
			storeMCEntryInDB(statsDB, new MediaCount(catCode, catVer, recCode, mediaType, fileName, 1), false);
		}
		statsDB.close();
	}

	/**
	 * Builds one "catCode,recCode,recCount" string per stored row and appends a trailer entry that
	 * carries lastRecID.
	 */
	private static ArrayList<String> getAllRecCodeCountStrings(SQLiteDatabase db, int lastRecID){
		ArrayList<String> rcStrings = new ArrayList<String>();
		if (db != null){
			Cursor cursor = null;
			try{
				cursor = db.query(REC_CODE_COUNT_TABLE_NAME,
						new String[]{"*"},
						null, null, null, null, null);

				// On an empty table, moveToFirst fails and the count check skips the loop, so only
				// the trailer is returned.
				cursor.moveToFirst();
				if (cursor.getCount() > 0){
					do{
						int cc = cursor.getInt(cursor.getColumnIndex(RecCodeColumn.catCode.name()));
						if (cc != 0){
							int rc = cursor.getInt(cursor.getColumnIndex(RecCodeColumn.recCode.name()));
							int rcount = cursor.getInt(cursor.getColumnIndex(RecCodeColumn.recCount.name()));
							// For example, catCode 5, recCode 12 and recCount 4 give "5,12,4".
							String rcString = "" +cc;
							rcString += ",";
							rcString += rc;
							rcString += ",";
							rcString += rcount;
							rcStrings.add(rcString);
						}
					}while(cursor.moveToNext());
				}
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
		// Added even when db is null or the table is empty, so the list always has at least one
		// entry; lastRecID 37 gives "10000,0,37".
		rcStrings.add("10000" + ",0," + lastRecID);
		return rcStrings;
	}

	/**
	 * Joins the entries with "|" and adds no separator after the last one; ["5,12,4",
	 * "10000,0,37"] becomes "5,12,4|10000,0,37", and an empty list gives "".
	 */
	private static String getUrlRecCountString(ArrayList<String> rcStrings){
		int size = rcStrings.size();
		String urlRecCountString = "";
		for (int i =0; i<size; i++){
			urlRecCountString += rcStrings.get(i);
			if (i<size-1){
				urlRecCountString += "|";
			}
		}
		return urlRecCountString;
	}

	/**
	 * Unlike the rec-code list, no trailer is added here, so an empty table yields an empty list
	 * and an empty "co" value.
	 */
	private static ArrayList<String> getAllMediaCountStrings(SQLiteDatabase db){
		ArrayList<String> mcStrings = new ArrayList<String>();
		if (db != null){
			Cursor cursor = null;
			try{
				cursor = db.query(MEDIA_COUNT_TABLE_NAME,
						new String[]{"*"},
						null, null, null, null, null);

				cursor.moveToFirst();
				if (cursor.getCount() > 0){
					do{
						int cc = cursor.getInt(cursor.getColumnIndex(MediaColumn.catCode.name()));
						if (cc != 0){
							int catver = cursor.getInt(cursor.getColumnIndex(MediaColumn.catVer.name()));
							int rc = cursor.getInt(cursor.getColumnIndex(MediaColumn.recCode.name()));
							String mediaType = cursor.getString(cursor.getColumnIndex(MediaColumn.mediaType.name()));
							String fileName = cursor.getString(cursor.getColumnIndex(MediaColumn.fileName.name()));
							int count = cursor.getInt(cursor.getColumnIndex(MediaColumn.count.name()));
							// A row (5, 2, 12, image, a.jpg, 3) becomes "5,2,12,image,a.jpg,3".
							String mcString = "" +cc;
							mcString += ",";
							mcString += catver;
							mcString += ",";
							mcString += rc;
							mcString += ",";
							mcString += mediaType;
							mcString += ",";
							mcString += fileName;
							mcString += ",";
							mcString += count;
							mcStrings.add(mcString);
						}
					}while(cursor.moveToNext());
				}
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return mcStrings;
	}

	private static String getUrlMediaCountString(ArrayList<String> mcStrings){
		int size = mcStrings.size();
		String urlMediaCountString = "";
		for (int i =0; i<size; i++){
			urlMediaCountString += mcStrings.get(i);
			if (i<size-1){
				urlMediaCountString += "|";
			}
		}
		return urlMediaCountString;
	}

	public void sendRecCountStats(Context context, SQLiteDatabase db, String url, String userId, String teamId, int lastRecID){
		//put in string to send to server
		ArrayList<String> rcStrings = getAllRecCodeCountStrings(db, lastRecID);
		String recCountString = getUrlRecCountString(rcStrings);
		Log.i("jjj", "stats sending recCountString: " + recCountString);
		//put in request args
		HashMap <String, String> args = new HashMap<String,String>();
		// The path is appended directly to the given url, so the caller's server string has to
		// supply its own trailing separator.
		url += "cogniq/update/srs";
		args.put("id", userId);
		args.put("pl", UBActivity.getPlatform(context));
		args.put("ver", "5.2");
		args.put("pv", UBActivity.getBuildString(context));
		args.put("pr", teamId);
		args.put("co", recCountString);

		String result = null;
		//send
		try {
			result = HttpConnectivity.httpPost(url, args);
		} catch (UnknownHostException e) {
		}

		// result stays null when the host lookup throws UnknownHostException, and that case also
		// clears the table, as does an empty or "OK"-prefixed reply; any other reply keeps the
		// rows for a later send.
		if (result==null || result.equals("") || result.startsWith("OK")){
			db.delete(REC_CODE_COUNT_TABLE_NAME, null, null);
		}
	}

	public void sendMediaCountStats(Context context, SQLiteDatabase db, String url, String userId, String teamId){
		//put in string to send to server
		ArrayList<String> mcStrings = getAllMediaCountStrings(db);
		String mediaCountString = getUrlMediaCountString(mcStrings);
		Log.i("jjj", "stats sending mediaCountString: " + mediaCountString);
		//put in request args
		HashMap <String, String> args = new HashMap<String,String>();
		url += "cogniq/update/ms";
		args.put("id", userId);
		args.put("pl", UBActivity.getPlatform(context));
		args.put("ver", "1");
		args.put("pv", UBActivity.getBuildString(context));
		args.put("pr", teamId);
		args.put("co", mediaCountString);

		String result = null;
		//send
		try {
			result = HttpConnectivity.httpPost(url, args);
		} catch (UnknownHostException e) {
		}

		// Same clearing rule as the rec-code upload, applied to the media table only.
		if (result==null || result.equals("") || result.startsWith("OK")){
			db.delete(MEDIA_COUNT_TABLE_NAME, null, null);
		}
	}

	/**
	 * milestoneNumber is sent as the lastRecID trailer. An SQLiteException from the first upload
	 * skips the second and is swallowed, and the database is closed in every case.
	 */
	public void send(Context context, String server, String userId, String teamId, int milestoneNumber){
		final SQLiteDatabase db = openOrCreateDB(context);
		if (db != null){
			try{
				sendRecCountStats(context, db, server, userId, teamId, milestoneNumber);
				sendMediaCountStats(context, db, server, userId, teamId);
			}catch (SQLiteException sqle){
			}finally{
				db.close();
			}
		}
	}
}
