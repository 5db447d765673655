package com.quanetix.android.sync;

import android.util.Log;

/**
 * State of a running content sync, reported by the sync steps.
 */
public class SyncStatus {

    private static final String TAG = "UB_SyncStatus";

    private String lastError;
    private boolean fatalError;

    // keeps the error; a fatal one marks the whole sync as failed
    public void reportError(String text, boolean fatal) {
        Log.e(TAG, text);
        lastError = text;
        fatalError |= fatal;
    }
}
