/*
 * Keeps a local SQLite table of resources in step with a list sent by a server. syncResources runs
 * three steps in a fixed order, and each step uses the map built by the one before. First it
 * parses the server JSON into a map keyed by resource id. Next it compares the rows already on the
 * device with that map, removes ids whose version already matches, and deletes stale rows and EXR
 * container files. Last it downloads each id still in the map and inserts or updates its row; EXR
 * containers also have their unpacked records written through ResEXRDB.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResEXRDB;
import com.quanetix.android.resource.ResourceDB.ColumnName;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ResSyncDB {

	/**
	 * Set once in the constructor; customerKey is both the id sent in resource URLs and the decode
	 * key passed to createResRec when rows are read back.
	 */
	private String baseUrl = null, customerKey = null, dataDir = null, creatorId = null, partnerId = null;
	private boolean isTabletMode = false;
	private ContextWrapper cw = null;
	private File dbFile = null;
	/**
	 * Lets createResRec reuse one ResEXRDB object per container name when several rows share a
	 * dbname, rather than building a new one for each blob.
	 */
	private HashMap<String, ResEXRDB> exrResDBCache = new HashMap<String, ResEXRDB>();

	public ResSyncDB(ContextWrapper cw_, String dataDir_, String baseUrl_, String customerKey_, String creatorId_,
			String partnerId_, boolean isTabletMode_) {

		cw = cw_;
		this.baseUrl = baseUrl_;
		this.customerKey = customerKey_;
		dataDir = dataDir_;
		creatorId = creatorId_;
		partnerId = partnerId_;
		isTabletMode = isTabletMode_;

		// create DB
		File dataDirFile = new File(dataDir_);
		// An existing directory counts as success; if mkdirs fails, dbFile stays null, so getSQLDB
		// returns null and both device-side sync steps return false.
		boolean success = (dataDirFile.exists()) ? true : dataDirFile.mkdirs();
		if (success) {
			// dataDir_ is joined without a separator, so it must end with one, e.g. "/data/app/"
			// gives "/data/app/res.db".
			this.dbFile = new File(dataDir_ + "res.db");
			// The table is created only when the file is absent; an existing file is opened later
			// as it is.
			if (!this.dbFile.exists()) {
				SQLiteDatabase db = null;
				try {
					db = SQLiteDatabase.openOrCreateDatabase(this.dbFile, null);
					if (db != null) {
						// Rows with a non-null dbname get their blob through ResEXRDB in
						// createResRec instead of from the blob column; filepos and blobsize are
						// copied into the ResourceRec for that lookup.
						String cmd = "CREATE TABLE IF NOT EXISTS" + " " + "resources (" + ColumnName.id.name() + " INTEGER, " + ColumnName.type.name() + " STRING, "
								+ ColumnName.version.name() + " INTEGER, " + ColumnName.extra.name() + " STRING, " + ColumnName.blob.name() + " BLOB, " + ColumnName.dbname.name()
								+ " STRING, " + ColumnName.filepos.name() + " INTEGER, " + ColumnName.blobsize.name() + " INTEGER)";
						db.execSQL(cmd);
						// Closed straight away; every later step opens its own handle through
						// getSQLDB.
						db.close();
					}
				} catch (SQLiteException e) {
					Log.e("jjj", "ResSyncDB: " + e.toString());
				}
			}
		}
	}

	public boolean syncResources(SyncStatus statusBox_, String json) {
		boolean success = true;
		HashMap<Integer, ResourceRec> resMap = new HashMap<Integer, ResourceRec>();
		String title = cw.getString(R.string.app_name);

		// The order matters: readResourcesFromDevice removes ids that are already current, so
		// loadResourcesOntoDevice downloads only ids that are new, changed or need rebuilding. The
		// first step that fails skips the rest.
		if (!getRIDsFromWeb(statusBox_, resMap, json)) {
			success = false;
		} else if (!readResourcesFromDevice(resMap)) { // uses creatorId
			success = false;
		} else if (!loadResourcesOntoDevice(cw, statusBox_, resMap, title)) { // uses creatorId
			success = false;
		}
		return success;
	}

	private String getResourceUrl(String rid) {

		StringBuffer url = new StringBuffer("");
		String userid = UBActivity.getUserName();
		String deviceid = UBActivity.getDeviceID(cw);
		try {
			deviceid = URLEncoder.encode(deviceid, "UTF-8");
			if (userid != null) {
				userid = URLEncoder.encode(userid, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
		}
		// baseUrl is followed directly by "cogniq", so it must end with a path separator.
		url.append(this.baseUrl);
		url.append("cogniq");
		url.append("/update/resource?x=SD6&id=").append(this.customerKey);
		url.append("&p=" + this.partnerId);
		url.append("&pl=" + UBActivity.getPlatform(cw) + "&ver=6.4");
		url.append("&pv=" + UBActivity.getBuildString(cw));
		// The rid parameter is left out when rid is null or empty.
		if (rid != null && rid.length() > 0) {
			url.append("&rid=" + rid);
		}
		// user name and device id, separated by an encoded '|'
		url.append("&su=" + userid).append("%7C" + deviceid);

		return url.toString();
	} // getResourceUrl

	/**
	 * Opens a new read-write handle on each call and returns null when the file is unset or cannot
	 * be opened; the caller must close it.
	 */
	private SQLiteDatabase getSQLDB() {

		SQLiteDatabase sqlDB = null;
		if (this.dbFile != null) {
			try {
				sqlDB = SQLiteDatabase.openDatabase(this.dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException e) {
				Log.e("jjj", "ResSyncDB.getSQLDB(): " + e.toString());
			}
		}
		return sqlDB;
	}

	/**
	 * Returns null both for a null db (the NullPointerException) and for an SQLite error, so
	 * callers must check for null before using the cursor.
	 */
	private Cursor query(SQLiteDatabase db, String[] columns, String where) {
		Cursor cursor = null;
		try {
			cursor = db.query("resources", columns, where, null, null, null, null);
		} catch (NullPointerException e) {
			Log.e("ub", "DB query " + e.toString());
		} catch (SQLiteException e) {
		}
		return cursor;
	} // query

	/**
	 * The cursor must already be positioned on a row. Numeric columns are turned into strings for
	 * ResourceRec; the blob is loaded only when withBlob is set, either from the inline column or
	 * from the named container.
	 */
	private ResourceRec createResRec(Cursor cursor, boolean withBlob, String extraDecodeKey) {

		// read the columns of the current cursor row
		int curid = cursor.getInt(cursor.getColumnIndex(ColumnName.id.name()));
		String type = cursor.getString(cursor.getColumnIndex(ColumnName.type.name()));
		int ver = cursor.getInt(cursor.getColumnIndex(ColumnName.version.name()));
		String extra = cursor.getString(cursor.getColumnIndex(ColumnName.extra.name()));
		String dbName = cursor.getString(cursor.getColumnIndex(ColumnName.dbname.name()));
		int filepos = cursor.getInt(cursor.getColumnIndex(ColumnName.filepos.name()));
		int blobSize = cursor.getInt(cursor.getColumnIndex(ColumnName.blobsize.name()));

		ResourceRec rec = new ResourceRec("" + curid, type, "" + ver, extra, dbName, filepos, blobSize);

		if (withBlob) {
			if (dbName != null) {
				ResEXRDB resDB;
				if (this.exrResDBCache.containsKey(dbName)) {
					resDB = this.exrResDBCache.get(dbName);
				} else {
					resDB = new ResEXRDB(dbName);
					this.exrResDBCache.put(dbName, resDB);
				}
				resDB.getBlob(cw, rec, extraDecodeKey, this.creatorId);
			} else {
				rec.setBlob(cw, cursor.getBlob(cursor.getColumnIndex(ColumnName.blob.name())), extraDecodeKey);
			}
		}
		return rec;
	} // createResRec

	/**
	 * Expects an object shaped as resources.current, mapping keys to objects with id, type,
	 * version and extra. The map is keyed by each entry's id field, not by its key, so a later
	 * entry with the same id replaces an earlier one. A JSONException returns false, but entries
	 * added before the error stay in resMap.
	 */
	private boolean getRIDsFromWeb(SyncStatus statusBox, final HashMap<Integer, ResourceRec> resMap, final String json) {
		boolean success = false;

		if (!Profile.isValidJSONObject(json)) {
			return false;
		}
		try {
			JSONObject o = new JSONObject(json);
			JSONObject resources = o.getJSONObject("resources");
			JSONObject current = resources.getJSONObject("current");

			Iterator<String> keyiter = current.keys();

			ArrayList<String> keyList = new ArrayList<String>();
			while (keyiter.hasNext()) {
				String k = keyiter.next();
				keyList.add(k);
			}

			// sort keys numerically
			Collections.sort(keyList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					String k1 = (String) o1;
					String k2 = (String) o2;
					int i1 = 0;
					int i2 = 0;
					try {
						i1 = Integer.parseInt(k1);
						i2 = Integer.parseInt(k2);
					} catch (NumberFormatException e) {

					}
					// Compares keys as numbers, so "9" comes before "10", whereas string order
					// would put "10" first.
					return i1 - i2;
				} // compare
			});

			for (String k : keyList) {

				JSONObject resobj = current.getJSONObject(k);
				int id = resobj.getInt("id");
				String type = resobj.getString("type");
				int ver = resobj.getInt("version");
				String extra = resobj.getString("extra");
				Log.i("jjj", "JSON resource: " + id + ", " + type + ", " + ver + ", " + extra);
				// Version is kept as a string, so it is compared later with equals; dbName is null
				// and filepos and blob size are zero.
				resMap.put(id, new ResourceRec("" + id, type, "" + ver, extra, null, 0, 0));
			}
			success = true;
		}

		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return success;

	}

	/**
	 * Only reads top-level rows (dbname is null). When this returns, serverRecs holds only the ids
	 * that must be downloaded. It returns false only when the database or the first query cannot
	 * be opened; an SQLite error later on is logged and still returns true.
	 */
	private boolean readResourcesFromDevice(HashMap<Integer, ResourceRec> serverRecs) {

		// the sync set initially contains all RIDs coming from the server
		Cursor cursor;
		Vector<ResourceRec> extrasWithNoRecs = new Vector<ResourceRec>();
		Vector<ResourceRec> recsWithNoExtras = new Vector<ResourceRec>();

		SQLiteDatabase db;
		try {
			db = getSQLDB();
			if (db == null) {
				return false;
			}
			cursor = query(db, new String[] { "*" }, ColumnName.dbname.name() + " is null");
			if (cursor == null) {
				return false;
			}

			// Iterates by count with moveToNext; an empty result skips the loop, so calling
			// moveToFirst on an empty cursor is harmless.
			cursor.moveToFirst();
			int num = cursor.getCount();

			for (int i = 0; i < num; i++) {
				ResourceRec rec = createResRec(cursor, false, this.customerKey);
				int curid = rec.getIDasInt();

				ResourceRec serverRec = serverRecs.get(curid);

				if (serverRec == null) {
					// not on the server any more: mark for deletion
					recsWithNoExtras.add(rec);

					// might be an orphaned EXR database
					if (rec.getType().equals("EXR")) {
						ResEXRDB resEXRDB = new ResEXRDB(rec.getExtra());
						resEXRDB.deleteDBFile(this.dataDir, this.creatorId);
					}
				}

				else {
					// An EXR row is kept only when its container file checks out and its version
					// matches; otherwise the row and the file are removed, and the id stays in
					// serverRecs so it is fetched again.
					if (rec.getType().equals("EXR")) {
						ResEXRDB resEXRDB = new ResEXRDB(rec.getExtra());
						if (!resEXRDB.checkDBFileOK(this.dataDir, this.creatorId)) {
							recsWithNoExtras.add(rec);
							resEXRDB.deleteDBFile(this.dataDir, this.creatorId);
						} else if (!rec.getVer().equals(serverRec.getVer())) {
							// EXR resource with a version difference
							recsWithNoExtras.add(rec);
							resEXRDB.deleteDBFile(this.dataDir, this.creatorId);
						} else {
							// push aside for verification of dbName file existence
							extrasWithNoRecs.add(rec);
						}
					} else if (rec.getVer().equals(serverRec.getVer())) {
						// same version found on device and server, remove from wish list
						serverRecs.remove(new Integer(curid));
					}
					// else is same id, different version...update...
				}
				cursor.moveToNext();
			}
			cursor.close();

			// EXR resources whose records are missing get retrieved again
			for (ResourceRec deviceRec : extrasWithNoRecs) {
				// Second pass for EXR rows whose file checked out: the container counts as
				// complete only if rows with dbname equal to its extra value exist.
				cursor = db.query("resources", new String[] { "*" }, ColumnName.dbname.name() + "=?",
						new String[] { String.valueOf(deviceRec.getExtra()) }, null, null, null);
				cursor.moveToFirst();
				int cnt = cursor.getCount();
				if (cnt > 0) {
					// records exist, don't rebuild file
					serverRecs.remove(new Integer(deviceRec.getIDasInt()));
				} else {
					recsWithNoExtras.add(deviceRec);
					// delete EXR file, it will get rebuilt
					ResEXRDB resCoDB = new ResEXRDB(deviceRec.getExtra());
					resCoDB.deleteDBFile(this.dataDir, this.creatorId);
				}
				cursor.close();
			}

			// delete records found in dev set marked for deletion
			for (ResourceRec rec : recsWithNoExtras) {
				// For example, EXR id 7 at version 3 on the device against version 4 on the
				// server: the rows unpacked from its container and row 7 are deleted here, while
				// id 7 stays in serverRecs and is downloaded again.
				if (rec.getType().equals("EXR")) {
					db.execSQL("DELETE FROM resources WHERE " + ColumnName.dbname.name() + "=?",
							new Object[] { String.valueOf(rec.getExtra()) });
				}
				// A non-EXR row whose version differs is not in this list; it stays in the map and
				// writeResourceRecToDB later updates it in place.
				db.execSQL("DELETE FROM resources WHERE " + ColumnName.id.name() + "=" + rec.getIDasInt());
			}
			db.close();
		} catch (SQLiteException e) {
			Log.i("ub", "DB query " + e.toString());
		}
		Collection<ResourceRec> toUpdate = serverRecs.values();
		Log.i("sync", "Resources to update: " + toUpdate.size());
		for (ResourceRec r : toUpdate) {
			Log.i("sync", " " + r.toString());
		}
		return true;
	} // readResourcesFromDevice

	/**
	 * Returns false when the database cannot be opened or a cancel is seen before a resource
	 * starts. A resource whose download returns no data is skipped, and the loop goes on to the
	 * next one.
	 */
	private boolean loadResourcesOntoDevice(Context activity, SyncStatus statusBox_,
			HashMap<Integer, ResourceRec> resMap, String title) {
		if (statusBox_ != null) {
			statusBox_.setProg(0, 100);
			statusBox_.setText(activity.getString(R.string.updating_components));
		}

		int totalComps = resMap.size();
		int numwritten = 0;
		int displayedPercent = -1;
		String compToDownload = activity.getString(R.string.updating_component);
		String writingComp = activity.getString(R.string.writing_component);

		SQLiteDatabase db = getSQLDB();
		if (db == null) {
			return false;
		}

		Set<Integer> keys = resMap.keySet();
		for (Integer rid : keys) {
			if (statusBox_ != null && statusBox_.getCancelRequested()) {
				return false;
			}
			boolean success = true;
			ResourceRec res = resMap.get(rid);
			String resWebUrl = getResourceUrl("" + rid);
			int nread = 0;
			// A new 1 MiB (1,048,576-byte) buffer for each resource; the read is capped at this
			// size.
			byte[] resBuf = new byte[1024 * 1024];

			// At most two attempts; the loop stops at the first read that returns a nonzero count.
			for (int nattempts = 0; nattempts < 2 && nread == 0; nattempts++) {
				nread = PalmHelper.readBinaryUrl(resWebUrl, resBuf, 0, 1024 * 1024, statusBox_);
			}

			if (nread == 0) {
				// no data after two attempts
				success = false;
			}

			else {
				if (res.getType().equals("EXR")) {
					// This is a container
					String dbName = res.getExtra();
					ResEXRDB resEXRDB = new ResEXRDB(dbName);

					boolean exrSuccess = resEXRDB.download(cw, statusBox_, this.baseUrl, this.customerKey,
							this.creatorId);

					if (exrSuccess) {
						Vector<ResourceRec> resRecs = resEXRDB.getResRecs(this.cw, this.creatorId);
						int numrecs = resRecs.size();
						boolean cancelled = false;
						for (ResourceRec coreRec : resRecs) {
							// Container records are written with a null blob, so the blob column
							// stays null and their dbname, filepos and blobsize come from each
							// record.
							writeResourceRecToDB(db, coreRec.getIDasInt(), coreRec, null, 0);
							if (statusBox_ != null && statusBox_.getCancelRequested()) {
								cancelled = true;
								break;
							}
						}
						// After a cancel, exrSuccess becomes false, so the container's own row is
						// not written below.
						if (cancelled) {
							// delete resource that had zipped .db file
							db.execSQL("DELETE FROM resources WHERE " + ColumnName.id.name() + "=" + res.getIDasInt());
							exrSuccess = false;
						}
					}
					success = exrSuccess;
				}
			}
			// Integer.parseInt on a version that is not numeric throws NumberFormatException,
			// which skips only this row; the finally block still advances the progress.
			try {
				if (success) {
					writeResourceRecToDB(db, rid, res, resBuf, nread);
				}
			} catch (NumberFormatException e) {
			} finally {
				if (statusBox_ != null) {
					// Computed before the increment, so with 4 resources the bar shows 0, 25, 50
					// and 75. totalComps is never zero here, because the loop runs only when the
					// map has entries.
					int percentDone = (numwritten * 100) / totalComps;
					numwritten++;
					if (percentDone != displayedPercent) {
						displayedPercent = percentDone;
					}
					statusBox_.setProg(percentDone, 100);
				}
			}
		}
		db.close();
		return true;

	} // loadResourcesOntoDevice()

	/**
	 * Works as an upsert on id: it looks the id up, then updates the row if one exists or inserts
	 * a new one. Only the first blobSize bytes of the shared buffer are stored. If the lookup
	 * fails, nothing is written.
	 */
	private void writeResourceRecToDB(SQLiteDatabase db, int rid, ResourceRec res, byte[] blob, int blobSize) {
		byte[] r = null;
		if (blob != null) {
			r = new byte[blobSize];
			System.arraycopy(blob, 0, r, 0, blobSize);
		}
		ContentValues values = new ContentValues();
		values.put(ColumnName.id.name(), rid);
		values.put(ColumnName.type.name(), res.getType());
		// The version must parse as an int; otherwise the exception goes up to the caller before
		// any write.
		values.put(ColumnName.version.name(), Integer.parseInt(res.getVer()));
		values.put(ColumnName.extra.name(), res.getExtra());
		values.put(ColumnName.blob.name(), r);
		values.put(ColumnName.dbname.name(), res.getDBName());
		values.put(ColumnName.filepos.name(), res.getFilePos());
		values.put(ColumnName.blobsize.name(), res.getBlobSize());

		String where = ColumnName.id.name() + "=" + rid;
		boolean found = true;
		Cursor cursor = query(db, new String[] { "*" }, where);
		if (cursor == null) return;
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			found = true;
			db.update("resources", values, where, null);
		} else {
			found = false;
		}
		cursor.close();
		if (!found) {
			db.insert("resources", null, values);
		}
	}

}
