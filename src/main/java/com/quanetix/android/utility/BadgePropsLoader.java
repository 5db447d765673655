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

    /**
     * One instance per process, read from the file on first use. resetInstance forces a fresh read
     * on the next getProperties.
     */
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
        // getAppDir must end with a separator, because the file name is appended directly.
        return new File(UBActivity.getAppDir(context) + FILE_NAME);
    }

    public synchronized void save(Context context) {
        PropsLoader.write(this, getFile(context));
    }


    // a category's badge: shown with "UPDATE" while a newer version of it waits (OUTDATED), hidden otherwise
    public boolean applyBadge(android.widget.TextView badge, int catCode) {
        // Keys are category codes in decimal, e.g. "12". A missing key or NONE hides the badge.
        boolean show = Status.OUTDATED.name().equals(getProperty("" + catCode));
        if (show)
            badge.setText(com.quanetix.android.R.string.badge_outdated);
        badge.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        return show;
    }

    // a feed's badge: the number of updated items, hidden when there are none
    public boolean applyBadgeSearchFeed(android.widget.TextView badge, int numUpdated) {
        boolean show = numUpdated > 0;
        if (show)
            badge.setText("" + numUpdated);
        badge.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        return show;
    }

    // the timeline's badge: "NEW" while it has updates
    public boolean applyBadgeForu(android.widget.TextView badge, boolean hasUpdates) {
        if (hasUpdates)
            badge.setText(com.quanetix.android.R.string.badge_new);
        badge.setVisibility(hasUpdates ? android.view.View.VISIBLE : android.view.View.GONE);
        return hasUpdates;
    }

    // drops a category's badge (the user has opened it)
    public synchronized void removeProperty(String key, Context context) {
        // Writes the file only when something was actually removed.
        if (remove(key) != null)
            save(context);
    }

    /**
     * Sets every entry and then saves once. Keys not in the map keep their old values, e.g. {12:
     * OUTDATED} adds or overwrites "12=OUTDATED".
     */
    public void setBadgeStatuses(Context context, HashMap<Integer, Status> statuses) {
        for (Map.Entry<Integer, Status> e : statuses.entrySet())
            setProperty("" + e.getKey(), e.getValue().name());
        save(context);
    }
}
