package com.quanetix.android.medline;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "for you" state of the MEDLINE home: how many new items wait in the saved-search feeds and
 * the followed journals' feeds, and whether the timeline (the "for you" feed) has news. Screens
 * listen for its changes under a key of their own. It starts empty; UBActivity.initForu fills it from the server
 * (MedlResultsFrag.checkForuUpdates), and opening a feed marks its items seen.
 */
public class ForuProfile {

    /** Told when the profile changes; the codes count the changes. */
    public interface ForuProfileChangedListener {
        void onForuProfileChanged(int oldProfileCode, int newProfileCode);
    }

    /**
     * One profile per process; the context passed to getInstance is not used.
     */
    private static ForuProfile instance;

    /**
     * Listeners are told in the order their keys were first added. Replacing a listener keeps its
     * key's place.
     */
    private final Map<String, ForuProfileChangedListener> listeners = new LinkedHashMap<>();
    private int profileCode = 0;
    private int totalUpdatedForFavorites = 0;
    private int totalUpdatedForU = 0;
    private boolean timelineUpdated = false;
    // per saved search (SearchData key): new items in its feed, and the feed's URL
    private Map<String, Integer> updatedCounts = new HashMap<>();
    private Map<String, String> feedUrls = new HashMap<>();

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
        // Listeners added to the old profile hear nothing from the new one, so screens must add
        // themselves again.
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

    /** New articles in the followed journals' feeds. */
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

    /** New items in a saved search's feed. */
    public int getUpdatedCount(SearchData searchData) {
        Integer n = updatedCounts.get(searchData.getKeyString());
        return n == null ? 0 : n;
    }

    /** The feed URL of a saved search, or null when the profile has no feed for it. */
    public String getSavedSearchFeedUrl(Context context, SearchData searchData) {
        return feedUrls.get(searchData.getKeyString());
    }

    /** What the server has new: in the journals' feeds, in the "for you" feed, and in each saved search's feed (by key). */
    public void setUpdates(int updatedJournals, boolean timeline, Map<String, Integer> counts, Map<String, String> feeds) {
        // An update that changes nothing tells no listener and leaves profileCode as it is.
        if (updatedJournals == totalUpdatedForU && timeline == timelineUpdated && counts.equals(updatedCounts) && feeds.equals(feedUrls))
            return;
        totalUpdatedForU = updatedJournals;
        timelineUpdated = timeline;
        // The maps are kept as given, not copied.
        updatedCounts = counts;
        feedUrls = feeds;
        // Recomputed from the counts; a null count would fail on unboxing.
        totalUpdatedForFavorites = 0;
        for (int n : counts.values())
            totalUpdatedForFavorites += n;
        changed();
    }

    /** A feed was opened: a saved search's, or with null the "for you" feed. Its items are seen. */
    public void setSeen(SearchData searchData) {
        // A copy, so the comparison in setUpdates still sees the old counts and reports the
        // change.
        HashMap<String, Integer> counts = new HashMap<>(updatedCounts);
        if (searchData != null)
            counts.put(searchData.getKeyString(), 0);
        // Opening the "for you" feed (null) clears the timeline flag. Opening a saved search keeps
        // it.
        setUpdates(totalUpdatedForU, searchData != null && timelineUpdated, counts, feedUrls);
    }

    /** The journals list was opened: their articles are seen. */
    public void setJournalsSeen() {
        setUpdates(0, timelineUpdated, updatedCounts, feedUrls);
    }

    private void changed() {
        int old;
        ArrayList<ForuProfileChangedListener> toTell;
        synchronized (this) {
            // The code is taken and the listeners copied under the lock, then listeners run
            // outside it, so one may add a listener or change the profile while being told.
            // Example: code 4 tells (4, 5).
            old = profileCode++;
            toTell = new ArrayList<>(listeners.values());
        }
        for (ForuProfileChangedListener l : toTell) {
            l.onForuProfileChanged(old, old + 1);
        }
    }
}
