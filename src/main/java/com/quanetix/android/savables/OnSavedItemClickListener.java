package com.quanetix.android.savables;

/**
 * Told when a row of a saved-items list (a favorite, a note or a recent item) is tapped or held.
 * Implemented by the saved-items screens, which tell the kinds of item apart.
 */
public interface OnSavedItemClickListener {

    /**
     * Gets the row's own item, such as the Note of a notes row.
     */
    void onSavedItemClick(SavedItem item);

    void onSavedItemLongClick(SavedItem item);
}
