package com.quanetix.android.sync;

import android.content.Context;

import com.quanetix.android.notes.NotesDeletedDB;

/**
 * When this device's notes last synced with the server (ms since 1970; 0 = never), kept in
 * notes_sync.db, table sync_time(time INTEGER), one row.
 */
public class LastNotesSyncTime extends LastFavoritesSyncTime {

    /**
     * A singleton of its own, apart from the base class's, since it names a different file.
     */
    private static LastNotesSyncTime instance;

    private LastNotesSyncTime(Context context) {
        // The same sync_time table as favorites, in the notes' own file.
        super(context, NotesDeletedDB.SYNC_DB_NAME);
    }

    public static synchronized LastNotesSyncTime getLastNotesSyncTime(Context context) {
        // one per application (a new application, as in each test, gets its own)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LastNotesSyncTime(context);
        }
        return instance;
    }
}
