package com.quanetix.android.savables;

/**
 * An entry of the saved-items lists: a note, or a favorite or history item (FavMedRecord). The
 * lists hand their clicks on as SavedItems, and the screen tells the kinds apart.
 */
public abstract class SavedItem {

    /**
     * Protected, as only subclasses are ever created.
     */
    protected SavedItem() {
    }
}
