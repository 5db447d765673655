/*
 * Stores group settings received from a server in a private SQLite database and refreshes them
 * through UBGroupSettingSync. The db_props table holds one row with the last sync key and time.
 * The group_settings table holds (type, name, value) rows, unique per type and name.
 * groupSettingSync picks between checking the stored key and a full download. The Handler callback
 * in syncGroupSetting either starts a full download when the keys differ or writes the new data,
 * then reports to the caller's handler. A single shared instance, obtained through getInstance,
 * serves all callers.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every write below runs inside its own transaction. setTransactionSuccessful is only reached when
 * no exception was thrown, so the endTransaction call in the finally block commits the work or
 * rolls it back.
 */
public class UBGroupSettingsDB extends SQLiteOpenHelper
{
    // debugging data
    private static final String UB_GROUPSETTING_TAG = "UB_UserSetting";

    /**
     * Request parameters for one sync round. createSyncInfo(Context) fills the four strings, and
     * the caller must set syncAction before passing it to syncGroupSetting.
     */
    public static class SyncInfo
    {
        public String baseurl = null,
                      customerKey = null,
                      platform = null,
                      creatorId = null;

        /**
         * Selects the branch taken in the sync callback. It is left null until the caller assigns
         * it.
         */
        public SyncAction syncAction = null;
    }

    private static final String DB_NAME = "gset.db";
    private static final int DB_VERSION = 1;

    private static final String COL_KEY = "key",
                                COL_NAME = "name",
                                COL_VALUE = "value",
                                COL_SYNC_TIME = "last_sync_time",
                                COL_TYPE = "type";

    /**
     * first_time downloads and replaces all settings. key only compares the server's sync key with
     * the stored one.
     */
    protected enum SyncAction
    {
        first_time, key
    }
    /**
     * Constant names double as table names through name(), so renaming a constant renames the
     * table in every query.
     */
    private enum GroupSettingsTable {
        db_props,
        group_settings
    }

