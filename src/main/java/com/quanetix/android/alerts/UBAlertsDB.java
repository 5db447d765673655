/*
 * Stores alerts in a single SQLite table through one process-wide helper instance.
 * copyAlertsFromGroupSettings is the main feed: it reads alert entries from the group settings
 * store, drops any whose id, type or catcode the user has hidden in the user settings store, and
 * replaces the whole table with the rest. Readers query all rows or rows matching an id and type,
 * rebuild UBAlert objects from the cursor and sort them by type ordinal. A static flag makes the
 * count and query methods return a built-in sample list instead of the table, and
 * populateDBWithSamples writes that list into the table.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UBAlertsDB extends SQLiteOpenHelper {


    /**
     * The constant's name is used as the table name in every statement.
     */
    private enum AlertsTable { alerts }

    /**
     * onUpgrade drops and recreates the table on any version change, so raising this discards all
     * stored alerts.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "alerts.db";

    /**
     * Built from the application context; resetInstance clears it so the next getInstance opens a
     * new helper.
     */
    private static UBAlertsDB instance = null;

    /**
     * When true, getNumAlerts and getAlertsOfTypeAndName ignore the table and answer from
     * getFakeAlerts.
     */
    private static boolean USE_FAKE_ALERTS = false;

    public static synchronized UBAlertsDB getInstance(Context c) {
        // Synchronized lazy creation ensures threads share one helper and therefore one database
        // connection pool.
        if (instance == null)
            instance = new UBAlertsDB(c.getApplicationContext());
        return instance;
    }

    private UBAlertsDB(Context context) {
        // The name passed is a full path under the directory that UBActivity reports as the app's
        // private data directory.
        super(context, UBActivity.getAppPrivateDataDir(context) + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Turns on foreign key enforcement for each connection; the alerts table itself declares
        // no keys.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Yields e.g. "CREATE TABLE alerts (id INTEGER,type INTEGER, path TEXT, ...)"; there is no
        // primary key, so uniqueness of id and type depends on addAlertToDB's lookup.
        String createStr = String.format("CREATE TABLE %s (%s)", AlertsTable.alerts.name(), UBAlert.getTableCreateStr());

        // A failure is only logged, leaving the database without the alerts table.
        try {
            db.execSQL(createStr);
        } catch (Exception e) {
            Log.e("UB_UserSetting", "error in onCreate of UBAlertsDB, table create str: " + UBAlert.getTableCreateStr() + ", " + e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + AlertsTable.alerts.name());
            onCreate(db);
        }
    }

    // updates the row matching the alert's id and type, or inserts a new one
    private boolean addAlertToDB (UBAlert alert) throws IllegalArgumentException {
        boolean retVal = false;
        SQLiteDatabase db = getWritableDatabase();
        // The lookup and the write share one transaction so they commit together; if an exception
        // skips setTransactionSuccessful, endTransaction rolls both back.
        db.beginTransaction();
        try {
            ContentValues values = alert.getContentValues();
            // An id and type of -1 give an empty condition, which updateOrInsert treats as
            // matching every row.
            String whereText = alert.getWhereTypeName();
            updateOrInsert(db, AlertsTable.alerts.name(), values, whereText);
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ignored) {
            }
            // Reached only when updateOrInsert threw nothing.
            retVal = true;
        } catch (Exception e) {
            Log.e("UB_UserSetting", "error while trying to insert or update alert: " + alert + ", " + e.toString());
        } finally {
            db.endTransaction();
        }

        return retVal;
    }

    /**
     * Counts matching rows first: any match makes the update write the same values into all of
     * them, no match inserts one row. insertOrThrow lets an insert failure reach the caller's
     * catch.
     */
    private void updateOrInsert(SQLiteDatabase db, String table, ContentValues values, String where) throws SQLException {
        String checkStr = String.format("SELECT * FROM %s%s", table, where == null || where.length() == 0 ? "" : " WHERE " + where);
        Cursor cursor = db.rawQuery(checkStr, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                db.update(table, values, where, null);
            }
            else {
                db.insertOrThrow(table, null, values);
            }
        }
    }

    /**
     * The delete commits in its own transaction before the inserts begin, so if every insert fails
     * the table is left empty.
     */
    private void insertMultipleAlerts (ArrayList<UBAlert> alerts) {
        // this will blow away any current table contents and insert the alerts
        deleteTableContents(AlertsTable.alerts);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (UBAlert alert : alerts) {
                // Each insert has its own try, so one bad alert is logged and skipped while the
                // rest still commit in the shared transaction.
                try {
                    ContentValues values = alert.getContentValues();
                    db.insertOrThrow(AlertsTable.alerts.name(), null, values);
                    try {
                        db.setTransactionSuccessful();
                    } catch (IllegalStateException ignored) {
                        // already marked successful by an earlier insert
                    }
                } catch (Exception e) {
                    Log.e("UB_UserSetting", "insertMultipleAlerts, error while trying to insert alert: " + alert + ", " + e.toString());
                }
            }
        } finally {
            db.endTransaction();
        }
    }

    public int getNumAlerts () {
        if (USE_FAKE_ALERTS) return getFakeAlerts().size();

        // The count is the cursor size of a full SELECT; an empty table leaves 0 because
        // moveToFirst returns false.
        int numAlerts = 0;
        SQLiteDatabase db = getReadableDatabase();
        String queryStr = String.format("SELECT * FROM %s", AlertsTable.alerts.name());

        Cursor cursor = db.rawQuery(queryStr, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                numAlerts = cursor.getCount();
            }
        } catch (Exception e) {
            Log.d("UB_UserSetting", "error while trying to get db alert count, " + e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return numAlerts;
    }

    public List<UBAlert> getAlertsOfTypeAndName(int id, int type) {
        // In sample mode the id and type filter is ignored and the whole sample list comes back.
        if (USE_FAKE_ALERTS) return getFakeAlerts();
        List<UBAlert> retAlerts = new ArrayList<>();
        String cond = UBAlert.getWhereTypeName(id, type);
        // Passing -1 for both id and type gives no WHERE clause, so all rows are returned.
        String whereStr = cond.length() > 0 ? " WHERE " + cond : cond;

        String queryStr = String.format("SELECT * FROM %s%s", AlertsTable.alerts.name(), whereStr);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(queryStr, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UBAlert alert = new UBAlert(cursor);
                    retAlerts.add(alert);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("UB_UserSetting", "error while trying to get db alert, id: " + id + ", " + e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        // Orders by type ordinal, e.g. urgent_doc (1) before doc (2) before product (7);
        // Collections.sort is stable, so rows of equal type keep cursor order.
        Collections.sort(retAlerts, new Comparator<UBAlert>() {
            @Override
            public int compare(UBAlert o1, UBAlert o2) {
                return o1.getType().ordinal() - o2.getType().ordinal();
            }
        });

        return retAlerts;
    }

    /**
     * True once any alert has a positive catcode or is a product alert, since
     * getAlertTypeDescription returns -1 only for the others.
     */
    public boolean areThereAlertTypeGroups(Activity c) {
        boolean areThereGroups = false;
        List<UBAlert> alerts = getAlertsOfTypeAndName(-1, -1);
        for (UBAlert alert : alerts) {
            int catcode = alert.getAlertTypeDescription(c, null, false);
            if (catcode != -1) {
                areThereGroups = true;
                break;
            }
        }
        return areThereGroups;
    }

    /**
     * Deletes every row but keeps the table; returns false only if SQLite threw.
     */
    private boolean deleteTableContents (AlertsTable table) {
        boolean retVal = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table.name(), null, null);
            retVal = true;
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ignored) {
            }
        } catch (SQLiteException e) {
            Log.d("UB_UserSetting", "error while trying to delete table: " + e.toString());
        } finally {
            db.endTransaction();
        }

        return retVal;
    }

    public static void copyAlertsFromGroupSettings (Context c) {
        UBAlertsDB alertsDB = getInstance(c);
        UBGroupSettingsDB gSetDB = UBGroupSettingsDB.getInstance(c);
        List<UBUserSetting> settings = gSetDB.getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.alert.ordinal(), null);

        // The dismissal sets are read once, before the loop, and applied to every group setting.
        HashSet<Integer> dismissedIDs = getDismissedAlertIDsFromUSetDB(c);
        HashSet<Integer> dismissedAlertTypes = getDismissedAlertTypesFromUSetDB(c);

        ArrayList<UBAlert> newAlerts = new ArrayList<>();

        for (UBUserSetting gSet : settings) {
            try {
                // The group setting name must parse as the alert id and its value as a JSON
                // object; a bad name or bad JSON logs and skips only that entry.
                int id = Integer.parseInt(gSet.getName());
                String valueStr = gSet.getValue();
                try {
                    JSONObject alertJson = new JSONObject(valueStr);
                    int type = alertJson.optInt("type", 0); // 0 is ordinal for AlertType.none
                    // Defaults to -1 when absent, the same value used for "no category" elsewhere.
                    int catcode = alertJson.optInt("catcode", -1);

                    // Hidden types and hidden catcodes share one set, so a hidden key 7 blocks
                    // product alerts and catcode-7 alerts alike.
                    boolean doNotAddAlert = dismissedAlertTypes.contains(type) || dismissedAlertTypes.contains(catcode) || dismissedIDs.contains(id);
                    if (!doNotAddAlert) {
                        UBAlert newAlert = gSet.createAlertFromValueJSON(id, type, catcode, alertJson);
                        if (newAlert != null) newAlerts.add(newAlert);
                    }
                } catch (JSONException e) {
                    Log.e("UB_UserSetting", "getAlertsFromGroupSettings, e: " + e.toString());
                }
            } catch (NumberFormatException e) {
                Log.e("UB_UserSetting", "getAlertsFromGroupSettings, e: " + e.toString());
            }
        }

        // Always replaces the table, so when every entry was skipped the table ends up empty.
        alertsDB.insertMultipleAlerts(newAlerts);
    }

    private static HashSet<Integer> getDismissedAlertIDsFromUSetDB(Context c) {
        // gets all "hide_alert" settings and returns the set of keys which have "true" or "hidden"
        // these can be used to filter alerts that are being transferred from the group_settings db
        HashSet<Integer> retIDs = new HashSet<>();

        UBUserSettingsDB settingsDB = UBUserSettingsDB.getInstance(c);
        List<UBUserSetting> hiddenIDSettings = settingsDB.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.hide_alert.ordinal(), null);
        for (UBUserSetting setting : hiddenIDSettings) {
            String keyName = setting.getName();
            String valueStr = setting.getValue();
            try {
                // Names that are not integers are logged and skipped; values other than "true" or
                // "hidden", such as "false", leave the id visible.
                int id = Integer.parseInt(keyName);
                if (valueStr != null && (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("hidden"))) {
                    retIDs.add(id);
                }
            } catch (NumberFormatException e) {
                Log.e("UB_UserSetting", "getDismissedAlertIDsFromUSetDB, could not format setting name: " + keyName);
            }
        }

        return retIDs;
    }

    public static HashSet<Integer> getDismissedAlertTypesFromUSetDB(Context c) {
        // gets all of the "hide_alert_type" lines and returns the set of keys which have "true" or "hidden"
        HashSet<Integer> retTypes = new HashSet<>();
        UBUserSettingsDB settingsDB = UBUserSettingsDB.getInstance(c);
        List<UBUserSetting> hiddenTypeSettings = settingsDB.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.hide_alert_type.ordinal(), null);
        for (UBUserSetting setting : hiddenTypeSettings) {
            String keyName = setting.getName();
            String valueStr = setting.getValue();
            try {
                // Keys are matched against both type ordinals and catcodes in
                // copyAlertsFromGroupSettings.
                int type = Integer.parseInt(keyName);
                if (valueStr != null && (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("hidden"))) {
                    retTypes.add(type);
                }
            } catch (NumberFormatException e) {
                Log.e("UB_UserSetting", "getDismissedAlertTypesFromUSetDB, could not format setting name: " + keyName);
            }
        }

        return retTypes;
    }

    /**
     * Goes through addAlertToDB, so running it again updates the rows with the same id and type
     * instead of adding duplicates.
     */
    public static void populateDBWithSamples(Context c) {
        UBAlertsDB alertsDB = getInstance(c);

        ArrayList<UBAlert> alerts = getFakeAlerts();

        for (UBAlert alert : alerts) {
            alertsDB.addAlertToDB(alert);
        }
    }

    /**
     * Builds a new list on each call, with urgent_doc, doc, external_web and product types and
     * catcodes of -1, 346, 539 and 0, so both branches of getAlertTypeDescription are exercised.
     */
    public static ArrayList<UBAlert> getFakeAlerts() {
        ArrayList<UBAlert> alerts = new ArrayList<>();

        UBAlert testAlert = new UBAlert(UBAlert.createFieldMap(1, UBAlert.AlertType.urgent_doc.ordinal(),
                "viewdb://catcode?id=2355044", "COVID-19 | What''s New",
                "Updated Tuesday, August 18, 2020 10:52 ET",
                "Cases of COVID-19 reported daily by European CDC have reached 22 million", "", "", false, -1, ""));

        alerts.add(testAlert);

        testAlert = new UBAlert(UBAlert.createFieldMap(125, UBAlert.AlertType.doc.ordinal(),
                "viewdb://catcode?id=2355056",
                "COVID-19 Vaccine News", "Updated: Tuesday, August 18, 2020 10:52 ET",
                "Two new Phase I/II trials published in leading medical journals. Putin approves a Russian vaccine not yet vetted in the literature",
                "", "https://media.example/apis/images/update_icon.png", false, 346, ""));

        alerts.add(testAlert);

        testAlert = new UBAlert(UBAlert.createFieldMap(126, UBAlert.AlertType.doc.ordinal(),
                "viewdb://catcode?id=734194",
                "Taber''s Word of the Day", "overcrowding",
                "(ō″vĕr-krowd′ing )   The act of filling past capacity or the state of being " +
                        "filled past capacity or comfort.   In geography, having more inhabitants in " +
                        "a region than can be supported locally with life''s necessities.   In health " +
                        "care facilities, …", "", "https://media.example/apis/images/tabers_icon.png",
                true, 539, ""));


        alerts.add(testAlert);

        testAlert = new UBAlert(UBAlert.createFieldMap(4, UBAlert.AlertType.external_web.ordinal(),
                "https://docs.google.com/forms/d/e/FORM_ID/viewform",
                "Sample University", "", "Pilot Program Survey", "", "", false, 0, ""));

        alerts.add(testAlert);

        testAlert = new UBAlert(UBAlert.createFieldMap(5, UBAlert.AlertType.product.ordinal(),
                "iap://db?in_app_anesthesia_mainbundle",
                "Buy Anesthesia Central", "", "Click to purchase products", "", "", false,
                0, ""));

        alerts.add(testAlert);

        return alerts;
    }

    public static void resetInstance() {
        // The next getInstance call builds a new helper.
        instance = null;
    }
}
