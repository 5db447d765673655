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
 * A screen's connection to SyncService: on connect it registers the screen's messenger with the
 * profile and the folders that the sync needs.
 */
public class SyncServiceConnection implements ServiceConnection {

    /**
     * Each constant's name is the key of one bundle entry. SYNC_DISPLAY_TEXT is also the key
     * SyncStatus.setText uses for the text it sends back to the client.
     */
    public enum BundleValues {
        PROFILE_STRING, CUSTOMER_KEY, DATA_DIR, CREATOR_ID, PARTNER_ID, TABLET_MODE, BASE_URL, SYNC_DISPLAY_TEXT
    }

    private final Messenger client;
    /**
     * Filled once in the constructor. If the service reconnects, the same values are sent again.
     */
    private final Bundle bundle = new Bundle();

    public SyncServiceConnection(Messenger client, Profile profile, String dataDir, String baseUrl) {
        this.client = client;
        bundle.putString(BundleValues.PROFILE_STRING.name(), profile.getProfileString());
        bundle.putString(BundleValues.CUSTOMER_KEY.name(), profile.getCustomerKey());
        bundle.putString(BundleValues.DATA_DIR.name(), dataDir);
        bundle.putString(BundleValues.CREATOR_ID.name(), profile.getCreatorId());
        bundle.putString(BundleValues.PARTNER_ID.name(), profile.getPartnerId());
        bundle.putBoolean(BundleValues.TABLET_MODE.name(), profile.getTabletMode());
        bundle.putString(BundleValues.BASE_URL.name(), baseUrl);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
        // The service uses replyTo to send its reports back to this screen's messenger.
        msg.replyTo = client;
        msg.setData(bundle);
        try {
            new Messenger(binder).send(msg);
        } catch (RemoteException e) {
            // A failed registration is only logged and not retried, so the screen gets no reports
            // from this connection.
            Log.e("UB_SyncConn", "service gone: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
