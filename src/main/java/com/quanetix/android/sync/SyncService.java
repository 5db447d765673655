/*
 * Runs the content update on a background thread inside a bound service and reports progress to
 * the registered client through a Messenger. The first MSG_REGISTER_CLIENT carries a Bundle whose
 * profile, customer key, data directory, creator and partner ids, tablet flag and base URL are
 * copied into fields that the worker thread later reads. The worker does KeepDB send, resource
 * sync, cats sync (only after resource sync succeeds), favorites sync, notes sync when an NTS
 * resource exists, and grasp feature sync. It then posts to a completion handler that stops the
 * service and drops the client. The threadStarted flag keeps further registrations from starting a
 * second run while one is active.
 */
package com.quanetix.android.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.SyncGrasp;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p id="tag_updateSyncService">SyncService is used to perform the update process. Clients talk to it
 *  through a Messenger.</p>
 *
 */
public class SyncService extends Service {

	public static final String TAG = "UB_SyncService";

	public static final String BASE_URL_APPEND = "cogniq";

	public static final String BASE_URL_DB_APPEND = "syncdb";

	public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_SYNC_TEXT = 3;
	public static final int MSG_SET_NUM_PHASES = 4;
	public static final int MSG_ADVANCE_PHASE = 5;
	public static final int MSG_SET_PHASE = 6;
	public static final int MSG_SET_PROGRESS_IN_PHASE = 7;
	public static final int MSG_REQUEST_CANCEL = 8;
	public static final int MSG_FAIL = 9;
	public static final int NOTIFICATION_ID = 12;

	public void onCreate() {
		super.onCreate();
		PropsLoader props = PropsLoader.getProperties(this);
		// The flag is removed and saved before going foreground, so a stored "true" affects only
		// one service creation.
		String inForeground = props.getProperty(PropsLoader.Property.start_update_in_foreground, "false");
		if (inForeground.equals("true")) {
			props.remove(PropsLoader.Property.start_update_in_foreground);
			props.save(this);
			// Switch SyncService into foreground mode
			try {
				// Uses notification id 13, separate from NOTIFICATION_ID (12). A SecurityException
				// is only logged, and the service keeps running without foreground status.
				startForeground(13, UBActivity.createNotif(this, R.drawable.img_notification_sync, 
						getString(R.string.app_name)+" "+getString(R.string.update),
						getString(R.string.app_name)+" "+getString(R.string.updating),
						UBActivity.IntentExtraField.sync_notification.name(), true));
			} catch (SecurityException se) {
				Log.e(TAG, "onCreate startForeground, se: " + se.toString());
			}
		}
	}

	/**
	 * Passed to syncStatus.removeClient to tell the client why a run ended early.
	 */
	public enum SyncResult {
		set_request_cancel,
		fail_null_profile,
		fail_cant_create_file
	}

	/**
	 * Shared by the message handler and the worker thread: the handler sets the client and cancel
	 * flag, and the worker reads the flag and pushes text and progress.
	 */
	private SyncStatus syncStatus = new SyncStatus();
	/**
	 * True from thread start until the completion callback runs; while true, a register message
	 * only replaces the reply client and ignores its Bundle.
	 */
	private boolean threadStarted = false;
	/**
	 * Stays null unless the Bundle supplies BASE_URL; the worker passes it as is to every sync
	 * step.
	 */
	private String baseUrl = null;
	private String customerKey = null;
	private String bundleProfileString = null;
	private String dataDir = null;
	private String creatorId = null;
	private String partnerId = null;
	private boolean isTabletMode = false;
	private CatsSyncDB catsSyncDB = null;

