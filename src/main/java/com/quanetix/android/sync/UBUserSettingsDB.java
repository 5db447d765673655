/*
 * A singleton SQLite helper that stores user settings keyed by (type, name), queues local changes
 * that still have to be uploaded, and runs the sync against the cloud. Settings live in
 * user_settings; when a change is made with mark_for_syncing_later, the same row also goes into
 * user_settings_to_send with an add or del action and a timestamp; db_props holds the sync key and
 * last sync time in one row. userSettingSync picks a first_time or key action and hands it to
 * syncUserSetting. syncUserSetting first swaps that action for an upload whenever pending changes
 * exist. Its callback then applies the server reply, may chain a further sync, and finally reports
 * to the caller's Handler.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.utility.PropsLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DB to save the userSettings, and to save the userSettings that need to be synced to other platforms.
 */
public class UBUserSettingsDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "uset.db";
    /**
     * Any change to this number makes onUpgrade drop and recreate every table, which loses stored
     * settings, pending changes and the sync key.
     */
    private static final int DB_VERSION = 1;

    // settings columns
    private static final String COL_TYPE = "type";
    private static final String COL_NAME = "name";
    private static final String COL_VALUE = "value";
    // transfer settings columns
    private static final String COL_ACTION = "action";
    /**
     * Filled from getUTCTime() when a change is queued, so it is a seconds-precision epoch value
     * shifted by the device's time zone offset.
     */
    private static final String COL_TIMESTAMP = "utc_ts";
    // properties columns
    private static final String COL_KEY = "key";
    private static final String COL_SYNC_TIME = "last_sync_time";

    /**
     * Held until resetInstance clears it; getInstance builds a new helper on the next call after
     * that.
     */
    private static UBUserSettingsDB instance = null;

    /**
     * The protocol describing if the userSetting to add/delete needs to be send to the cloud.
     */
    public enum SettingChangeProtocol {
        /**
         * dont_sync only touches user_settings; mark_for_syncing_later also writes a row to
         * user_settings_to_send so the change is uploaded on the next sync.
         */
        dont_sync, mark_for_syncing_later
    }

    /**
     * The constant names double as SQL table names through name(), so renaming a constant renames
     * the table it creates and queries.
     */
    private enum UserSettingsTable {
        db_props, user_settings, user_settings_to_send
    }

    /**
     * add and del are stored as text in the action column of the to-send table and read back with
     * valueOf; first_time and key are only used as the kind of request passed to the sync.
     */
    protected enum SyncAction {
        add, del, first_time, key
    }

    /**
     * Object containing info about the SK sync identification, and the to-add/to-delete userSetting list to send over
     * the sync.
     */
    public static class SyncInfo {
        /**
         * Identity fields filled by createSyncInfo(Context) and copied unchanged into every
         * chained SyncInfo.
         */
        public String baseurl = null;
        public String customerKey = null;
        public String platform = null;
        public String creatorId = null;

        /**
         * Set by syncUserSetting from the to-send table just before each sync request; they stay
         * null on a freshly created SyncInfo.
         */
        private List<UBUserSetting> userSettingsToAdd = null;
        private List<UBUserSetting> userSettingsToDel = null;
        /**
         * The request kind for the current call; syncUserSetting may overwrite it with add or del
         * and then switches on it in the callback.
         */
        private SyncAction syncAction = null;

        public List<UBUserSetting> getUserSettingsToAdd() {
            return userSettingsToAdd;
        }

        public List<UBUserSetting> getUserSettingsToDel() {
            return userSettingsToDel;
        }

        public SyncAction getSyncAction() {
            return syncAction;
        }
    }

    /**
     * Synchronized so concurrent first calls create only one helper; the application context is
     * stored instead of the caller's context.
     */
    public static synchronized UBUserSettingsDB getInstance(Context context) {
        if (instance == null)
            instance = new UBUserSettingsDB(context.getApplicationContext());
        return instance;
    }

    private UBUserSettingsDB(Context context) {
        // The database name passed to SQLiteOpenHelper is a full path inside the app's private
        // data directory rather than a bare file name.
        super(context, UBActivity.getAppPrivateDataDir(context) + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // enable foreign key support
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The UNIQUE (type, name) constraint makes a plain insert of an existing setting fail,
        // which is why writes go through updateOrInsert.
        String userSettingsDbTable = String.format("CREATE TABLE %s (" + "%s INTEGER, " + // type
                        "%s TEXT, " + // name
                        "%s TEXT, " + // value
                        "UNIQUE (%s, %s))", // type and name should be unique
                UserSettingsTable.user_settings.name(), COL_TYPE, COL_NAME, COL_VALUE, COL_TYPE, COL_NAME);
        // Same key as user_settings, so a setting has at most one pending change; a later add or
        // del for it overwrites the earlier action, value and timestamp.
        String transferSettingsDbTable = String.format("CREATE TABLE %s (" + "%s INTEGER, " + // type
                        "%s TEXT, " + // name
                        "%s TEXT, " + // value
                        "%s TEXT, " + // action
                        "%s INTEGER, " + // UTC ts
                        "UNIQUE (%s, %s))", // type and name should be unique
                UserSettingsTable.user_settings_to_send.name(), COL_TYPE, COL_NAME, COL_VALUE, COL_ACTION,
                COL_TIMESTAMP, COL_TYPE, COL_NAME);
        // Has no key constraint; setUserSettingsKey and setLastSyncTime keep it to a single row
        // holding both values.
        String propsDbTable = String.format("CREATE TABLE %s (" + "%s TEXT, " + // key
                "%s INTEGER)", //last_sync_time
            UserSettingsTable.db_props.name(), COL_KEY, COL_SYNC_TIME);
        sqLiteDatabase.execSQL(propsDbTable);
        sqLiteDatabase.execSQL(userSettingsDbTable);
        sqLiteDatabase.execSQL(transferSettingsDbTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        if (oldVer != newVer) {
            // Runs for any version change, upgrade or downgrade alike, and rebuilds an empty
            // schema through onCreate.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.db_props.name());
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.user_settings.name());
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.user_settings_to_send.name());
            onCreate(sqLiteDatabase);
        }
    }

    // doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, so a name placed inside '...' in a WHERE clause cannot end
        // the literal early; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    //
    // ### sync key related methods ###
    //
    private boolean setUserSettingsKey(String key) {
        // Stores the sync key returned by the server. It returns false and rolls back when any
        // exception occurs.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
           ContentValues cv = new ContentValues();
            cv.put(COL_KEY, key);
            // An empty where clause means the select sees the whole table, so the first call
            // inserts a row and every later call updates all rows; this keeps the key and the sync
            // time in the same single row.
            updateOrInsert(db, UserSettingsTable.db_props.name(), cv, "");
            success = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }
        } catch (Exception ex) {
            Log.e("UB_UserSetting", "error while trying to insert or update key: " + key + ", " + ex.toString());
        }
        finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
        return success;
    }

    private String getUserSettingsKey() {
        // Defaults to an empty string when db_props has no row; if a row exists but its key column
        // was never set, getString yields null instead, which userSettingSync also treats as no
        // key.
        String key = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String readUserSettings = String.format("SELECT %s FROM %s", COL_KEY, UserSettingsTable.db_props.name());
            cursor = db.rawQuery(readUserSettings, null);
            if (cursor != null && cursor.moveToFirst()) {
                key = cursor.getString(cursor.getColumnIndex(COL_KEY));
            }
        } catch (Exception ex) {
            Log.d("UB_UserSetting", "error while trying to get db userSettings key, " + ex.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return key;
    }

    //
    // -- sync timestamp related --
    //
    private boolean setLastSyncTime(long syncTime) {
        // Mirrors setUserSettingsKey: it updates the single props row or creates it, inside its
        // own transaction.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(COL_SYNC_TIME, syncTime);
            updateOrInsert(db, UserSettingsTable.db_props.name(), cv, "");
            success = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }
        } catch (Exception ex) {
            Log.e("UB_UserSetting", "error while trying to insert or update sync time: " + syncTime + ", " + ex.toString());
        }
        finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
        return success;
    }

    private long getLastSyncTime() {
        // -1 is returned when db_props has no row or the query fails.
        long syncTime = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String readUserSettings = String.format("SELECT %s FROM %s", COL_SYNC_TIME, UserSettingsTable.db_props.name());
            cursor = db.rawQuery(readUserSettings, null);
            if (cursor != null && cursor.moveToFirst()) {
                syncTime = cursor.getLong(cursor.getColumnIndex(COL_SYNC_TIME));
            }
        } catch (Exception ex) {
            Log.d("UB_UserSetting", "error while trying to get db last sync time, " + ex.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return syncTime;
    }

    //
    // ### add, del userSetting related methods ###
    //

    /**
     * Add a UBUserSetting to the DB.
     * @param userSetting UBUserSetting to add to the DB
     * @param protocol The protocol describing if userSetting needs to be synced to the cloud
     * @return boolean Whether or not the insert was successful
     * @throws IllegalArgumentException
     */
    public boolean addUserSetting(UBUserSetting userSetting, SettingChangeProtocol protocol) throws IllegalArgumentException {
        // Writes the setting and, when asked, its pending-upload record in one transaction, so
        // both are committed together or neither is.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            int type = userSetting.getType();
            String name = userSetting.getName();
            cv.put(COL_TYPE, type);
            cv.put(COL_NAME, name);
            cv.put(COL_VALUE, userSetting.getValue());
            // Example: type 3 and name a'b give type=3 AND name='a''b'; the same clause selects
            // the row in both tables.
            String whereClauseUS = String.format("%s=%d AND %s=" + "'%s'",
                    COL_TYPE, type, COL_NAME, escapeSql(name));

            updateOrInsert(db, UserSettingsTable.user_settings.name(), cv, whereClauseUS);

            // cv already holds type, name and value, so adding action and timestamp is enough to
            // form the to-send row.
            if (protocol == SettingChangeProtocol.mark_for_syncing_later) {
                cv.put(COL_ACTION, SyncAction.add.name());
                cv.put(COL_TIMESTAMP, getUTCTime());
                updateOrInsert(db, UserSettingsTable.user_settings_to_send.name(), cv, whereClauseUS);
            }
            success = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }
        } catch (Exception ex) {
            // Any failure leaves success false; setTransactionSuccessful was not reached, so
            // endTransaction below rolls the writes back.
            Log.e("UB_UserSetting", "error while trying to insert userSetting: " + userSetting + ", " + ex.toString());
        }
        finally {
            if (db != null) {
                try {
                    // Ends the transaction on every path; writes are kept only if
                    // setTransactionSuccessful ran before this point.
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
        return success;
    }

    private void updateOrInsert(SQLiteDatabase db, String tableName, ContentValues cv, String whereClause) throws SQLException {
        // Decides between update and insert by counting rows that match whereClause. The check and
        // the write are separate statements, so callers run it inside their own transaction.
        String select = whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause;
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s%s", tableName, select), null);
        int count = 0;
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getCount();
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // With count 0 it inserts; insertOrThrow raises an SQLException on a constraint failure,
        // which propagates to the caller's catch.
        if (count > 0)
            db.update(tableName, cv, whereClause, null);
        else
            db.insertOrThrow(tableName, null, cv);
    }

    /**
     * Delete a UBUserSetting from the DB.
     * @param userSetting UBUserSetting to remove from the DB
     * @param protocol The protocol describing if userSetting needs to be synced to the cloud
     * @return boolean Whether or not the delete was successful
     * @throws IllegalArgumentException
     */
    public boolean deleteUserSetting(UBUserSetting userSetting, SettingChangeProtocol protocol) throws IllegalArgumentException {
        // The private overload marks the transaction successful itself; this wrapper only opens it
        // and always ends it, even when an exception escapes.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // The returned value is the overload's result: false on any failure, in which case
            // nothing was marked successful and the delete is rolled back.
            return deleteUserSetting(db, userSetting, protocol);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
    }

    /**
     * Delete multiple UBUserSettings from the DB.
     * @param userSettings List of UBUserSettings to remove from the DB
     * @param protocol The protocol describing if userSetting needs to be synced to the cloud
     */
    public void deleteMultipleUserSettings(List<UBUserSetting> userSettings, SettingChangeProtocol protocol) {
        // All deletions share one transaction that is ended once in finally; the per-item boolean
        // results are not collected.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // A null list throws here, and the finally block still ends the transaction.
            for (UBUserSetting userSetting : userSettings) {
                deleteUserSetting(db, userSetting, protocol);
            }
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
    }

    // code common to delete 1 or multiple userSettings
    private boolean deleteUserSetting(SQLiteDatabase db, UBUserSetting userSetting, SettingChangeProtocol protocol) {
        // Removes the setting and, when requested, queues a del record carrying the deleted value.
        // Callers must already hold an open transaction on db.
        try {
            int type = userSetting.getType();
            String name = userSetting.getName();
            String whereClauseUS = String.format("%s=%d AND %s=" + "'%s'", COL_TYPE, type, COL_NAME, escapeSql(name));
            // Deleting a setting that is not stored affects no rows and is not treated as an
            // error.
            db.delete(UserSettingsTable.user_settings.name(), whereClauseUS, null);

            // The del record is written even when no matching setting existed, and it replaces any
            // pending add for the same type and name.
            if (protocol == SettingChangeProtocol.mark_for_syncing_later) {
                ContentValues cv = new ContentValues();
                cv.put(COL_TYPE, type);
                cv.put(COL_NAME, name);
                cv.put(COL_VALUE, userSetting.getValue());
                cv.put(COL_ACTION, SyncAction.del.name());
                cv.put(COL_TIMESTAMP, getUTCTime());
                updateOrInsert(db, UserSettingsTable.user_settings_to_send.name(), cv, whereClauseUS);
            }
            try {
                // Marking success here commits both the delete and the queued record when the
                // caller ends the transaction.
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }
            return true;
        } catch (SQLiteException ex) {
            Log.d("UB_UserSetting", "error while trying to delete userSetting: " + userSetting + ", " + ex.toString());
            return false;
        } catch (Throwable ex) {
            // Any other failure is swallowed without logging and reported only through the false
            // result.
            return false;
        }
    }

    /**
     * Get a list of UBUserSettings from the DB with the given type and name.
     * @param type The setting type; if type is -1, then it is not used when querying
     * @param name The setting name; if name is null, then it is not used when querying
     * @return List<UBUserSetting> The list of saved UBUserSettings with the given type and name
     */
    public List<UBUserSetting> getSettingsOfTypeAndName(int type, String name) {
        // Builds a WHERE clause only from the filters that are set. Failures are logged and
        // whatever rows were read so far are returned, so the list is never null.
        List<UBUserSetting> userSettings = new ArrayList<>();
        String where = "";
        // Example: type 2 with name null gives WHERE type=2; type -1 with name null applies no
        // filter and returns every stored setting.
        if (type != -1 && name != null) {
            where = String.format(" WHERE %s=%d AND %s=" + "'%s'", COL_TYPE, type, COL_NAME, escapeSql(name));
        } else if (type != -1) {
            where = String.format(" WHERE %s=%d", COL_TYPE, type);
        } else if (name != null) {
            where = String.format(" WHERE %s=" + "'%s'", COL_NAME, escapeSql(name));
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String readUserSettings = String.format("SELECT * FROM %s%s",
                    UserSettingsTable.user_settings.name(), where);
            cursor = db.rawQuery(readUserSettings, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int userSettingType = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
                    String userSettingName = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    String userSettingValue = cursor.getString(cursor.getColumnIndex(COL_VALUE));
                    userSettings.add(new UBUserSetting(userSettingType, userSettingName, userSettingValue));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.d("UB_UserSetting", "error while trying to get db userSettings, type: " + type + ", " + ex.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userSettings;
    }

    //
    // ### DB/Context related methods ###
    //
    private List<UBUserSetting> getSettingsToSend(SyncAction syncAction) {
        // Reads pending uploads as UBUserSetting objects that carry their action and timestamp; a
        // null action returns every pending row.
        List<UBUserSetting> userSettings = new ArrayList<>();
        String where = "";
        if (syncAction != null)
            where = String.format(" WHERE %s='%s'", COL_ACTION, syncAction.name());
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The enum constant goes through %s, so its name is the table name, the same as
            // calling name().
            String readUserSettings = String.format("SELECT * FROM %s%s", UserSettingsTable.user_settings_to_send, where);
            cursor = db.rawQuery(readUserSettings, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    String value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
                    String action = cursor.getString(cursor.getColumnIndex(COL_ACTION));
                    long ts = cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP));
                    // valueOf throws for text that is not a SyncAction name; the catch below then
                    // stops reading and returns the rows gathered before it.
                    userSettings.add(new UBUserSetting(type, name, value, SyncAction.valueOf(action), ts));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.d("UB_UserSetting", "error while trying to get db userSettings to send, action: " +
                    (syncAction == null ? "null" : syncAction.name()) + ", " + ex.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userSettings;
    }

    public String getValue(UBUserSetting.UserSettingType userSettingType, String name) {
        // Only a null name is rejected; the message text also mentions the type, but the type
        // itself is not checked.
        if (name == null)
            throw new IllegalArgumentException("type must be > -1 and name must be non null, type:" + userSettingType + ", name:" + name);

        // Stored types are the enum's ordinal, so reordering UserSettingType constants changes
        // which stored rows a type maps to.
        int type = userSettingType.ordinal();
        List<UBUserSetting> userSettings = getSettingsOfTypeAndName(type, name);
        // With the UNIQUE constraint there is at most one match; an absent setting returns null,
        // as does a stored null value.
        if (userSettings.size() > 0)
            return userSettings.get(0).getValue();
        return null;
    }

    /**
     * Delete the entire userSettings DB
     * @param includeToSync If true, then the to-send table is deleted as well
     * @return boolean Whether or not the deletion was successful
     */
    public boolean deleteTable(boolean includeToSync) {
        // Clears rows but keeps the table definitions; both deletes run in one transaction, so
        // they are committed together or not at all.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // A null where clause deletes every row.
            db.delete(UserSettingsTable.user_settings.name(), null, null);
            if (includeToSync) {
                db.delete(UserSettingsTable.user_settings_to_send.name(), null, null);
            }
            success = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }

        } catch (SQLiteException ex) {
            Log.d("UB_UserSetting", "error while trying to delete table: " + ex.toString());
        }
        finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
        return success;
    }

    /**
     * Delete the userSetting to send table
     * @return boolean Whether or not the deletion was successful
     */
    private boolean deleteToSendTable() {
        // Used after a successful upload callback; it removes every pending row, add and del
        // alike.
        boolean success = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            db.delete(UserSettingsTable.user_settings_to_send.name(), null, null);
            success = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
            }
        } catch (SQLiteException ex) {
            Log.d("UB_UserSetting", "error while trying to delete to-send table: " + ex.toString());
        }
        finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException ex) {
                }
            }
        }
        return success;
    }

    //
    // ### Sync related methods ###
    //
    private void syncUserSetting(final SyncInfo syncInfo, final Handler handler,
                                 final int[] errorAndRefreshKeyInfo) {
        // Both lists are reloaded from the to-send table on every call, including chained calls,
        // so each request carries the current pending changes.
        syncInfo.userSettingsToAdd = getSettingsToSend(SyncAction.add);
        syncInfo.userSettingsToDel = getSettingsToSend(SyncAction.del);
        Log.i("UB_UserSetting", "syncUserSetting, si action: " + syncInfo.syncAction);
        Log.i("UB_UserSetting", "syncUserSetting, userSettingsToAdd: " + syncInfo.userSettingsToAdd.size());
        for (UBUserSetting userSetting : syncInfo.userSettingsToAdd)
            Log.i("UB_UserSetting", " - " + userSetting);
        Log.i("UB_UserSetting", "syncUserSetting, userSettingsToDel: " + syncInfo.userSettingsToDel.size());
        for (UBUserSetting userSetting : syncInfo.userSettingsToDel)
            Log.i("UB_UserSetting", " - " + userSetting);

        boolean hasUserSettingsToAdd = syncInfo.userSettingsToAdd.size() > 0;
        boolean hasUserSettingsToDel = syncInfo.userSettingsToDel.size() > 0;
        // Saved before any override so the callback can resume the key or first_time request after
        // the upload finishes.
        final SyncAction originalSyncAction = syncInfo.syncAction;

        // Pending adds take priority over dels. Example: a key request with 2 adds and 1 del is
        // sent as add; in the callback the to-send table is cleared and a key request is chained,
        // whose reload finds nothing pending, so it stays key.
        if (hasUserSettingsToAdd) {
            syncInfo.syncAction = SyncAction.add;
            Log.i("UB_UserSetting", "syncUserSetting, changed 1 si.syncAction: " + syncInfo.syncAction);
        }
        else if (hasUserSettingsToDel) {
            syncInfo.syncAction = SyncAction.del;
            Log.i("UB_UserSetting", "syncUserSetting, changed 2 si.syncAction: " + syncInfo.syncAction);
        }

        // The callback runs once the sync reports back; every decision about chaining and about
        // notifying the caller happens there.
        UBUserSettingSync.getUBUserSettingSync().sync(syncInfo, new Handler(new Handler.Callback() {
            @Override
            public synchronized boolean handleMessage(Message msg) {
                // Set when this callback starts another sync; the caller is then notified by that
                // later callback instead of this one.
                boolean active = false;
                if (msg != null) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        UBUserSettingSync.InfoFromServer ifs = bundle.getParcelable("infofromserver");
                        if (ifs != null) {
                            Log.i("UB_UserSetting", "sync callback, ifs: " + ifs.toString());
                            Log.i("UB_UserSetting", " syncAction: " + syncInfo.syncAction);
                            Log.i("UB_UserSetting", " originalSyncAction: " + originalSyncAction);
                            // A SyncInfo from userSettingSync always has syncAction set before it
                            // reaches this method, so the switch does not receive null on that
                            // path.
                            switch (syncInfo.syncAction) {
                                case key:
                                    String dbKey = getUserSettingsKey();
                                    String sykey = ifs.getUserSyncKey();
                                    Log.i("UB_UserSetting", " dbKey: " + dbKey);
                                    Log.i("UB_UserSetting", " syKey: " + sykey);
                                    // A local key that differs from the server's means local
                                    // settings belong to another sync identity, so a full
                                    // first_time download is chained with a fresh SyncInfo.
                                    if (!dbKey.equals(sykey)) {
                                        // download everything
                                        SyncInfo si = createSyncInfo(syncInfo);
                                        si.syncAction = SyncAction.first_time;
                                        syncUserSetting(si, handler, errorAndRefreshKeyInfo);
                                        active = true;
                                    }
                                    break;
                                case first_time:
                                    // Stores the new key, replaces all local settings and pending
                                    // rows with the server's list, then records the sync time;
                                    // each step runs in its own transaction.
                                    setUserSettingsKey(ifs.getUserSyncKey());
                                    rewriteDB(ifs.getUserSettings());
                                    setLastSyncTime(System.currentTimeMillis());
                                    setErrorAndRefreshValue(errorAndRefreshKeyInfo, 1, 0);
                                    break;
                                case add:
                                case del:
                                    // update errorAndRefresh array
                                    setErrorAndRefreshValue(errorAndRefreshKeyInfo, 1, 0);
                                    // Runs before the chained sync so that its reload of pending
                                    // rows sees an empty queue.
                                    deleteToSendTable();
                                    // continue with the sync action that was replaced by the upload
                                    if (originalSyncAction != null &&
                                            originalSyncAction != SyncAction.add &&
                                            originalSyncAction != SyncAction.del) {
                                        // Only a key or first_time request is resumed; if the
                                        // original action was itself add or del, nothing is
                                        // chained.
                                        SyncInfo si = createSyncInfo(syncInfo);
                                        si.syncAction = originalSyncAction;
                                        syncUserSetting(si, handler, errorAndRefreshKeyInfo);
                                        active = true;
                                    }
                                    break;
                            }
                            // clear the error flag
                            setErrorAndRefreshValue(errorAndRefreshKeyInfo, 0, 0);
                        }
                        else {
                            Log.e("UB_UserSetting", "sync callback, ifs is null");
                        }
                    }
                    else {
                        if (msg.obj != null)
                            Log.e("UB_UserSetting", "sync callback, failed to sync user setting, error: " + (String)msg.obj);
                        else
                            Log.e("UB_UserSetting", "sync callback, msg.obj is null");
                    }
                }
                else {
                    Log.e("UB_UserSetting", "sync callback, msg is null");
                }
                // Example: a first_time reply leaves the array at {0, 0}, so the caller gets arg1
                // 0 and arg2 0. A key check with matching keys gives {0, 1}, and a failed request
                // leaves {1, 1}.
                if (!active && handler != null) {
                    Message m = new Message();
                    // The array is shared across chained calls, so values changed by earlier steps
                    // are carried into the final message.
                    if (errorAndRefreshKeyInfo != null && errorAndRefreshKeyInfo.length == 2) {
                        m.arg1 = errorAndRefreshKeyInfo[0];
                        m.arg2 = errorAndRefreshKeyInfo[1];
                    }
                    handler.sendMessage(m);
                }
                return false;
            }
        }));

    }

    /**
     * Ignores a null array and any index past its end; a negative index is not checked.
     */
    private void setErrorAndRefreshValue(int[] valueArray, int index, int value) {
        if (valueArray != null && index < valueArray.length)
            valueArray[index] = value;
    }

    // delete both userSettings and transfer tables. The userSettingsStrings should be from the cloud.
    private void rewriteDB(List<String> userSettingsStrings) {
        // Both tables are cleared first, so pending local changes are discarded and replaced by
        // the server's list.
        deleteTable(true);
        Log.i("UB_UserSetting", "rewriteDB, userSettingsStrings len: " + userSettingsStrings.size());
        for (String userSettingsString : userSettingsStrings) {
            try {
                JSONObject json = new JSONObject(userSettingsString);
                UBUserSetting userSetting = new UBUserSetting(json);
                Log.i("UB_UserSetting", " " + userSetting.toString());
                // dont_sync keeps downloaded settings out of the to-send table; each entry commits
                // separately, and an entry that fails to parse is logged and skipped.
                addUserSetting(userSetting, SettingChangeProtocol.dont_sync);
            } catch (JSONException ex) {
                Log.e("UB_UserSetting", "rewriteDB, json exception, settingJSON: " + userSettingsString + " error: " + ex.toString());
            }
        }
    }

    /**
     * Sync the userSettings on the device with the cloud.
     * If the sync key doesn't exist, then a first-time sync is performed: download everything (don't upload userSettings on device)
     * If the sync key exists, then a key sync is performed; a key that differs from the cloud's triggers a first-time sync
     * Pending add or del userSetting actions saved on the device are uploaded to the cloud before the sync action itself
     * @param context The application context
     * @param handler The handler to invoke after the sync is done
     */
    public void userSettingSync(Context context, Handler handler) {
        // Records the appinstall skill the first time a sync is started, before any database work.
        if (!AppSkillsManager.isSkillCompleted(context, UBAppSkill.SkillType.appinstall.name()))
            AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.appinstall.name());
        SyncInfo si = createSyncInfo(context);
        final String existingKey = getUserSettingsKey();
        // Index 0 is the error flag and index 1 is the refresh-key flag; both start at 1 and are
        // cleared in the sync callback.
        int[] errorAndRefreshKeyInfo = new int[] {1, 1}; // error, refresh key
        // No stored key means this device has not completed a first_time download, so everything
        // is downloaded and local settings are not uploaded.
        if (existingKey == null || existingKey.length() == 0) {
            // download everything
            si.syncAction = SyncAction.first_time;
            syncUserSetting(si, handler, errorAndRefreshKeyInfo);
        }
        else {
            si.syncAction = SyncAction.key;
            syncUserSetting(si, handler, errorAndRefreshKeyInfo);
        }
    }

    public static SyncInfo createSyncInfo(Context context) {
        // Builds the request identity from the app's properties and platform; the lists and action
        // are left for syncUserSetting to fill.
        SyncInfo si = new SyncInfo();
        PropsLoader props = PropsLoader.getProperties(context);
        si.baseurl = props.getBaseUrl(context);
        si.customerKey = props.getCustomerKey();
        si.platform = UBActivity.getPlatform(context);
        si.creatorId = PropsLoader.getCreatorId(context);
        return si;
    }

    public static SyncInfo createSyncInfo(SyncInfo syncInfo) {
        // Copies only the identity fields, so a chained request starts with no lists and no action
        // until the caller sets them.
        SyncInfo si = new SyncInfo();
        si.baseurl = syncInfo.baseurl;
        si.customerKey = syncInfo.customerKey;
        si.platform = syncInfo.platform;
        si.creatorId = syncInfo.creatorId;

        return si;
    }

    public static long getUTCTime() {
        // Formats the current time as a UTC wall-clock string and parses it back in the default
        // time zone. Example: at 12:00 local time in UTC+2 the string reads 10:00, which parses as
        // 10:00 local, two hours before the actual instant; milliseconds are dropped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date utcDate = null;
        try {
            // df carries the UTC zone while sdf uses the device's default zone; that difference is
            // what shifts the result.
            utcDate = sdf.parse(df.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcDate.getTime();
    }

    public static void resetInstance() {
        // Clears the reference without closing the helper; the next getInstance call opens a new
        // one.
        instance = null;
    }
}
