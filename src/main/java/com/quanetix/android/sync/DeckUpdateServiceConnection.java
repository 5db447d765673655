package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * A decks screen's connection to a service that updates the flashcard decks: it keeps the
 * service's messenger while bound and tells the screen's handler when the service connects
 * (what 1) and when it goes away (what 0). The screen unbinds it when it closes.
 */
public class DeckUpdateServiceConnection implements ServiceConnection {

	public static final int MSG_CONNECTED = 1;
	public static final int MSG_DISCONNECTED = 0;

	private final Handler handler;
	private Messenger service;

	public DeckUpdateServiceConnection(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The Messenger wraps the binder so the screen can send messages to the service.
		service = new Messenger(binder);
		// With a null handler the messenger is still kept, but no one is told.
		if (handler != null)
			handler.sendEmptyMessage(MSG_CONNECTED);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Android calls this when the service's process goes away. isConnected reports false until
		// the service connects again.
		service = null;
		if (handler != null)
			handler.sendEmptyMessage(MSG_DISCONNECTED);
	}

	public boolean isConnected() {
		return service != null;
	}

	/** The bound service's messenger, or null when not connected. */
	public Messenger getService() {
		return service;
	}
}
