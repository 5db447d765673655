/*
 * Keeps the app's past search terms in one SQLite table, where each term has the time it was last
 * added. One shared instance, built on the application context, serves all callers, and
 * resetInstance clears it so the next getInstance makes a new helper. addSearchTerm runs an
 * update-or-insert inside a transaction, so adding a term again only refreshes its timestamp.
 * getSearchTerms reads the terms newest first and deleteTableContents empties the table.
 */
package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.List;

// For the Search History feature. A history of all the searches that a user has performed in the past
// Very simple design: history table with 2 fields, search term and timestamp
public class SearchHistoryDB extends SQLiteOpenHelper {

    /**
     * Any change to this number makes onUpgrade drop the history table and create it again empty.
     */
    private static final int DB_VERSION    = 1;

    /**
     * The file name is added directly onto the string returned by getAppPrivateDataDir to form the
     * database path.
     */
    private static final String DB_NAME = "search_history.db";

    private enum Table {
        history;
    }

    private enum Field {
        search_term,
        timestamp;
    }

    private static SearchHistoryDB instance;

    /**
     * Synchronized, so two first calls at the same time still create only one instance. Using the
     * application context keeps the shared helper from holding on to an Activity.
     */
    public static synchronized SearchHistoryDB getInstance(final Context context) {

        if (instance == null) {
            instance = new SearchHistoryDB(context.getApplicationContext());
        }
        return instance;
    }

    private SearchHistoryDB(Context context) {
        super(context, UBActivity.getAppPrivateDataDir(context ) + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Produces "CREATE TABLE history (search_term STRING, timestamp LONG)". A failure is
        // logged and not rethrown.
        String sqlCmd = String.format("CREATE TABLE %s (%s)",
                Table.history.name(),
                Field.search_term.name() + " STRING, " + Field.timestamp + " LONG");

        try {
            db.execSQL(sqlCmd);
        } catch (Exception e) {
            Log.e("ub_search", "error in onCreate of UBAlertsDB: " +  e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion != newVersion) {
            //  drop and recreate the table on any version change
            db.execSQL("DROP TABLE IF EXISTS " + Table.history.name());
            onCreate(db);
        }
    }

    // we always want to update a search term to keep track of the freshness (sorted list of search terms)
    public boolean addSearchTerm(String searchTerm) throws IllegalArgumentException {

        boolean result = false;
        // A null searchTerm throws at trim inside the try block; it is caught and logged, and the
        // method returns false.
        final SQLiteDatabase dbWriter = getWritableDatabase();
        dbWriter.beginTransaction();

        try {
            // first, delete the blank or empty spaces:
            searchTerm = searchTerm.trim();
            // The term is trimmed before storage and lookup, so "  flu " and "flu" match the same
            // row, and adding either again moves it to the front of getSearchTerms.
            Long ts=System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put(Field.search_term.name(), searchTerm);
            cv.put(Field.timestamp.name(), ts); // timestamp
            String whereClause = Field.search_term.name() + "=?";
            updateOrInsert(dbWriter, Table.history.name(), cv, whereClause, new String[] {searchTerm});
            try {

                // Only a transaction marked successful here is committed by endTransaction. If
                // updateOrInsert throws first, the catch skips this step and the write is rolled
                // back.
                dbWriter.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                // ignored, the transaction is ended in the finally block
                }
            result = true;
            if(true)
                Log.i("ub_search", "addSearchTerm, added: " +searchTerm);
        }

        catch (Exception e) {
            Log.e("ub_search", "error while trying to insert or update search term: " + searchTerm + ", " +  e.toString());
        } finally {
            dbWriter.endTransaction();
        }
        return result;
    }

    // Updates the rows matching where if there are any, otherwise inserts a new row
    private void updateOrInsert(SQLiteDatabase dbWriter, String table, ContentValues cv, String where, String[] whereArgs) throws SQLException {
        Cursor cursor = null;
        // With an empty or null where, the query reads the whole table. Here it becomes "SELECT *
        // FROM history WHERE search_term=?".
        String sqlRawQuery = String.format("SELECT * FROM %s%s", table, (where == null || where.length() == 0) ? "" : (" WHERE " + where));
        if(true)
            Log.i("ub_search", "SearchHistoryDB, query: " +sqlRawQuery);
        cursor = dbWriter.rawQuery(sqlRawQuery, whereArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            int recordCount = cursor.getCount();
            cursor.close();

            // When matching rows exist, all of them are updated. Otherwise insertOrThrow adds a
            // row and throws SQLException on failure, which addSearchTerm catches. If the cursor
            // is null, nothing is written.
            if (recordCount > 0) {
                dbWriter.update(table, cv, where, whereArgs);
            } else {
                dbWriter.insertOrThrow(table, null, cv);
            }
        }
    }

    // number of search terms in DB
    public int getNumSearchTermsInDB () {
        int result = 0;
        SQLiteDatabase dbReader = getReadableDatabase();
        // count(*) always returns one row, so an empty table gives 0.
        Cursor cursor = dbReader.rawQuery(String.format("SELECT count(*) FROM %s", Table.history.name()), null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // getSearchTerms will return the list of most recent search terms (order by timestamp):
    public List<String> getSearchTerms () {
        List<String> result = new ArrayList<String>();
        SQLiteDatabase dbReader = getReadableDatabase();
        // Rows with equal timestamps come back in no set order.
        Cursor cursor = dbReader.rawQuery(String.format("SELECT * FROM %s ORDER BY %s DESC",
                Table.history.name(), Field.timestamp.name()), null);
        try {
            if (cursor != null && cursor.moveToFirst())
                do {
                    String searchTerm = cursor.getString(cursor.getColumnIndex(Field.search_term.name()));
                    result.add(searchTerm);
                } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    // Using a transaction - returns whether the delete succeeded:
    public boolean deleteTableContents () {
        boolean result = false;
        final SQLiteDatabase dbWriter = getWritableDatabase();
        dbWriter.beginTransaction();
        try {
            // A null where clause deletes every row but keeps the table.
            dbWriter.delete(Table.history.name(), null, null);
            try {
                dbWriter.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                // ignored, the transaction is ended in the finally block
                }
            // Still true when the table was already empty.
            result = true;
        } catch (SQLiteException e)
        {
            Log.d("UB_UserSetting", "error while trying to delete table: " + e.toString());
        } finally {
            dbWriter.endTransaction();

        }
        return result;
    }

    /**
     * The next getInstance call builds a new helper. This method is not synchronized with
     * getInstance.
     */
    public static void resetInstance () {
        instance = null;
    }
}
