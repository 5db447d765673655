package com.quanetix.android;

import android.content.Context;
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

    private static final String PLATFORM = "android";
    private static final String MAIN_SERVLET = "app";
    private static final String DEVICE_PREFS = "device";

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

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteDir(f);
        dir.delete();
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
