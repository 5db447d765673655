package com.quanetix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.UUID;

/**
 * Base of the app's activities, and the home of the helpers that they and the storage classes
 * share: where the app keeps its files, and what it tells the server about itself.
 */
public abstract class UBActivity extends AppCompatActivity {

    // the names of the extras that the app's intents and results carry
    public enum IntentExtraField {
        bypass_splash_screen, cat_code, category, deck_id, dif_category, do_onboarding, exam_link,
        exit_app, favorites_or_history_or_notes, go_home, go_index, has_purchases, iap_buy,
        iap_login_syncing, image_link_info, index_node, index_path, initial_syncing_done,
        medl_cit_list_type, medl_journals, medl_list_title, medl_url, medline_citation, mode,
        notes_list, notes_record, preview_syncing, record, reset_app, reset_index, search_data,
        sync_check, sync_notification, sync_start, update_journals_from_web, url
    }

    // resource types that the code names
    public enum ResourceType {
        NTS
    }

    private static final String PLATFORM = "android";
    private static final String MAIN_SERVLET = "app";
    private static final String DEVICE_PREFS = "device";
    private static final String NOTIFICATION_CHANNEL = "ub";

    // set from the layout's screen size class when an activity starts
    protected static boolean tabMode = false;

    public static boolean getTabMode() {
        return tabMode;
    }

    // the app's own files (properties, profile, subscriptions); deleting it resets the install
    public static String getAppDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "app" + File.separator;
    }

    // the content folder (categories, resources, logs), on the app's external storage
    public static String getDataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getAbsolutePath() + File.separator;
    }

    // scratch files under the content folder, deleted at each cold start
    public static String getDataTempDir(Context context) {
        return getDataDir(context) + "tmp" + File.separator;
    }

    // the app's private folder, for its own databases
    public static String getAppPrivateDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    // the servlet under the base URL that takes the app's calls
    public static String getMainServletName() {
        return MAIN_SERVLET;
    }

    public static String getPartnerId(Context context) {
        return context.getString(R.string.partner_id);
    }

    public static String getInventoryId(Context context) {
        return context.getString(R.string.inventory_id);
    }

    // this device's id: the system's, else one made once for this install
    public static synchronized String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public static String getUserName() {
        return Build.MODEL;
    }

    public static String getDeviceType(Context context) {
        return getTabMode() ? "tablet" : "phone";
    }

    // where category files wait between their download and their move into the data folder
    public static String getLoadingDir(String dataDir) {
        return dataDir + "loading" + File.separator;
    }

    // the screen's horizontal pixels per inch
    public static float getScreenDensityX(android.app.Activity activity) {
        return activity.getResources().getDisplayMetrics().xdpi;
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteDir(f);
        dir.delete();
    }

    // a notification that opens the app, with extraName set in the launch intent when given
    public static Notification createNotif(Context context, int icon, String title, String text,
                                           String extraName, boolean autoCancel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            intent = new Intent().setPackage(context.getPackageName());
        if (extraName != null)
            intent.putExtra(extraName, true);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL) : new Notification.Builder(context);
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(autoCancel).build();
    }

    public static void sendNotif(Context context, int id, int icon, String title, String text,
                                 String extraName, boolean autoCancel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, createNotif(context, icon, title, text, extraName, autoCancel));
    }

    // the network type (ConnectivityManager.TYPE_…) of the active connection, -1 when offline
    public static int getConnectionType(Context context) {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    // the no-connection notice; its OK button (or a cancel, when cancelable) messages handler
    public static android.app.Dialog getNoConnectionDialog(UBActivity activity, final android.os.Handler handler,
                                                           boolean cancelable) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                .setMessage(R.string.no_connection_short_msg)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null);
        android.app.AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (handler != null)
                handler.sendEmptyMessage(0);
        });
        return dialog;
    }

    // app type: whether the store's free trials (Trials) decide access at each start
    public static boolean appIsTrialEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.app_trial_enabled);
    }

    // whether purchases go to the store's test (sandbox) mode: never in this app
    public static boolean isSandbox() {
        return false;
    }

    // data for purchases built on the device without the store: none, so every purchase goes
    // through the Play store and the purchase service
    public static String[] getSubData() {
        return null;
    }

    /**
     * Syncs the user settings, then the group settings (alert images go to dataDir + "a_img/",
     * where the alert views read them). The handler gets one message: obj = int[]{user error, user
     * settings unchanged}, arg1 = group error, arg2 = group settings unchanged (0 = changed).
     */
    public static void syncSettings(Context context, final android.os.Handler handler) {
        final Context app = context.getApplicationContext();
        com.quanetix.android.sync.UBUserSettingsDB.getInstance(app).userSettingSync(app,
                new android.os.Handler(new android.os.Handler.Callback() {
                    @Override
                    public boolean handleMessage(android.os.Message msg) {
                        int[] userResults = new int[]{msg.arg1, msg.arg2};
                        com.quanetix.android.sync.UBGroupSettingsDB.getInstance(app)
                                .groupSettingSync(app, handler, userResults, getDataDir(app));
                        return false;
                    }
                }));
    }

    // re-reads the account's settings and alerts from the server
    public static void updateAccountInfo(Context context, android.os.Handler handler) {
        syncSettings(context, handler);
    }

    public static String getPlatform(Context context) {
        return PLATFORM;
    }

    // the app's version name, as the manifest gives it
    public static String getBuildString(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
