package com.quanetix.android.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Forms submitted inside records, kept on the device until a sync sends them to the server.
 * Kept in keep.db, table keep(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,
 * catcode INTEGER, rec_code TEXT, bundle_res_id TEXT, time INTEGER). Each is sent as a form
 * POST to BASE + "app/keepapi" (ck, pid, url, catcode, rec, res, date in UTC); a reply with
 * status 1 deletes it here.
 */
public class KeepDB {

    private static final String TAG = "UB_KeepDB";
    private static final String DB_NAME = "keep.db";
    private static final String API = "/keepapi";
    private static final Object LOCK = new Object();
    private static final Object SEND_LOCK = new Object();

    public KeepDB() {
    }

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(UBActivity.getAppPrivateDataDir(context) + DB_NAME), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS keep (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
                + "catcode INTEGER, rec_code TEXT, bundle_res_id TEXT, time INTEGER)");
        return db;
    }

    /**
     * Keeps a submitted form; with sendNow it is also sent at once, off the calling thread, to
     * the server the app syncs with. Throws if the database cannot be written.
     */
    public void storeEntryInDB(Activity activity, KeepRec rec, boolean sendNow) {
        final Context context = activity.getApplicationContext();
        synchronized (LOCK) {
            SQLiteDatabase db = open(context);
            try {
                ContentValues values = new ContentValues();
                values.put("url", rec.getUrl());
                values.put("catcode", rec.getCatCode());
                values.put("rec_code", rec.getRecCode());
                values.put("bundle_res_id", rec.getBundleResId());
                values.put("time", rec.getTime());
                db.insertOrThrow("keep", null, values);
            } finally {
                db.close();
            }
        }
        if (sendNow) {
            final PropsLoader props = PropsLoader.getProperties(context);
            new Thread(new Runnable() {
                public void run() {
                    send(context, props.getBaseUrl(context), props.getCustomerKey(),
                            UBActivity.getPartnerId(context));
                }
            }).start();
        }
    }

    /**
     * Sends every kept form, oldest first, and deletes each one the server accepts. Stops at the
     * first failure, so the rest wait for the next sync. Does nothing without a customer key.
     */
    public void send(Context context, String baseUrl, String ck, String partnerId) {
        if (ck == null || ck.length() == 0)
            return;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        synchronized (SEND_LOCK) {
            ArrayList<KeepRec> recs;
            synchronized (LOCK) {
                recs = getEntries(context);
            }
            for (KeepRec rec : recs) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ck", ck);
                params.put("pid", partnerId == null ? "" : partnerId);
                params.put("url", rec.getUrl());
                params.put("catcode", Integer.toString(rec.getCatCode()));
                params.put("rec", rec.getRecCode() == null ? "" : rec.getRecCode());
                params.put("res", rec.getBundleResId() == null ? "" : rec.getBundleResId());
                params.put("date", fmt.format(new Date(rec.getTime())));
                int status = 0;
                try {
                    String reply = HttpConnectivity.httpPost(baseUrl + UBActivity.getMainServletName() + API, params);
                    status = reply.length() == 0 ? 0 : new JSONObject(reply).optInt("status", 0);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "send: " + e);
                }
                if (status != 1)
                    return;
                synchronized (LOCK) {
                    delete(context, rec.getTime(), rec.getUrl());
                }
            }
        }
    }

    private ArrayList<KeepRec> getEntries(Context context) {
        ArrayList<KeepRec> recs = new ArrayList<>();
        SQLiteDatabase db = open(context);
        try (Cursor c = db.rawQuery("SELECT url, catcode, rec_code, bundle_res_id, time FROM keep ORDER BY id", null)) {
            while (c.moveToNext()) {
                recs.add(new KeepRec(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getLong(4)));
            }
        } finally {
            db.close();
        }
        return recs;
    }

    private void delete(Context context, long time, String url) {
        SQLiteDatabase db = open(context);
        try {
            db.delete("keep", "time = ? AND url = ?", new String[]{Long.toString(time), url});
        } finally {
            db.close();
        }
    }
}
