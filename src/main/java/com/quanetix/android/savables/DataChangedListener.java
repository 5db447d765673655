package com.quanetix.android.savables;

/**
 * Implemented by a saved-items screen: a list that changed the notes or the favorites asks the
 * screen to redraw its other lists.
 */
public interface DataChangedListener {

    /**
     * Called by a list after it changed the notes, so that the screen redraws the other lists.
     */
    void notifyNotesChanged();

    void notifyFavoritesChanged();
}
