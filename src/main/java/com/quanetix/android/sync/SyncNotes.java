package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Process-wide sync helper for notes: collects locally changed and deleted note IDs since the last
 * sync, posts them to the notes API, then applies the server's unnotes and notes to the local
 * database.
 */
public class SyncNotes {
	
	/**
	 * Lazily created by getSyncNotes and cleared by resetInstance; creation is not synchronized,
	 * so two first calls on different threads can build two instances.
	 */
	private static SyncNotes instance = null;
	
	private static final String DEFAULT_BASE_URL_APPEND = UBActivity.getMainServletName();
	private static final String API_NOTES = "notesapi";
	private static final String CMD_NOTE = "note";
	private static final String CMD_UNNOTE = "unnote";
	private static final String TAG = "SyncNotes";

	private String baseUrl;
	private String clientID;
	private Context context;
	private LastNotesSyncTime lastNotesSyncTime;
	private NotesDB notesDB;
	private NotesDeletedDB notesDeletedDB;
	private SimpleDateFormat dateFormat;
    private Handler citationTitleHandler = null;
    private boolean removeAllOnSuccess = false;

	public SyncNotes(Context context) {
		this.context = context;
		this.notesDB = new NotesDB(context);
		this.notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(context);
		this.lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(context);
		PropsLoader props = PropsLoader.getProperties(context);
		String baseURL = props.getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		this.baseUrl = baseURL;
		// Server timestamps are read and written in UTC with this pattern.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Stays empty if UTF-8 encoding throws, so the request is then sent with an empty clid.
		clientID = "";
		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * The first Context passed in is kept for the life of the instance; later callers' contexts
	 * are ignored until resetInstance.
	 */
	public static SyncNotes getSyncNotes(Context context) {
		if (instance == null) {
			instance = new SyncNotes(context);
		}
		return instance;
	}
	
	/**
	 * Runs the sync off the calling thread and skips it entirely when no customer key is set;
	 * postThreadHandler still gets message 0 in both cases.
	 */
	public void sync(final boolean forceInitialSync, final Handler postThreadHandler) {
		new Thread(new Runnable() {
			public void run() {
	            PropsLoader props = PropsLoader.getProperties(context);
	            String code = props.getCustomerKey();
	            if (code != null && code.length()>0) {
	                syncUnthreaded(new SyncStatus(),forceInitialSync,code);
	            }

	            if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Synchronized so overlapping sync threads cannot interleave reads of lastSync with its
	 * update.
	 */
	public synchronized void syncUnthreaded(SyncStatus ss, boolean forceInitialSync, String custKey) {
		// A form holds one value per key, so the changes go out as several requests, each with at
		// most one "unnote" and one "note".
		ArrayList<HashMap<String, String>> requests = new ArrayList<HashMap<String, String>>();
		long lastSync = lastNotesSyncTime.getLastSync();
		// A zero last-sync time means this device has never synced, so the server is asked for a
		// full initial sync.
		boolean initialSyncNeeded = lastSync == 0 || forceInitialSync;
        // Captured before the request so changes made while the sync is running have later
        // timestamps and are picked up next time.
        long nowTime = System.currentTimeMillis();
		// add the part for the deleted notes
		ArrayList<String> deletedNotes = notesDeletedDB.getRecordsAfterDate(lastSync);
		for (int i = 0; i < deletedNotes.size(); i++) {
			SyncFavorites.put(requests, CMD_UNNOTE, deletedNotes.get(i));
		}

		// now add the parts for the notes
		Vector<String> notesToDel = new Vector<String>();

		Vector<Note> notes = notesDB.getNotesByDate(context, lastSync);
		for (Note note : notes) {
			SyncFavorites.put(requests, CMD_NOTE, note.getID());
		}
        // A forced initial sync wipes the local notes once the server first reports success.
        removeAllOnSuccess = forceInitialSync;
        if (requests.isEmpty()) {
            requests.add(new HashMap<String, String>());
        }
		// now sync with server
		int returnval = 1;
		for (HashMap<String, String> params : requests) {
			if (returnval == 1) {
				returnval = syncNotes(params, initialSyncNeeded && params == requests.get(0), custKey);
			}
		}
		removeAllOnSuccess = false;
		// Deleted-note records and the last-sync time are only advanced on status 1, so a failed
		// sync resends the same changes next time.
		if (returnval == 1) {
			// remove the Deleted DBs
			notesDeletedDB.removeAll();
			// update lastSyncTime to time before syncing or after syncing?
			lastNotesSyncTime.setLastSync(nowTime);
			Log.i(TAG, "Synced Notes Success");
		} else {
			Log.i(TAG, "Synced Notes FAILURE!!!");
		}
	}

	/****************************************************************************************************************
	 * This method will construct the Syncahronize command sending the customer code and deviceCode. This method will
	 * prompt the server to send all notes under the users customer code
	 * 
	 * @param params
	 *            The request parameters, including the notes the application has for that device
	 * @return the status returned by the server, or 0 on failure
	 ***************************************************************************************************************/
	public int syncNotes(HashMap<String, String> params, boolean initial, String custKey) {
		// Stays 0 when the reply is empty, has no status, or fails to parse, which syncUnthreaded
		// treats as failure.
		int result = 0;
		params.put("cmd", API_NOTES);
		params.put("clid", clientID);
		params.put("ck", custKey);
		params.put("subcmd", "sync");
		params.put("v", "2");
		if (initial) {
			params.put("initial", "true");
		}
		Log.i(TAG, "syncNotess base url: " + this.baseUrl);
		Log.i(TAG, "syncNotes parameters:");
		for (String key: params.keySet() ) {
			Log.i(TAG, " " + key + " = " + params.get(key));
		}
		String json;
		Log.i(TAG, "syncNotes URL: " + baseUrl);
		try {
			json = HttpConnectivity.httpPost(this.baseUrl, params);
			Log.i(TAG,"syncNotes JSON: " + json);

			if (!json.equals("")) {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.has("status")) {
					result = jsonObject.getInt("status");
				}
				if (result == 1) {
					if (removeAllOnSuccess) {
						NotesDB notesDB = NotesDB.getInstance(context);
						notesDB.removeAll();
						removeAllOnSuccess = false;
					}
					if (jsonObject.has("notes_sync") && !jsonObject.isNull("notes_sync")) {
						// Unnotes are applied before notes, so a note the server both deletes and
						// resends ends up present.
						JSONObject sync = jsonObject.getJSONObject("notes_sync");
						//remove deleted notes that server passes
						unnotes(sync);
						// now add server notes to app database
						notes(sync);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = 0;
		} catch (UnknownHostException ue) {
			ue.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Take the unnotes JSON object and remove those notes from our list
	 * @param resultObj
	 * @throws JSONException
	 */
	private void unnotes(JSONObject resultObj) throws JSONException {
		//remove deleted notes
		if (resultObj.has("unnotes")) {
			JSONObject notes = resultObj.getJSONObject("unnotes");
			JSONArray jsArray = new JSONArray();
			// The server sends a single note as an object and several as an array; both are
			// normalized to an array here.
			Object val = notes.get("note");
			if (val instanceof JSONObject) {
				jsArray.put((JSONObject) val);
			} else if (val instanceof JSONArray) {
				jsArray = (JSONArray) val;
			}
			JSONTokener tokener = new JSONTokener(notes.toString());
			for (int i = 0; i < jsArray.length(); i++) {
				JSONObject unnote = jsArray.getJSONObject(i);
				// now form the note objects
				Note toDelete = null;
				try {
					toDelete = Note.toNote(unnote);
				} catch (ParseException e) {
					Log.i(TAG, "Notes: " + e.getMessage());
				}
				// Entries that fail date parsing are logged and skipped rather than aborting the
				// rest.
				if (toDelete != null) {
					notesDB.removeServerNote(toDelete);
				}
			}
		}
	}
	
	/**
	 * Adds the notes to our list making sure to not add dupes (should we?)
	 * @param resultObj
	 * @throws JSONException
	 */
	private void notes(JSONObject resultObj) throws JSONException {
		//add in the new notes
		if (resultObj.has("notes")) {
			JSONObject notes = resultObj.getJSONObject("notes");
			JSONArray jsArray = new JSONArray();
			Object val = notes.get("note");
			if (val instanceof JSONObject) {
				jsArray.put((JSONObject) val);
			} else if (val instanceof JSONArray) {
				jsArray = (JSONArray) val;
			}
			for (int i = 0; i < jsArray.length(); i++) {
				JSONObject noteJS = jsArray.getJSONObject(i);
				// Read before conversion so getString throws JSONException and ends processing if
				// a note lacks a type.
				String type = noteJS.getString("type");
				Note note = null;
				try {
					note = Note.toNote(noteJS);
				} catch (ParseException e) {
					Log.i(TAG, "Error with server note: " + e.getMessage());
				}
				if (note != null) {
					// Existing notes are updated in place instead of added again, avoiding
					// duplicates.
					if (!notesDB.containsNote(note)) {
						notesDB.addNote(note, true);

                        // Only these three types get their title refreshed from the citation after
                        // insert.
                        if (type.equals("MLU") || type.equals("MLC") || type.equals("MLS")) {
                            //update title for citation
                            notesDB.updateNoteTitleForCitation(note.getCode(), note.getDBID());
                        }

					} else {
						notesDB.updateServerNote(note);
					}
				}
			}

		}
	}
	
	public static void resetInstance() {
		instance = null;
	}
	

}
