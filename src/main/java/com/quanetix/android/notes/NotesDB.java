package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * The user's notes (highlights with text) on records and MEDLINE citations, in notes.db:
 * <pre>
 * notes(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, catcode INTEGER, code INTEGER,
 *       start_location TEXT, length INTEGER, color TEXT, time INTEGER, note TEXT, title TEXT,
 *       screen_name TEXT, changed INTEGER)
 * </pre>
 * time is when the note was made, changed when it last changed on this device (what the notes
 * sync sends). The server knows a note by type, catcode, code, start_location and length. A note
 * removed here is noted in NotesDeletedDB. Each call opens the file and closes it again.
 */
public class NotesDB {

    private static final String TAG = "UB_NotesDB";
    public static final String DB_NAME = "notes.db";
    private static final String TABLE = "notes";
    private static final String[] COLUMNS = {"id", "type", "catcode", "code", "start_location", "length",
            "color", "time", "note", "title", "screen_name"};
    private static final String SERVER_KEY = "type = ? AND catcode = ? AND code = ? AND start_location = ? AND length = ?";
    private static final Object LOCK = new Object();

    private static NotesDB instance;

    private final Context context;

    public NotesDB(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NotesDB getInstance(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotesDB(context);
        }
        return instance;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(UBActivity.getAppPrivateDataDir(context) + DB_NAME), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, "
                + "catcode INTEGER, code INTEGER, start_location TEXT, length INTEGER, color TEXT, time INTEGER, "
                + "note TEXT, title TEXT, screen_name TEXT, changed INTEGER)");
        return db;
    }

    /** Syncs the notes with the server, off the calling thread; done (may be null) gets message 0. */
    public void syncOrCreateAndSync(Context context, Handler done) {
        SyncNotes.getSyncNotes(context.getApplicationContext()).sync(false, done);
    }

    // =========
    // | reads |
    // =========

    private ArrayList<Note> query(String where, String[] args, String order) {
        ArrayList<Note> notes = new ArrayList<>();
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try (Cursor c = db.query(TABLE, COLUMNS, where, args, null, null, order)) {
                while (c.moveToNext()) {
                    Note.Type type;
                    Note.Color color;
                    try {
                        type = Note.Type.valueOf(c.getString(1));
                        color = Note.Color.valueOf(c.getString(6));
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "skipping note " + c.getInt(0) + ": " + e);
                        continue;
                    }
                    Note note = new Note(c.getInt(0), type, c.getInt(2), c.getInt(3), c.getInt(5), c.getString(4),
                            color, c.getLong(7), c.getString(8), c.getString(9), c.getString(10));
                    // a record note that came with a sync has no title: it shows its record's
                    if (note.getCatcode() != MedlineCategory.MEDLINE_CATCODE && (note.getTitle() == null || note.getTitle().length() == 0))
                        note.setTitle(note.toFavMedRec(context).getTitle());
                    notes.add(note);
                }
            } finally {
                db.close();
            }
        }
        return notes;
    }

    public Note getNoteById(Context context, int id) {
        ArrayList<Note> notes = query("id = ?", new String[]{Integer.toString(id)}, null);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /** The notes on the MEDLINE citation with this PMID, in text order of making. */
    public ArrayList<Note> getNotesListByCode(Context context, int pmid) {
        return query("catcode = 364 AND code = ?", new String[]{Integer.toString(pmid)}, "time, id");
    }

    /** The same notes as Note.toJSON objects, for the page's highlights. */
    public JSONArray getNotesByCode(Context context, int pmid) {
        JSONArray array = new JSONArray();
        for (Note note : getNotesListByCode(context, pmid))
            array.put(note.toJSON());
        return array;
    }

    /** All notes, newest first or oldest first. */
    public ArrayList<Note> getAllNotes(Context context, boolean newestFirst) {
        return query(null, null, newestFirst ? "time DESC, id DESC" : "time, id");
    }

    /**
     * The notes the filter lets through, newest first: ALL every note; COLOR those of that
     * colour; SCREENNAME "My Blue Notes" this user's blue notes (MBN), another screen name (with
     * or without the " - " prefix) the shared blue notes (PBN) of that user.
     */
    public ArrayList<Note> getFilteredNotes(Context context, NoteFilter filter) {
        String order = "time DESC, id DESC";
        switch (filter.getType()) {
            case COLOR:
                return query("color = ?", new String[]{filter.getValue()}, order);
            case SCREENNAME:
                if (NoteFilter.MY_BLUE_VALUE.equals(filter.getValue()))
                    return query("type = ?", new String[]{Note.Type.MBN.name()}, order);
                String name = filter.getValue();
                if (name.startsWith(NoteFilter.INDIVIDUAL_BLUE_PREFIX))
                    name = name.substring(NoteFilter.INDIVIDUAL_BLUE_PREFIX.length());
                return query("type = ? AND screen_name = ?", new String[]{Note.Type.PBN.name(), name}, order);
            default:
                return getAllNotes(context, true);
        }
    }

    /** The notes made or changed on this device after this time (ms). */
    public Vector<Note> getNotesByDate(Context context, long time) {
        return new Vector<>(query("changed > ?", new String[]{Long.toString(time)}, "changed"));
    }

    private static String[] serverKey(Note note) {
        return new String[]{note.getType().name(), Integer.toString(note.getCatcode()), Integer.toString(note.getCode()),
                note.getStartLocation(), Integer.toString(note.getLength())};
    }

    /** True if a note at the same place (same type, item and text span) is here. */
    public boolean containsNote(Note note) {
        return !query(SERVER_KEY, serverKey(note), null).isEmpty();
    }

    // ==========
    // | writes |
    // ==========

    private ContentValues values(Note note, long time, long changed) {
        ContentValues v = new ContentValues();
        v.put("type", note.getType().name());
        v.put("catcode", note.getCatcode());
        v.put("code", note.getCode());
        v.put("start_location", note.getStartLocation());
        v.put("length", note.getLength());
        v.put("color", note.getColor().name());
        v.put("time", time);
        v.put("note", note.getNote());
        v.put("title", note.getTitle());
        v.put("screen_name", note.getScreenName());
        v.put("changed", changed);
        return v;
    }

    /** Adds a note the user made; returns its new id, which it also sets on the note. */
    public int addNote(Note note) {
        return addNote(note, false);
    }

    /**
     * Adds a note; fromServer keeps it as unchanged here (the server has it), else it is made now
     * unless it has its own time. Returns its new id, which it also sets on the note.
     */
    public int addNote(Note note, boolean fromServer) {
        long now = System.currentTimeMillis();
        long time = note.getTime() > 0 ? note.getTime() : now;
        long id;
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                id = db.insert(TABLE, null, values(note, time, fromServer ? time : now));
            } finally {
                db.close();
            }
        }
        note.setDBId((int) id);
        return (int) id;
    }

    /** Saves the user's change of a note's colour, type or text. */
    public void updateNote(Note note) {
        ContentValues v = new ContentValues();
        v.put("type", note.getType().name());
        v.put("color", note.getColor().name());
        v.put("note", note.getNote());
        v.put("changed", System.currentTimeMillis());
        update(v, "id = ?", new String[]{Integer.toString(note.getDBID())});
    }

    /** Takes the server's version of a note that is here. */
    public void updateServerNote(Note note) {
        ContentValues v = new ContentValues();
        v.put("color", note.getColor().name());
        v.put("note", note.getNote());
        v.put("time", note.getTime());
        v.put("screen_name", note.getScreenName());
        update(v, SERVER_KEY, serverKey(note));
    }

    /** Sets the title of a MEDLINE note from the server's title of its citation. */
    public void updateNoteTitleForCitation(int pmid, int dbId) {
        PropsLoader props = PropsLoader.getProperties(context);
        String url = props.getBaseUrl(context) + "medline/tapi/" + pmid + "?ck=" + props.getCustomerKey()
                + "&ln=" + Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
        String title = "";
        try {
            title = new JSONObject(PalmHelper.readUrl(null, url)).optString("TITLE", "");
        } catch (Exception e) {
            Log.e(TAG, "no title for " + pmid + ": " + e);
        }
        if (title.length() > 0) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            update(v, "id = ?", new String[]{Integer.toString(dbId)});
        }
    }

    private void update(ContentValues v, String where, String[] args) {
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                db.update(TABLE, v, where, args);
            } finally {
                db.close();
            }
        }
    }

    /** Removes a note the user deleted, noting it for the next sync. */
    public void removeNote(Note note) {
        Note stored = getNoteById(context, note.getDBID());
        if (stored == null)
            return;
        delete("id = ?", new String[]{Integer.toString(note.getDBID())});
        NotesDeletedDB.getNotesDeletedDB(context).add(stored.getID());
    }

    /** Removes the note the server deleted. */
    public void removeServerNote(Note note) {
        delete(SERVER_KEY, serverKey(note));
    }

    /** Removes every note, noting no removals (the server's notes replace them). */
    public void removeAll() {
        delete(null, null);
    }

    private void delete(String where, String[] args) {
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                db.delete(TABLE, where, args);
            } finally {
                db.close();
            }
        }
    }
}
