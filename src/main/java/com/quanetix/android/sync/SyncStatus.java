package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * State of a running content sync. The sync steps report their text, progress and errors here,
 * and each report goes on to the bound client as a message: 3 carries the display text, 7 the
 * progress (arg1 of arg2).
 */
public class SyncStatus {

    private static final String TAG = "UB_SyncStatus";
    public static final String SYNC_DISPLAY_TEXT = "SYNC_DISPLAY_TEXT";
    static final int MSG_TEXT = 3;
    static final int MSG_PROGRESS = 7;

    protected Messenger client;
    private volatile boolean cancelRequested;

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
        Message msg = Message.obtain(null, MSG_TEXT);
        Bundle bundle = new Bundle();
        bundle.putString(SYNC_DISPLAY_TEXT, text);
        msg.setData(bundle);
        send(msg);
    }

    public void setProg(int done, int max) {
        send(Message.obtain(null, MSG_PROGRESS, done, max));
    }

    public void setCancelRequested() {
        cancelRequested = true;
    }

    public boolean getCancelRequested() {
        return cancelRequested;
    }

    public void reportError(String text, boolean fatal) {
        Log.e(TAG, (fatal ? "fatal: " : "") + text);
    }
}
