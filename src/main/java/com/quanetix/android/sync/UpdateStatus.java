package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Progress of a category download, sent to the client of the update service.
 */
public class UpdateStatus {

    /**
     * Same what as UpdateService's progress. arg1 is the percent and arg2 is 0.
     */
    public static final int MSG_PROGRESS = 3;

    private final Messenger client;

    public UpdateStatus(Messenger client) {
        this.client = client;
    }

    // sends the percentage done of the category's download
    public void setProg(int catCode, int percent) {
        // The category goes in the bundle, not arg2. With no client the message is dropped.
        Message msg = Message.obtain(null, MSG_PROGRESS, percent, 0);
        Bundle bundle = new Bundle();
        bundle.putInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name(), catCode);
        msg.setData(bundle);
        try {
            if (client != null)
                client.send(msg);
        } catch (RemoteException e) {
            Log.e("UB_UpdateStatus", "client gone: " + e);
        }
    }
}
