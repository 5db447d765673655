package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The home screen's connection to UpdateService: on connect it registers the client's messenger
 * with the account's key and folders; the service then sends progress (what 3, arg1 = percent,
 * CAT_CODE_BACK = the category) and "done" (what 2).
 */
public class UpdateServiceConnection implements ServiceConnection {

    public enum BundleValues {
        CUSTOMER_KEY, CREATOR_ID, DATA_DIR, BASE_URL, CAT_CODE_BACK, ACTIVITY_IS_ACTIVE
    }

    private final Messenger client;
    private final Bundle bundle = new Bundle();
    private Messenger service;
    /**
     * Remembered so that a value set before the connection exists is sent once it connects.
     */
    private boolean activityIsActive = true;

    public UpdateServiceConnection(Messenger client, String customerKey, String creatorId, String dataDir, String baseUrl) {
        this.client = client;
        bundle.putString(BundleValues.CUSTOMER_KEY.name(), customerKey);
        bundle.putString(BundleValues.CREATOR_ID.name(), creatorId);
        bundle.putString(BundleValues.DATA_DIR.name(), dataDir);
        bundle.putString(BundleValues.BASE_URL.name(), baseUrl);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        Message msg = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT);
        msg.replyTo = client;
        msg.setData(bundle);
        send(msg);
        // Sent right after registering, because the service starts out treating the screen as
        // showing.
        setActivityIsActive(activityIsActive);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Once disconnected, send drops every message.
        service = null;
    }

    // the service notifies the user at the end only while the home screen is not showing
    public void setActivityIsActive(boolean active) {
        activityIsActive = active;
        Message msg = Message.obtain(null, UpdateService.MSG_ACTIVITY_ACTIVE, active ? 1 : 0, 0);
        send(msg);
    }

    private void send(Message msg) {
        // With no service yet, only the remembered flag takes effect, and it is sent on connect.
        if (service == null)
            return;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Log.e("UB_UpdateConn", "service gone: " + e);
        }
    }
}
