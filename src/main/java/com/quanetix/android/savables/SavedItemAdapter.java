package com.quanetix.android.savables;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the saved-items list adapters. It remembers, for this run of the app, which items were
 * opened (by key), so a list can stop showing an item's update badge once it was opened.
 */
public abstract class SavedItemAdapter extends RecyclerView.Adapter<SavedItemViewHolder> {

    // shared by all the lists: an item opened from one list counts as opened in the others
    private static final Set<String> clickedThisSession = new HashSet<>();

    /** The number of items before any filter or search (0 means the list is empty, not filtered out). */
    public abstract int getUnfilteredItemCount();

    public void setClickedOnThisSession(String key) {
        // The set is static and shared by every adapter. HashSet is not thread-safe, so both
        // adding and lookup lock the set itself.
        synchronized (clickedThisSession) {
            clickedThisSession.add(key);
        }
    }

    public boolean hasClickedOnThisSession(String key) {
        synchronized (clickedThisSession) {
            return clickedThisSession.contains(key);
        }
    }
}
