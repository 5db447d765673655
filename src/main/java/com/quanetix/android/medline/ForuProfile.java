package com.quanetix.android.medline;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "for you" state of the MEDLINE home: how many new items wait in the saved-search feeds and
 * the "for you" feed, and whether the timeline has news. Screens listen for its changes under a
 * key of their own. It starts empty; the feeds that fill it come with the MEDLINE screens.
 */
public class ForuProfile {

    /** Told when the profile changes; the codes count the changes. */
    public interface ForuProfileChangedListener {
        void onForuProfileChanged(int oldProfileCode, int newProfileCode);
    }

    private static ForuProfile instance;

    private final Map<String, ForuProfileChangedListener> listeners = new LinkedHashMap<>();
    private int profileCode = 0;
    private int totalUpdatedForFavorites = 0;
    private int totalUpdatedForU = 0;
    private boolean timelineUpdated = false;

    private ForuProfile() {
    }

    public static synchronized ForuProfile getInstance(Context context) {
        if (instance == null) {
            instance = new ForuProfile();
        }
        return instance;
    }

    /** Drops the profile, so the next getInstance starts a fresh one (after a sync). */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /** A listener added under a key replaces the one before it under that key. */
    public synchronized void addListener(String key, ForuProfileChangedListener listener) {
        listeners.put(key, listener);
    }

    /** New items in the feeds of the saved searches. */
    public int getTotalUpdatedForFavorites() {
        return totalUpdatedForFavorites;
    }

    /** New items in the "for you" feed. */
    public int getTotalUpdatedForU() {
        return totalUpdatedForU;
    }

    public boolean getTimelineUpdated() {
        return timelineUpdated;
    }

    public void setTimelineUpdated(boolean updated) {
        if (timelineUpdated != updated) {
            timelineUpdated = updated;
            changed();
        }
    }

    /** The feed URL of a saved search, or null when the profile has no feed for it. */
    public String getSavedSearchFeedUrl(Context context, SearchData searchData) {
        return null;
    }

    private void changed() {
        int old;
        ArrayList<ForuProfileChangedListener> toTell;
        synchronized (this) {
            old = profileCode++;
            toTell = new ArrayList<>(listeners.values());
        }
        for (ForuProfileChangedListener l : toTell) {
            l.onForuProfileChanged(old, old + 1);
        }
    }
}
