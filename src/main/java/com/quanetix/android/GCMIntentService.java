package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.sync.SyncFavorites;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "GCMIntentService";

	/** GCM project number used as the sender ID. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService()
	{
		super(SENDER_ID);
	}

	private enum BundleKey
	{
		msg,
		action
	}

	public enum NotificationAction
	{
		NONE, SYNC, SYNC_FAVS, ACCOUNT_INFO_CHANGED
	}

	/**
	 * Method called on device registered
	 * 
	 * @param context
	 *            application's context.
	 * @param registrationId
	 *            the registration ID provided by GCM.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCM.registerWithServer(context, registrationId);
	}

	/**
	 * Method called on device unregistered.
	 * 
	 * @param context
	 *            application's context.
	 * @param registrationId
	 *            the registration ID provided by GCM that is no longer valid.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "Device unregistered");
		// Server unregistration is sent only if registration with the server had succeeded, so a
		// failed register is not undone twice.
		if (GCMRegistrar.isRegisteredOnServer(context))
		{
			GCM.unregisterWithServer(context, registrationId);
		}
		else
		{
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called when a GCM message arrives. The message text and the <code>action</code> are supplied as
	 * name/value extras of the Intent object.
	 * 
	 * @param context
	 *            application's context.
	 * @param intent
	 *            Intent object containing message information for the receiver to use.
	 */
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		doMessage(context, intent);
	}

	/**
	 * Static so testMessage can feed the same path without a running service.
	 */
	private static void doMessage(Context context, Intent intent)
	{
		Log.i(TAG, "Received message");

		String msg = null;
		NotificationAction action = NotificationAction.NONE;

		if (intent != null)
		{
			Bundle extras = intent.getExtras();

			if (extras != null)
			{
				if (extras.containsKey(BundleKey.msg.name()))
				{
					Log.i(TAG, "got msg");
					msg = extras.getString(BundleKey.msg.name());
				}
				if (extras.containsKey(BundleKey.action.name()))
				{
					Log.i(TAG, "got action");

					try
					{
						// An unknown action name throws IllegalArgumentException; it is logged and
						// the action stays NONE.
						action = NotificationAction.valueOf(extras.getString(BundleKey.action.name()));
					}
					catch (IllegalArgumentException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}
				// A message text starting with "ACCOUNT_INFO_CHANGED" overrides any action extra;
				// the prefix is stripped, so "ACCOUNT_INFO_CHANGEDHello" shows "Hello".
				String start = NotificationAction.ACCOUNT_INFO_CHANGED.name();

				if (msg != null && msg.startsWith(start))
				{
					msg = msg.substring(start.length());
					action = NotificationAction.ACCOUNT_INFO_CHANGED;
				}
			}
		}

		Log.i(TAG, "msg: " + msg + ", action: " + action.name());

		// SYNC has no handler here; only SYNC_FAVS and ACCOUNT_INFO_CHANGED trigger work.
		if (action == NotificationAction.SYNC_FAVS)
		{
			SyncFavorites.getSyncFavorites(context).sync(false, null);
			GCM.sendMessageThroughRegisteredHandler(NotificationAction.SYNC_FAVS);
		}
		else if (action == NotificationAction.ACCOUNT_INFO_CHANGED)
		{
			UBActivity.updateAccountInfo(context, null);
		}

		// A notification appears only for non-empty text, so a bare "ACCOUNT_INFO_CHANGED" message
		// updates account info silently.
		if (msg != null && msg.length() > 0)
		{
			generateNotification(context, msg, action);
		}
	}

	/**
	 * Method called when a GCM message is deleted.
	 * 
	 * @param context
	 *            application's context.
	 * @param total
	 *            total of deleted messages.
	 */
	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called when GCM reports a non-recoverable error.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error id returned by the GCM service.
	 */
	@Override
	public void onError(Context context, String errorId)
	{
		Log.i(TAG, "Received error: " + errorId);
	}

	/**
	 * Method called when there was a temporary server error but GCM will retry later.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error id returned by the GCM service.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message, NotificationAction action)
	{
		// The fixed id 12 means each new message replaces the previous notification instead of
		// adding another.
		UBActivity.sendNotif(context, 12, R.mipmap.ic_launcher, context.getString(R.string.app_name), message, null, true);
	}

	/**
	 * For test purposes only.
	 * 
	 * @param message
	 *            message to be issued.
	 */
	public static void testMessage(Context context, String message, NotificationAction action)
	{
		Intent intent = new Intent();
		intent.putExtra(BundleKey.msg.name(), message);
		// action is passed by name because doMessage parses it back with valueOf.
		intent.putExtra(BundleKey.action.name(), action.name());
		doMessage(context, intent);
	}
}
