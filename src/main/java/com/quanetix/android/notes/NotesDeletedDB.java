package com.quanetix.android.notes;

import android.content.Context;

import com.quanetix.android.record.FavoritesDeletedDB;

/**
 * The notes removed on this device since the last notes sync, each under its sync id
 * (Note.getID(): "TYPE^catcode^code^startLocation^length^color^text|date"), which the sync sends
 * as unnote. Kept like the removed favorites, in notes_sync.db.
 */
public class NotesDeletedDB extends FavoritesDeletedDB {

    /** The file of the notes sync's own records: removed notes and the last sync time. */
    public static final String SYNC_DB_NAME = "notes_sync.db";

    private static NotesDeletedDB instance;

    private NotesDeletedDB(Context context) {
        // Removals live in notes_sync.db, not notes.db, so removeAll on the notes leaves the
        // pending removals.
        super(context, SYNC_DB_NAME);
    }

    public static synchronized NotesDeletedDB getNotesDeletedDB(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotesDeletedDB(context);
        }
        return instance;
    }
}
