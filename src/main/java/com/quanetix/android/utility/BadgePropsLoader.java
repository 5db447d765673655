package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The badge state of each category on the home list, keyed by its category code and kept in a
 * properties file beside the app's properties.
 */
public class BadgePropsLoader extends Properties {

    private static final String FILE_NAME = "badges.properties";

    public enum Status {
        NONE, OUTDATED
    }

    private static BadgePropsLoader instance;

    public static synchronized BadgePropsLoader getProperties(Context context) {
        if (instance == null) {
            instance = new BadgePropsLoader();
            PropsLoader.read(instance, getFile(context));
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    private static File getFile(Context context) {
        return new File(UBActivity.getAppDir(context) + FILE_NAME);
    }

    public synchronized void save(Context context) {
        PropsLoader.write(this, getFile(context));
    }


    public void setBadgeStatuses(Context context, HashMap<Integer, Status> statuses) {
        for (Map.Entry<Integer, Status> e : statuses.entrySet())
            setProperty("" + e.getKey(), e.getValue().name());
        save(context);
    }
}
