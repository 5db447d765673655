package com.quanetix.android.sync;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CategoriesDB.ColumnNameCatInfo;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Downloads, in the background, each category whose cat_info status is 0 (to download) into the
 * loading folder as "<catCode>.db" and marks it 1 (downloaded, to be moved in by CategoriesDB,
 * at once while the home screen is active). Progress goes to the registered client as what 3
 * (arg1 = percent, CAT_CODE_BACK = category; 100 once moved in); when all are done the client
 * gets what 2 and the service stops.
 */
public class UpdateService extends Service {

    private static final String TAG = "UB_UpdateService";
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * arg1 is 1 while the home screen is showing and 0 otherwise.
     */
    public static final int MSG_ACTIVITY_ACTIVE = 9;

    private Messenger client;
    /**
     * Written on the main looper and read by the download thread. It starts as true, so a run
     * counts the screen as showing until the screen says otherwise.
     */
    private volatile boolean activityIsActive = true;
    /**
     * Touched only on the main looper. Only the first registration starts downloads; later ones
     * only replace the client.
     */
    private boolean threadStarted = false;

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            // On the main looper, so handleMessage and threadStarted need no lock.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    client = msg.replyTo;
                    Bundle b = msg.getData();
                    if (!threadStarted) {
                        threadStarted = true;
                        startDownloads(b.getString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name()),
                                b.getString(UpdateServiceConnection.BundleValues.DATA_DIR.name()),
                                b.getString(UpdateServiceConnection.BundleValues.BASE_URL.name()));
                    }
                    break;
                case MSG_ACTIVITY_ACTIVE:
                    activityIsActive = msg.arg1 == 1;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted if killed. Downloads start only when a client binds and registers.
        return START_NOT_STICKY;
    }

    // category codes and versions waiting for download
    private ArrayList<int[]> getPending(String dataDir) {
        ArrayList<int[]> pending = new ArrayList<int[]>();
        // dataDir must end with a separator, because the name is appended directly.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + CategoriesDB.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        // Only rows with status 0 (waiting to download) are picked up.
        Cursor c = db.query(CategoriesDB.DB_TABLE_NAME_CATS_INFO,
                new String[]{ColumnNameCatInfo.catcode.name(), ColumnNameCatInfo.live_version.name()},
                ColumnNameCatInfo.status.name() + "=?", new String[]{"0"}, null, null, null);
        // Each entry is {catcode, live_version}.
        while (c.moveToNext())
            pending.add(new int[]{c.getInt(0), c.getInt(1)});
        c.close();
        db.close();
        return pending;
    }

    private void startDownloads(final String customerKey, final String dataDir, final String baseUrl) {
        // The client is captured here, so progress goes to the client that started the run. The
        // final what 2 goes to whichever client is registered at the end.
        final UpdateStatus status = new UpdateStatus(client);
        new Thread(new Runnable() {
            public void run() {
                String loadingDir = UBActivity.getLoadingDir(dataDir);
                // If the folder can't be made, the FileOutputStream fails and the category counts
                // as failed.
                new File(loadingDir).mkdirs();
                for (int[] cat : getPending(dataDir)) {
                    String url = baseUrl + SyncService.BASE_URL_DB_APPEND + "/profile?key=" + customerKey
                            + "&type=cat&id=" + cat[0] + "&ver=" + cat[1];
                    File file = new File(loadingDir + cat[0] + ".db");
                    boolean ok;
                    // The stream closes before the status update and the move, so the move only
                    // ever sees a complete file.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        ok = PalmHelper.readBinaryUrlToFile(fos, url, status, cat[0], false);
                    } catch (Exception e) {
                        // Any exception, from open, download or close, counts as a failure.
                        ok = false;
                    }
                    if (ok) {
                        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(UpdateService.this);
                        // Marked 1 before the move. If the move doesn't happen now, the row still
                        // shows as downloaded for the home screen to move in later.
                        catsDB.updateCatInfoStatus("" + cat[0], 1);
                        // while the home screen shows, the category moves in at once and its row
                        // becomes clickable at 100%; else the home screen moves it in when it shows
                        if (activityIsActive && catsDB.moveFromLoadingDir(UpdateService.this, "" + cat[0]))
                            status.setProg(cat[0], 100);
                    } else {
                        Log.e(TAG, "download failed: " + url);
                        // The partial file is removed. Status stays 0, so the next run downloads
                        // it again.
                        file.delete();
                    }
                }
                // The user is notified only when the home screen isn't showing at the end.
                if (!activityIsActive)
                    UBActivity.sendNotif(UpdateService.this, SyncService.NOTIFICATION_ID, R.mipmap.ic_launcher,
                            getString(R.string.app_name), getString(R.string.is_done_updating), null, true);
                try {
                    if (client != null)
                        client.send(Message.obtain(null, MSG_UNREGISTER_CLIENT));
                } catch (RemoteException e) {
                    Log.e(TAG, "client gone: " + e);
                }
                stopSelf();
            }
        }).start();
    }
}
