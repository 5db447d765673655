/*
 * Callbacks a saved-items host provides for filter, search and refresh actions.
 */
package com.quanetix.android.savables;

public interface SavedItemFragmentListener {

    void onFilterClick();
    void onSearched(String query);
    void onRefreshed();
}