    private static UBGroupSettingsDB instance = null;
    /**
     * Synchronized so that concurrent first calls create one helper. The application context is
     * kept so that no Activity is held by the static field.
     */
    public static synchronized UBGroupSettingsDB getInstance(Context context){
        if(instance == null){
            instance = new UBGroupSettingsDB(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The database name is the app private data directory from UBActivity joined directly with
     * gset.db, so the directory string must end with a separator.
     */
    private UBGroupSettingsDB(Context context){
        super(context, UBActivity.getAppPrivateDataDir(context)+DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs on every open before onCreate or onUpgrade, so the foreign-key setting applies to each
     * connection.
     */
    public void onConfigure(SQLiteDatabase db_w){
        super.onConfigure(db_w);
        db_w.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db_w){
        // db_props has no key constraint. updateOrInsert with an empty where clause keeps it to
        // one row by updating whatever rows exist instead of inserting again.
        String create_db_props = String.format("CREATE TABLE %s (" +
                                               "%s TEXT, " +
                                               "%s INTEGER)",
                                               GroupSettingsTable.db_props.name(),
                                               COL_KEY,
                                               COL_SYNC_TIME);

        // The UNIQUE (type, name) pair makes a second insert of the same pair fail.
        // addGroupSetting avoids this by updating the existing row first.
        String create_group_settings = String.format("CREATE TABLE %s ("+
                                                    "%s INTEGER," +
                                                    " %s TEXT," +
                                                    " %s TEXT," +
                                                    " UNIQUE (%s, %s))",
                                                    GroupSettingsTable.group_settings.name(),
                                                    COL_TYPE,
                                                    COL_NAME,
                                                    COL_VALUE,
                                                    COL_TYPE,
                                                    COL_NAME);
        db_w.execSQL(create_db_props);
        db_w.execSQL(create_group_settings);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db_w,int oldVersion, int newVersion)
    {
        // When versions differ, both tables are dropped and rebuilt. The stored key, sync time and
        // settings are lost, so the next groupSettingSync does a first-time download.
        if(oldVersion != newVersion){
            db_w.execSQL("DROP TABLE IF EXISTS "+GroupSettingsTable.db_props.name());
            db_w.execSQL("DROP TABLE IF EXISTS "+GroupSettingsTable.group_settings.name());
            onCreate(db_w);
        }
    }


    //public//
    public boolean clearGroupSettingsKey()
    {
        // An empty key makes groupSettingSync treat the next sync as a first-time download.
        return setGroupSettingsKey("");
    }

    //private//
    private boolean setGroupSettingsKey(String key)
    {
        boolean success = true;
        SQLiteDatabase db_w = null;
        try{
            db_w = this.getWritableDatabase();
            db_w.beginTransaction();
            
            ContentValues cv = new ContentValues();
            cv.put(COL_KEY, key);
            // The empty where clause makes updateOrInsert update every db_props row when one
            // exists, and insert only into an empty table. A row created first by setLastSyncTime
            // has a null key until this runs.
            this.updateOrInsert(db_w, GroupSettingsTable.db_props.name(), cv, "");
            try
            { db_w.setTransactionSuccessful(); }
            catch(IllegalStateException ex)
            {/**/}
        }
        catch (Exception e)
        {
            success = false;
            Log.e(UB_GROUPSETTING_TAG, "error while trying to insert or update key: " + key + ", " + e.toString());
        }
        finally
        {
            // db_w stays null when getWritableDatabase throws, and then there is no transaction to
            // end.
            if(db_w != null)
            {
                try
                { db_w.endTransaction(); }
                catch(IllegalStateException ex)
                {/**/}
            }
        }
        return success;
    }

    /**
     * Reads the key from the first db_props row. Returns "" when the table is empty or the query
     * fails, but returns null when the row exists with no key stored.
     */
    private String getGroupSettingsKey()
    {
        String key = "";
        SQLiteDatabase db_r = this.getReadableDatabase();
        Cursor c = null; 
        try
        {
            c = db_r.rawQuery(String.format("SELECT %s FROM %s", COL_KEY, GroupSettingsTable.db_props.name()), null);

            if(c != null)
            {
                // moveToFirst is false on an empty table, leaving the "" default.
                if(c.moveToFirst())
                {
                    int col = c.getColumnIndex(COL_KEY);
                    key = c.getString(col);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(UB_GROUPSETTING_TAG, "error while trying to get db GroupSettings key, " + e.toString());
        }
        finally
        {
            if(c != null)
            { c.close(); }
        }
        return key;
    }


    /**
     * Writes the time into the single db_props row without touching its key column, using the same
     * update-or-insert rule as setGroupSettingsKey.
     */
    private boolean setLastSyncTime(long milliseconds)
    {
        final String TAG = UB_GROUPSETTING_TAG;
        boolean success = true;
        SQLiteDatabase db_w = null;
        try{
            db_w = this.getWritableDatabase();
            db_w.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put(COL_SYNC_TIME, milliseconds);
            this.updateOrInsert(db_w, GroupSettingsTable.db_props.name(), cv, "");
            try
            { db_w.setTransactionSuccessful(); }
            catch(IllegalStateException ex)
            {/**/}
        }
        catch (Exception e)
        {
            success = false;
            Log.e(TAG, "error while trying to insert or update sync time: " + milliseconds + ", " + e.toString());
        }
        finally
        {
            if(db_w != null)
            {
                try
                { db_w.endTransaction(); }
                catch(IllegalStateException ex)
                {/**/}
            }
        }
        return success;
    }

    /**
     * Returns -1 when db_props has no row or the query throws. Otherwise it returns the value
     * stored by setLastSyncTime.
     */
    private long getLastSyncTime()
    {
        long syncTime = -1;
        SQLiteDatabase db_r = this.getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db_r.rawQuery(String.format("SELECT %s FROM %s", COL_SYNC_TIME, GroupSettingsTable.db_props.name()), null);

            if(c != null)
            {
                if(c.moveToFirst())
                {
                    int col = c.getColumnIndex(COL_SYNC_TIME);
                    syncTime = c.getLong(col);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(UB_GROUPSETTING_TAG, "error while trying to get db last sync time, " + e.toString());
        }
        finally
        {
            if(c != null)
            { c.close(); }
        }
        return syncTime;
    }

    /**
     * Writes one setting, replacing the value of an existing row with the same type and name.
     * Returns false, with the transaction rolled back, if the insert or update throws.
     */
    private boolean addGroupSetting(UBUserSetting userSetting) throws IllegalArgumentException
    {
        boolean result = true;
        SQLiteDatabase db_w = null;
        try
        {
            db_w = this.getWritableDatabase();
            db_w.beginTransaction();

            ContentValues cv = new ContentValues();
            int type = userSetting.getType();
            String name = userSetting.getName();

            cv.put(COL_TYPE, type);
            cv.put(COL_NAME, name);
            cv.put(COL_VALUE, userSetting.getValue());

            // sqlEscapeString quotes the name and doubles any quote in it. For example, type 3 and
            // name it's give type=3 AND name='it''s'. String.valueOf turns a null name into the
            // text null.
            String whereClause = String.format("%s=%d AND %s=%s", COL_TYPE, type, COL_NAME, DatabaseUtils.sqlEscapeString(String.valueOf(name)));
            // The same clause selects the row to update, so an existing (type, name) pair keeps
            // one row and only its value changes.
            this.updateOrInsert(db_w, GroupSettingsTable.group_settings.name(), cv, whereClause);
            try
            { db_w.setTransactionSuccessful(); }
            catch(IllegalStateException ex)
            {/**/}
        }
        catch(Exception e)
        {
            result = false;
            Log.e(UB_GROUPSETTING_TAG, "error while trying to insert group setting: " + userSetting + ", " + e.toString());
        }
        finally
        {
            if(db_w != null)
            {
                try
                { db_w.endTransaction(); }
                catch(IllegalStateException ex)
                {/**/}
            }
        }
        return result;
    }

    /**
     * Counts the rows that match whereClause, then updates all of them or inserts cv when none
     * match. insertOrThrow raises SQLException on failure, which goes up to the caller's catch so
     * the transaction is not marked successful.
     */
    private void updateOrInsert(SQLiteDatabase db_w, String tableName, ContentValues cv, String whereClause) throws SQLException
    {
        String whereStmt =  "";
        // A null or empty clause selects the whole table. update is then given the same empty
        // clause, so it changes every row.
        if(whereClause != null && whereClause.length() != 0)
            whereStmt = " WHERE " + whereClause;

        String rawQ = String.format("SELECT * FROM %s%s", tableName, whereStmt);
        Cursor c = db_w.rawQuery(rawQ, null);
        if(c != null)
        {   
            c.moveToFirst();
            int count = c.getCount();
            
            c.close();
            // With an empty clause, any existing row leads to an update. This is what keeps
            // db_props at one row.
            if(count > 0)
            {   db_w.update(tableName, cv, whereClause, null); }
            else
            {   db_w.insertOrThrow(tableName, null, cv); }
        }
    }

    /**
     * Returns 0 when no rows match or the query fails.
     */
    public int getNumSettingsOfType(int type)
    {
        int count = 0;
        String whereClause = String.format(" WHERE %s=%d", COL_TYPE, type);

        SQLiteDatabase db_r = this.getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db_r.rawQuery(String.format("SELECT * FROM %s%s", GroupSettingsTable.group_settings.name(), whereClause), null);
            if(c != null)
            {
                // getCount is read only after moveToFirst succeeds, so an empty result keeps count
                // at 0.
                if(c.moveToFirst())
                { count = c.getCount(); }
            }
        }
        catch(Exception e)
        {
            Log.d(UB_GROUPSETTING_TAG, "error while trying to get db groupSettings count, type: " + type + ", " + e.toString());
        }
        finally
        {
            if(c != null)
            { c.close(); }
        }

        return count;
    }

    /**
     * Type -1 and a null name act as wildcards. Type 3 with a null name gives WHERE type=3, and -1
     * with null gives no WHERE, returning all settings. Returns an empty list on no match or
     * error.
     */
    public List<UBUserSetting> getSettingsOfTypeAndName(int type, String name)
    {
        List<UBUserSetting> settings = new ArrayList<>();
        String whereClause = "";
        if(type != -1 && name != null)
        { whereClause = String.format(" WHERE %s=%d AND %s=%s", COL_TYPE, type, COL_NAME, DatabaseUtils.sqlEscapeString(name));}
        else if(type != -1)
        { whereClause = String.format(" WHERE %s=%d", COL_TYPE, type); }
        else if(name != null)
        { whereClause = String.format(" WHERE %s=%s", COL_NAME, DatabaseUtils.sqlEscapeString(name)); }

        SQLiteDatabase db_r = this.getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db_r.rawQuery(String.format("SELECT * FROM %s%s", GroupSettingsTable.group_settings.name(), whereClause), null);
            if(c != null)
            {
                if(c.moveToFirst())
                {
                    do
                    {
                        int typeCol = c.getColumnIndex(COL_TYPE);
                        int nameCol = c.getColumnIndex(COL_NAME);
                        int valueCol = c.getColumnIndex(COL_VALUE);
                        int tipe = c.getInt(typeCol);
                        String nm =  c.getString(nameCol);
                        String vl =  c.getString(valueCol);

                        settings.add(new UBUserSetting(tipe, nm, vl));
                    }while(c.moveToNext());
                }
            }
        }
        catch(Exception e)
        {
            Log.d(UB_GROUPSETTING_TAG, "error while trying to get db groupSettings, type: " + type + ", " + e.toString());
        }
        finally
        {
            if(c != null)
            { c.close(); }
        }

        return settings;
    }

    /**
     * Empties only group_settings. db_props, with the key and sync time, is left as is. Only
     * SQLiteException is caught here.
     */
    public boolean deleteTable()
    {
        SQLiteDatabase db_w = null;
        boolean success = true;
        try
        {
            db_w = this.getWritableDatabase();
            db_w.beginTransaction();

            db_w.delete(GroupSettingsTable.group_settings.name(), null, null);
            try
            { db_w.setTransactionSuccessful(); }
            catch(IllegalStateException ex)
            {/**/}
        }
        catch(SQLiteException e)
        {
            Log.d(UB_GROUPSETTING_TAG, "error while trying to delete table: " + e.toString());
            success = false;
        }
        finally
        {
            if(db_w != null)
            {
                try
                { db_w.endTransaction(); }
                catch(IllegalStateException ex)
                {/**/}
            }
        }
        return success;
    }

    /**
     * Runs one sync round. UBGroupSettingSync replies through a Handler built here with the
     * Handler(Callback) constructor, so the reply is handled on the calling thread's Looper, which
     * that thread must have. A key round can start a first_time round from inside its own
     * callback.
     */
    private void syncGroupSetting(final SyncInfo syncInfo, final Handler postSync_handler, final int[] userSyncResults, String syncerAppPrivateDataDir)
    {
        final String TAG = UB_GROUPSETTING_TAG;
        UBGroupSettingSync.getUBGroupSettingSync().sync(syncInfo, syncerAppPrivateDataDir, new Handler(new Handler.Callback()
        {
            public synchronized boolean handleMessage(Message msg)
            {
                // true means another round was started and will report, so this reply must not
                // notify postSync_handler.
                boolean penultimate = true;
                int failed = 1;// default failure
                int succeeded = 0;
                if(msg != null)
                {
                    Bundle b = msg.getData();
                    if(b != null)
                    {
                        UBGroupSettingSync.InfoFromServer ifs = b.getParcelable("infofromserver");
                        if(ifs != null)
                        {
                            Log.i(TAG, "sync callback, ifs: " + ifs.toString());
                            Log.i(TAG, " syncAction: " + syncInfo.syncAction);
                            switch(syncInfo.syncAction)
                            {
                                case key:
                                    String dbKey = getGroupSettingsKey();
                                    String syKey = ifs.getGroupSyncKey();
                                    Log.i(TAG, " dbKey: " + dbKey);
                                    Log.i(TAG, " syKey: " + syKey);
                                    // A changed or missing stored key starts a first_time round
                                    // with a copy of syncInfo. penultimate stays true, so only
                                    // that nested round's callback posts to postSync_handler.
                                    if(!dbKey.equals(syKey))
                                    {
                                        SyncInfo nextSyncInfo = createSyncInfo(syncInfo);
                                        nextSyncInfo.syncAction = SyncAction.first_time;
                                        syncGroupSetting(nextSyncInfo, postSync_handler, userSyncResults, syncerAppPrivateDataDir);
                                    }
                                    else
                                    {
                                        // Keys match, so the stored settings are current. This
                                        // reports failed=0, succeeded=1 without rewriting
                                        // anything.
                                        penultimate = false;
                                        failed = 0;
                                        succeeded = 1;
                                    }
                                    break;
                                // Stores the new key, replaces all settings, then records the
                                // current time. Each write runs in its own transaction, so a
                                // failure in one does not undo the others. The result reported is
                                // failed=0, succeeded=0.
                                case first_time:
                                    setGroupSettingsKey(ifs.getGroupSyncKey());
                                    rewriteDB(ifs.getGroupSettings());
                                    setLastSyncTime(System.currentTimeMillis());
                                    penultimate = false;
                                    failed = 0;
                                    succeeded = 0;
                                    break;
                            }
                        }
                        else
                        {
                            // The reply has a data bundle but no infofromserver entry. This
                            // reports failed=1, succeeded=1.
                            Log.e(TAG, "sync callback, ifs is null");
                            penultimate = false;
                            failed = 1;
                            succeeded = 1;
                        }
                    }
                    else
                    {
                        // With no data bundle, msg.obj is read as the error text, and it must be a
                        // String for the cast to work.
                        if(msg.obj != null)
                        { Log.e(TAG, "sync callback, failed to sync group setting, error: " + (String)msg.obj); }
                        else
                        { Log.e(TAG, "sync callback, msg.obj is null"); }
                        penultimate = false;
                        failed = 1;
                        succeeded = 1;
                    }
                }
                else
                {
                    Log.e(TAG, "sync callback, msg is null");
                    penultimate = false;
                    failed = 1;
                    succeeded = 1;
                }

                // The outcome goes to postSync_handler in arg1 (failed) and arg2 (succeeded). The
                // caller's userSyncResults array travels back in obj, and the server info is
                // copied into the data bundle when present.
                if(!penultimate && postSync_handler != null)
                {
                    Bundle b = msg.getData();
                    Message _msg = new Message();
                    _msg.arg1 = failed; _msg.arg2 = succeeded; _msg.obj = userSyncResults;
                    if(b != null)
                    { _msg.getData().putParcelable("infofromserver", b.getParcelable("infofromserver")); }
                    postSync_handler.sendMessage(_msg);
                }
                return false;
            }
        }));
    }

    /**
     * Deletes every stored setting first, then adds one row per JSON string. An entry that fails
     * to parse is logged and skipped, so a bad string drops that setting without stopping the
     * rest.
     */
    private void rewriteDB(List<String> settings)
    {
        final String TAG = UB_GROUPSETTING_TAG;
        deleteTable();
        Log.i(TAG, "rewriteDB, groupSettingStrings len: " + settings.size());
        for(String setStr : settings)
        {
            JSONObject settingJSON;
            try
            {
                settingJSON = new JSONObject(setStr);
                UBUserSetting gs = new UBUserSetting(settingJSON);
                Log.i(TAG, " " + gs.toString());
                addGroupSetting(gs);
            }
            catch (JSONException e)
            { Log.e(TAG, "rewriteDB, json exception, settingJSON: " + setStr + " error: " + e.toString()); }
        }
    }

    /**
     * Entry point. An empty or null stored key means no full download has been recorded, so
     * first_time is chosen. Otherwise a key round checks whether the server's settings changed.
     */
    public void groupSettingSync(Context context, final Handler postSync_handler, final int[] userSyncResults, String syncerAppPrivateDataDir)
    {
        SyncInfo syncInfo = createSyncInfo(context);
        // with a stored key verify it first, otherwise do a full first-time sync
        String groupSettongsKey = getGroupSettingsKey();
        if(groupSettongsKey == null || groupSettongsKey.length() == 0)
        {
            syncInfo.syncAction = SyncAction.first_time;
            syncGroupSetting(syncInfo, postSync_handler, userSyncResults, syncerAppPrivateDataDir);
        }
        else// sync the key first
        {
            syncInfo.syncAction = SyncAction.key;
            syncGroupSetting(syncInfo, postSync_handler, userSyncResults, syncerAppPrivateDataDir);
        }
    }

    /**
     * Returns the smallest integer value among the sync_interval settings, capped at 12. For
     * example, values 24 and 6 give 6, a single 24 gives 12, and values that do not parse are
     * skipped.
     */
    public int getSyncInterval()
    {
        final String TAG = UB_GROUPSETTING_TAG;
        int syncInterval = 12;

        List<UBUserSetting> settings = getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.sync_interval.ordinal(), null);
        for(UBUserSetting gs : settings)
        {
            int dsi = -1;
            try
            {
                dsi = Integer.parseInt(gs.getValue());
                // Only values below the current minimum replace it, so the default of 12 is also
                // the upper limit.
                if(dsi < syncInterval) syncInterval = dsi;
            }
            catch(NumberFormatException nfe)
            { Log.e(TAG, "getSyncInterval, nfe: " + nfe.toString()); }
        }
        return syncInterval;
    }

    /**
     * Gathers the base URL, customer key, platform and creator id for a new request. syncAction is
     * left null.
     */
    public static SyncInfo createSyncInfo(Context context)
    {
        SyncInfo si = new SyncInfo();
        PropsLoader pl = PropsLoader.getProperties(context);
        si.baseurl = pl.getBaseUrl(context);
        si.customerKey = pl.getCustomerKey();
        si.platform = UBActivity.getPlatform(context);
        si.creatorId = PropsLoader.getCreatorId(context);

        return si;
    }

    /**
     * Copies the four request strings but not syncAction, so the caller must set the action for
     * the next round.
     */
    public static SyncInfo createSyncInfo(SyncInfo syncInfo)
    {
        SyncInfo si = new SyncInfo();
        si.baseurl = syncInfo.baseurl;
        si.customerKey = syncInfo.customerKey;
        si.platform = syncInfo.platform;
        si.creatorId = syncInfo.creatorId;

        return si;
    }
    
    /**
     * Drops the shared helper so that the next getInstance call builds a new one.
     */
    public static void resetInstance()
    { instance = null; }
}
