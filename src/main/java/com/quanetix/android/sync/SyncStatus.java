package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * State of a running content sync. The sync steps report their text, progress and errors here,
 * and each report goes on to the bound client as a message: 3 carries the display text, 7 the
 * progress (arg1 of arg2), 4 the number of phases, and 2 the end (arg1 = 0, or the ordinal of a
 * SyncService.SyncResult failure).
 */
public class SyncStatus {

    private static final String TAG = "UB_SyncStatus";

    private Messenger client;
    /**
     * Volatile so that a request set on one thread is seen by a sync checking it on another.
     */
    private volatile boolean cancelRequested;

    public void setClient(Messenger client) {
        this.client = client;
    }

    // the sync ended: tells the client and lets it go
    public void removeClient() {
        // arg1 = 0 means the sync succeeded. Because the client is then cleared, any later report
        // is dropped.
        send(Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT, 0, 0));
        client = null;
    }

    public void removeClient(SyncService.SyncResult failure) {
        // The client decodes arg1 by ordinal, so reordering SyncResult changes what the client
        // reads.
        send(Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT, failure.ordinal(), 0));
        client = null;
    }

    public void setNumPhases(int phases) {
        send(Message.obtain(null, SyncService.MSG_SET_NUM_PHASES, phases, 0));
    }

    /**
     * Reports with no client are dropped silently. After a RemoteException the client is cleared,
     * so later reports are dropped too.
     */
    protected void send(Message msg) {
        if (client == null)
            return;
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "client gone: " + e);
            client = null;
        }
    }

    public void setText(String text) {
        Message msg = Message.obtain(null, SyncService.MSG_SET_SYNC_TEXT);
        Bundle bundle = new Bundle();
        bundle.putString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name(), text);
        msg.setData(bundle);
        send(msg);
    }

    public void setProg(int done, int max) {
        // done goes in arg1 and max in arg2.
        send(Message.obtain(null, SyncService.MSG_SET_PROGRESS_IN_PHASE, done, max));
    }

    public void setCancelRequested() {
        cancelRequested = true;
    }

    public boolean getCancelRequested() {
        return cancelRequested;
    }

    /**
     * Only logs the error. It neither tells the client nor stops the sync, even when fatal.
     */
    public void reportError(String text, boolean fatal) {
        Log.e(TAG, (fatal ? "fatal: " : "") + text);
    }
}