	/** Handler of incoming messages from clients. */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.i("jjj","msg.what: " + msg.what);
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					Log.i("jjj","MSG_REGISTER_CLIENT");
					// Set before the threadStarted check, so a client reconnecting during a run
					// still receives progress.
					syncStatus.setClient(msg.replyTo);
					Bundle bundle = msg.getData();
					Log.i("jjj","threadStarted: " + threadStarted);
					if (!threadStarted) {
						// Set these from the Bundle
						bundleProfileString = bundle.getString(SyncServiceConnection.BundleValues.PROFILE_STRING.name());
						// Without a profile string no run starts, and the client is removed with
						// fail_null_profile.
						if (bundleProfileString != null) {
							String customKey = bundle.getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name());
							// A missing key leaves any value kept from an earlier registration.
							if (customKey != null) {
								customerKey = customKey;
							}
							dataDir = bundle.getString(SyncServiceConnection.BundleValues.DATA_DIR.name());
							creatorId = bundle.getString(SyncServiceConnection.BundleValues.CREATOR_ID.name());
							partnerId = bundle.getString(SyncServiceConnection.BundleValues.PARTNER_ID.name());
							isTabletMode = bundle.getBoolean(SyncServiceConnection.BundleValues.TABLET_MODE.name());
							catsSyncDB = new CatsSyncDB(SyncService.this, dataDir, creatorId,getPackageName());
							// If the cats database cannot be set up, the service stops and the
							// client gets fail_cant_create_file.
							if (!catsSyncDB.getIsOK()) {
								Log.i("jjj", "catsSyncDB is not ok");
								stopSelf();
								threadStarted = false;
								syncStatus.removeClient(SyncResult.fail_cant_create_file);
							} else {
								Profile.setCatsAndJournals(SyncService.this, bundleProfileString, catsSyncDB);
								syncStatus.setNumPhases(1);
								syncStatus.setText(getString(R.string.initializing));

								String newBaseUrl = bundle.getString(SyncServiceConnection.BundleValues.BASE_URL.name());
							    if (newBaseUrl != null) {
							        baseUrl = newBaseUrl;
							    }
								// Set before the thread starts, so a register message arriving in
								// between cannot start a second run.
								threadStarted = true;
								// The worker sends one message at its end; this callback stops the
								// service, clears threadStarted and removes the client, whether or
								// not the run failed.
								startSyncThread(new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										stopSelf();
										threadStarted = false;
										syncStatus.removeClient();
										return false;
									}
								}));
							}
						} else {
							syncStatus.removeClient(SyncResult.fail_null_profile);
						}
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					syncStatus.removeClient();
					break;
				case MSG_REQUEST_CANCEL:
					// Only raises a flag; the worker checks it after all steps, so here a cancel
					// changes the final text rather than skipping work.
					syncStatus.setCancelRequested();
					Log.i("jjj","SyncService: cancel requested");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void doneNotification(String msg) {
		// After finishing, show a notification, so the user notices
		final String notificationType = null;
		UBActivity.sendNotif(this, NOTIFICATION_ID, R.drawable.img_notification_done_syncing, 
				getString(R.string.app_name)+" "+getString(R.string.update),
				getString(R.string.app_name)+" "+getString(R.string.is_done_updating), notificationType, 
				true);
	}

	/**
	 * onBind returns this Messenger's binder, so clients reach the service only through the
	 * message codes above.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i("jjj","onBind");
		return mMessenger.getBinder();
	}

	private void startSyncThread(final Handler postThreadHandler) {
		final SyncService syncService = this;
		new Thread(new Runnable() {
			public void run() {
				Log.i("sync","sync service thread started, custkey: " + customerKey);

				// Reset the cached properties
				PropsLoader.resetInstance();

                new KeepDB().send(syncService, baseUrl, customerKey, partnerId);

				// Do resource sync
				String failMessage = null;
				ResSyncDB resSyncDB = new ResSyncDB(syncService, dataDir, baseUrl, customerKey, creatorId, partnerId, isTabletMode);
				// Cats sync runs only after resource sync succeeds, and each failure sets its own
				// message. The steps after this run in either case.
				if (resSyncDB.syncResources(syncStatus, bundleProfileString)) {
					// Do cats/feats and toppairs sync
					if (!catsSyncDB.load(syncStatus, baseUrl, customerKey)) {
						failMessage = getString(R.string.update_incomplete) + " (2)";
					}
				} else {
					failMessage = getString(R.string.components_incomplete);
				}
				Log.i("jjj","syncing resources and cats sync is done");

				// Passes true and no handler, so no completion message comes back to this thread.
				SyncFavorites.getSyncFavorites(syncService).sync(true, null);

				// If this issue has Notes installed, do notes sync
				if (ResourceDB.getResourceDB(syncService).getResourceByType(syncService, UBActivity.ResourceType.NTS.name()) != null) {
					NotesDB notesDB = NotesDB.getInstance(syncService);
					notesDB.syncOrCreateAndSync(syncService, null);
				}

				// If this issue has Grasp, do grasp sync
				syncFeatures(syncService,baseUrl,customerKey, creatorId, bundleProfileString);
				// Checked once, after every step has run; a cancel overrides any earlier fail
				// message.
				if (syncStatus.getCancelRequested()) {
					failMessage = getString(R.string.update_canceled);
				}
				// Progress is forced to full even on failure; the text changes only when a fail or
				// cancel message was set.
				syncStatus.setProg(100, 100);
				if (failMessage != null){
					syncStatus.setText(failMessage);
				}
				// Sent on success and failure alike, so the service always stops after the run.
				if (postThreadHandler != null)
					postThreadHandler.sendMessage(new Message());
			}
		}).start();
	}

	/**
	 * For a grasp feature in the profile, grasp sync only runs when an FCD resource is installed;
	 * a non-empty screenname is first stored in both the properties and the default shared
	 * preferences. The deck file download then stores the version once it has the file.
	 */
	private void syncFeatures(Context activity, String baseUrl, String customerKey, String creatorId, String bundleProfileString)
	{
		// An invalid profile string skips feature sync entirely.
		if (Profile.isValidJSONObject(bundleProfileString)) {
			JSONObject feature = null;
			String featureName;
			Iterator<String> iter = null;
			JSONObject jsonRoot = null;
			JSONObject obj;
			try {
				jsonRoot = new JSONObject(bundleProfileString);
				obj = jsonRoot.optJSONObject("features");
				if (obj != null) {
					iter = obj.keys();
					while (iter.hasNext()) {
						featureName = iter.next();
						feature = obj.getJSONObject(featureName);
						if (featureName.equalsIgnoreCase("grasp")) {
							// getString throws if version or screenname is missing, and the single
							// catch outside the loop then skips all remaining features.
							String version = feature.getString("version");
							String screenname = feature.getString("screenname");
							boolean fcdIssuePresent = (ResourceDB.getResourceDB(activity).getResourceByType(activity, "FCD") != null);
							// Without an FCD resource installed, the grasp feature is ignored.
							if (fcdIssuePresent) {
								// Store the screenname and version
								if (!screenname.isEmpty()) {
									PropsLoader.getProperties(activity).setGraspScreenName(screenname, activity);
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
									editor.putString(activity.getString(R.string.pref_grasp_screenname_key), screenname);
									editor.apply();
								}
								SyncGrasp.getInstance(activity).sync(false, null);
								// the decks file, fetched when the version differs from the one it stored
								new com.quanetix.android.sync.SyncGrasp(baseUrl, customerKey, creatorId).downloadGraspDBASync(activity, version);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
