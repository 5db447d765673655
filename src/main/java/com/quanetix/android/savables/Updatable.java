package com.quanetix.android.savables;

/**
 * A saved-items list that can read its items again. updateAsset also clears what the list shows
 * of the previous state (the selected row).
 */
public interface Updatable {

    /**
     * With updateAsset false only the items are read again; the selection stays.
     */
    void update(boolean updateAsset);
}
