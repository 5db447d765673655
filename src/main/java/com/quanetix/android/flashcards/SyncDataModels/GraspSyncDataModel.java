/*
 * Read-only holder for one sync result: deck subscription data, per-deck subscriber and like
 * counts, category ids, a map from integer keys to course strings, and a screen name. The getters
 * return the stored list and map themselves, so callers share and can change them.
 */
package com.quanetix.android.flashcards.SyncDataModels;

import java.util.List;
import java.util.Map;

public class GraspSyncDataModel {

    GraspDecksSyncSubsDataModel sync;
    List<GraspSyncCountsDataModel> counts;
    List<Integer> graspCategories;
    Map<Integer, String> graspCourses;
    String screenname;

    public GraspDecksSyncSubsDataModel getSync() {
        return sync;
    }

    public List<GraspSyncCountsDataModel> getCounts() {
        return counts;
    }

    public String getScreenname() {
        return screenname;
    }

    public List<Integer> getGraspCategories() {
        return graspCategories;
    }

    public Map<Integer, String> getGraspCourses() {
        return graspCourses;
    }

    /**
     * Counts for one deck, identified by its deck key: its number of subscribers and of likes.
     */
    public static class GraspSyncCountsDataModel {

        String deckKey;
        int subs;
        int likes;

        public String getDeckKey() {
            return deckKey;
        }

        public int getSubs() {
            return subs;
        }

        public int getLikes() {
            return likes;
        }
    }
}
