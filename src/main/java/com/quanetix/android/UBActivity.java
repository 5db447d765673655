package com.quanetix.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Base of the app's activities, and the home of the helpers that they and the storage classes
 * share: where the app keeps its files, and what it tells the server about itself.
 */
public abstract class UBActivity extends AppCompatActivity {

    private static final String PLATFORM = "android";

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
