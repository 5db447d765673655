/*
 * Runs the first sync and later updates: it decides whether a customer key allows syncing, shows
 * sign-in or registration UI when it does not, then starts SyncService and binds the SyncView to
 * it. setUpSync checks connectivity and free space on a worker thread and posts a code to a
 * main-thread Handler: 0 starts the sync, 1 shows the no-connection dialog, 2 shows the
 * low-storage dialog and 3 shows sign-in. startSync reads `profile`, so setUpSync, the sign-in
 * dialog or the customer-key handler must set it first. When the service reports completion, the
 * activity updates PropsLoader properties, resets cached singletons and files, and sets a result
 * for its caller. The `syncing` property links startSync, the completion handler and onPause,
 * which posts a notification when the user leaves during a sync.
 */
package com.quanetix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.Testing;
import com.quanetix.android.view.SyncRegisterView;
import com.quanetix.android.view.SyncView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * this is for initial sync and for updates
 *
 */
public class SyncActivity extends UBActivity
{
    private final String			TAG							= "UB_SyncActivity";
    private RelativeLayout			syncRL;
    private SyncView				syncView;
    /**
     * Set by onPause while the `syncing` property is "true" and cleared by onResume;
     * onActivityResult reads it so a second sync is not started on top of one still running.
     */
    private boolean					leftTheAppDuringSync		= false;
    private String					servletMsg					= null;
    private boolean					previewSyncing				= false;
    private boolean					iapLoginSyncing				= false;
    private boolean					doOnboarding				= false;
    private boolean					hasPurchases				= false;
    /**
     * Must be set before startSync runs, because startSync and its completion handler call methods
     * on it directly.
     */
    private Profile					profile						= null;
    private SignInWebView			siwv						= null;
    /**
     * Kept in a field so the dialog's key listener can ask the username/password view to step back
     * before the dialog handles Back.
     */
    private CentralsSignIn			csi							= null;

    private Runnable				mCheckAllowR				= new Runnable()
    {
    	public void run()
    	{
    		setUpSync();
    	}
    };

    // handles the json result of a sign-in or account creation in the sign-in web view
    private Handler					signInWebViewOverrideHandler = new Handler(new Handler.Callback()
    {
    	@Override
    	public boolean handleMessage(Message msg)
    	{
    		// The message carries the server's JSON in obj, 1 in arg1 for account creation, and a
    		// SignInFlag ordinal in arg2.
    		String json = (String)msg.obj;
    		int createAcct = msg.arg1;
    		OnBoardingWebView.SignInFlag signInFlag = CentralsSignIn.getSignInFlagFromOrdinal(msg.arg2);

    		Log.i(TAG, "SyncActivity signInWebViewOverrideHandler, " + (json != null && json.length() > 0 ? "json received" : "empty or null json"));

    		if (json != null && json.length() > 0)
    		{
    			try
    			{
    				UBActivity that = SyncActivity.this;
    				JSONObject jo = new JSONObject(json);

    				// optInt returns 0 when "status" is missing, so a missing status counts as a
    				// failure just like any value other than 1; the web view then goes back one
    				// page so the user can try again.
    				if (jo.optInt("status") != 1)
    				{
    					if (createAcct == 1)
    						showMessageDialog(that, that.getString(R.string.medl_create_acct_failure_message), null);
    					else
    					{
    						String errMsg = jo.optString("message");

    						if (errMsg != null && errMsg.length() > 0)
    							showMessageDialog(that, errMsg, null);
    						else
    							showMessageDialog(that, that.getString(R.string.medl_sign_in_failure_message), null);
    					}
    					siwv.goBackInWebView();
    					return false;
    				}

    				// optString returns an empty string for a missing key, so the length test also
    				// catches a response without "customer_key".
    				String ck = jo.optString("customer_key");

    				if (ck == null || ck.length() == 0)
    				{
    					showMessageDialog(that, that.getString(R.string.medl_invalid_key_message), null);
    					return false;
    				}

    				// The key, the sign-in flag (stored as its ordinal) and the active preview
    				// status are saved together, and the sync screen is opened again so setUpSync
    				// starts over with the new key.
    				PropsLoader.getProperties(that).setCustomerKey(that, ck);
    				PropsLoader pl = PropsLoader.getProperties(that);
    				pl.setProperty(PropsLoader.Property.sign_in_flag, "" + signInFlag.ordinal());
    				pl.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
    				pl.save(that);
    				openSyncActivity(SyncActivity.this);
    			}
    			catch (JSONException e)
    			{
    				// Malformed JSON is only logged; no dialog is shown and the web view stays
    				// where it is.
    				e.printStackTrace();
    			}
    		}
    		return false;
    	}
    });


    
    public void onCreate(Bundle ib)
    {
    	super.onCreate(ib);

    	// get extras
    	Bundle extras = getIntent().getExtras();
    	
    	if (extras != null)
    	{
    		// Each flag is true as soon as its extra key is present with a non-null value; the
    		// value itself is never read.
    		previewSyncing	= extras.get(IntentExtraField.preview_syncing.name()) == null ? false : true;
    		iapLoginSyncing = extras.get(IntentExtraField.iap_login_syncing.name()) == null ? false : true;
    		doOnboarding  	= extras.get(IntentExtraField.do_onboarding.name()) == null ? false : true;
    		hasPurchases  	= extras.get(IntentExtraField.has_purchases.name()) == null ? false : true;
    	}
    	
    	// phones should always be portrait
    	if (getTabMode() == false)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	// set the content view
    	syncRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.sync_view_rl, null);
    	setContentView(syncRL);

    	// associate objects
    	syncView = new SyncView((TextView)syncRL.findViewById(R.id.sync_phase_text_view),
    							(ProgressBar)syncRL.findViewById(R.id.sync_prog_bar),
    							new Handler(new Handler.Callback()
								{
									// Runs when the SyncView reports that the sync has finished; a
									// preview sync always returns to the caller, while a profile
									// sync closes unless its profile has a non-empty redirect URL.
									@Override
									public boolean handleMessage(Message msg)
									{
										// finished sync
										if (previewSyncing == true)
										{
											// back to gateway screen
											finish();
										}
										else
										{
											if (profile != null)
											{
												String url = profile.getRedirectURL();
												
												// stay open to show the redirect URL
												if (url == null || url.length() == 0)
													finish();
											}
											else finish();
										}
										return false;
									}
    							}),
    							new Handler(new Handler.Callback()
								{
									// Receives a customer key in msg.obj; a null key deletes the
									// stored properties file, and any other key fetches a profile
									// off the main thread before syncing.
									@Override
									public boolean handleMessage(Message msg)
									{
										// got signed-in customerKey
										// check for activity validity
										final SyncActivity that = SyncActivity.this;

										if (that != null)
										{
											// check for customer key validity
											final String ck = (String)msg.obj;

											if (ck == null)
											{
												Toast.makeText(that, "customer key is null, please sign in again", Toast.LENGTH_SHORT).show();
												PropsLoader pl2 = PropsLoader.getProperties(that);
												pl2.deletePropertiesFile(that);
											}
											else
											{
												// we have a valid customer key, bring up the sync box
												final Handler postThreadHandler = new Handler(new Handler.Callback()
												{
													// This Handler is built inside a main-thread
													// callback, so startSync runs on the main thread
													// even though the profile is fetched on a worker
													// thread.
													public boolean handleMessage(Message msg)
													{
														startSync();
														return false;
													}
												});

												new Thread(new Runnable()
												{
													public void run()
													{
														// fetch the profile for this customer key
														if (that != null)
														{
															PropsLoader pl2 = PropsLoader.getProperties(that);
															// The profile is assigned and filled on the worker
															// thread before the empty message is sent, so
															// startSync sees it fully loaded.
															profile = new Profile(that, ck);
															profile.getProfileDataFromWeb(that, pl2.getBaseUrl(that));
															postThreadHandler.sendEmptyMessage(0);
														}
													}
												}).start();
											}
										}
										return false;
									}
								}));
    	
    	// Every creation begins with the connectivity, storage and sign-in checks.
    	setUpSync();
    }

    /**
     * Removes the notification that onPause may have posted, because the user is back on this
     * screen.
     */
    public void onResume()
    {
    	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SyncService.NOTIFICATION_ID);
    	leftTheAppDuringSync = false;
    	super.onResume();
    }
    
    public void onPause()
    {
    	PropsLoader pl = PropsLoader.getProperties(this);
    	// The property defaults to "false", so a fresh install that has never synced does not
    	// trigger the notification.
    	String s = pl.getProperty(PropsLoader.Property.syncing, "false");
    	
    	if (s.equals("true") == true)
    	{
    		leftTheAppDuringSync = true;
    		
            // The notification carries the sync_notification extra, which lets a tap from the
            // notification be recognised when the app opens.
            sendNotif(this, SyncService.NOTIFICATION_ID, R.drawable.img_notification_sync,
            		getString(R.string.app_name) + " " + getString(R.string.update),
            		getString(R.string.updating_your_subscriptions),
            		UBActivity.IntentExtraField.sync_notification.name(),
            		true);
    	}
    	super.onPause();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.i("jjjsync", "SyncActivity, onActivityResult");
    	Bundle extras = data == null ? null : data.getExtras();
    	
    	if (extras != null)
    	{
    		// A child activity that reports initial_syncing_done has its result forwarded to this
    		// activity's caller; finish() then makes isFinishing() true, so setUpSync below does
    		// not run.
    		boolean initialSyncingDone = extras.getBoolean(UBActivity.IntentExtraField.initial_syncing_done.name(), false);

    		Log.i("jjjsync", "SyncActivity, onActivityResult, initial_syncing_done");

    		if (initialSyncingDone == true)
    		{
                Intent i = new Intent();
                i.putExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), true);

                setResult(RESULT_FIRST_USER, i);
                finish();
    		}
    	}
    	
    	// don't start a new sync if we left the app while a sync was in progress, or once this screen has finished
    	if (leftTheAppDuringSync == false && !isFinishing())
    		setUpSync();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onDestroy()
    {
    	// syncView is created in onCreate, so it exists here and its service binding is released
    	// before the activity goes away.
    	syncView.unbind(this);
    	super.onDestroy();
    }

    protected Dialog onCreateDialog(int id)
    {
        // id is a DialogType ordinal, as passed by showDialog in setUpSync; an id outside the
        // enum's range throws ArrayIndexOutOfBoundsException here.
        final DialogType				dt = DialogType.values()[id];
        DialogInterface.OnCancelListener	cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                exitApp();
            }
        };
        DialogInterface.OnClickListener		finishListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        };
        DialogInterface.OnClickListener		retryListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                setUpSync();
            }
        };

        switch (dt)
        {
        	case no_connection:
        		// Dismissing the no-connection dialog through its handler exits the app instead of
        		// retrying.
        		return getNoConnectionDialog(this,
        									 new Handler(new Handler.Callback()
        									 {
												@Override
												public boolean handleMessage(Message msg)
												{
													exitApp();
													return false;
												}
        									 }),
        									 false);

        	// The OK button only finishes this screen, while cancelling the dialog goes through
        	// exitApp and asks the caller to exit.
        	case memory_ran_out:
        	{
        		AlertDialog.Builder bld = new AlertDialog.Builder(this);

        		bld.setMessage(R.string.sync_out_of_mem_msg);
        		bld.setNeutralButton("OK", finishListener);
        		bld.setOnCancelListener(cancelListener);
        		return bld.create();
        	}
        }
        
        return super.onCreateDialog(id);
    }
    


	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
    
	public boolean onKeyDown(int keyCode, KeyEvent ke)
	{
		// Back first tries to go back inside the sync view's web view; the key goes to the default
		// handling only when there is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (syncView.goBackInWebView())
				return true;
		}
		
		return super.onKeyDown(keyCode, ke);
	}


    
    private void exitApp()
    {
        // The caller gets RESULT_FIRST_USER with an exit_app extra whose value is the extra's own
        // name.
        Intent i = new Intent();
        i.putExtra(UBActivity.IntentExtraField.exit_app.name(), UBActivity.IntentExtraField.exit_app.name());
        
        setResult(RESULT_FIRST_USER, i);
        finish();
    }


    private void setUpSync()
    {
    	final Handler postThreadHandler = new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				// Codes come from the worker thread below: 1 no connection, 2 too little storage,
				// 3 sign-in needed, and any other value, in practice 0, starts the sync.
				switch (msg.what)
				{
					case 1:
						showDialog(DialogType.no_connection.ordinal());
						break;

					case 2:
						showDialog(DialogType.memory_ran_out.ordinal());
						break;

					case 3:
						showSignInDialog();
						break;

					default:
						startSync();
				}
				return false;
			}
		});

		new Thread(new Runnable()
		{
			public void run()
			{
				SyncActivity that = SyncActivity.this;

				// A connection type of -1 is treated as no connection, and no further check runs.
				if (UBActivity.getConnectionType(that) == -1)
					postThreadHandler.sendEmptyMessage(1);
				else
				{
					try
					{
						File extDir = getExternalFilesDir(null);

						// When there is no external files directory the storage check is skipped,
						// and a StatFs IllegalArgumentException is only logged, so the sync still
						// goes ahead in both cases.
						if (extDir != null)
						{
							String extDirStr = extDir.getAbsolutePath();
							StatFs stat = new StatFs(extDirStr);

							// do we have enough memory to sync?
							long avail  = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
							long minNeeded = 4L*1024L*1024L;	// 4MB

							if (avail < minNeeded)
							{
								postThreadHandler.sendEmptyMessage(2);
								return;
							}
						}
					}
					catch (IllegalArgumentException iae)
					{
						Log.e("jjj", "can't check available memory, " + iae.toString());
					}

					PropsLoader pl			= PropsLoader.getProperties(that);
					String		customerKey	= pl.getCustomerKey();
					boolean		signedIn	= false;
					
					Log.i("jjjsync", "SyncActivity.setUpSync, customerKey: " + (customerKey == null ? "null" : "set"));

					// if the extras indicate that we must do on-boarding, don't do anything else
					if (doOnboarding == true)
					{
				    	postThreadHandler.sendEmptyMessage(3);
				    	// Forced on-boarding always posts code 3, even when a customer key is
				    	// already stored.
				    	signedIn = false;
					}
					else
					{
						// coming from the gateway view with a customer key, sync right away
						if (customerKey != null && customerKey.length() > 0 && previewSyncing == true)
							signedIn = true;

						// with a customer key, sync unless this is an in-app login on a previewable app, which must sign in
						else if (customerKey != null && customerKey.length() != 0)
						{
							// For example, with a stored key, previewSyncing false, a previewable
							// app and iapLoginSyncing true, signedIn stays false and code 3 asks
							// the user to sign in.
							if (!(UBActivity.appIsPreviewable(that) == true && iapLoginSyncing == true))
								signedIn = true;
						}

						if (signedIn == false)
						{
							postThreadHandler.sendEmptyMessage(3);
						}
					}

					if (signedIn == true)
					{
						// The profile is fetched on this worker thread before code 0 is posted, so
						// startSync finds it filled.
						profile = new Profile(SyncActivity.this, customerKey);
						profile.getProfileDataFromWeb(that, pl.getBaseUrl(that));
						postThreadHandler.sendEmptyMessage(0);
					}
				}
			}
		}).start();
    }

    
    private void bypassSignIn()
    {
    	// Stores a fixed customer key, an active preview status and the sign_in flag, then reopens
    	// the sync screen so setUpSync proceeds as signed in.
    	PropsLoader.getProperties(this).setCustomerKey(this, "YOUR_CUSTOMER_KEY");
    	PropsLoader.getProperties(this).setPreviewStatus(PropsLoader.PreviewStatus.active_key);
    	PropsLoader.getProperties(this).setProperty(PropsLoader.Property.sign_in_flag, "" + OnBoardingWebView.SignInFlag.sign_in);
    	PropsLoader.getProperties(this).save(this);
    	UBActivity.openSyncActivity(this);
    }
    
    
	private void showSignInDialog()
	{
		// Apps flagged for testing skip the sign-in UI entirely.
		if (Testing.getIsTestingApp(this) == true)
			bypassSignIn();
		
		else
		{
			final Dialog dialog;
			
			// Tablets get a plain dialog, while phones use the DialogWhenLarge theme.
			if (getTabMode())
				dialog = new Dialog(this);
			else
				dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Only Back or an explicit cancel can close the dialog, and cancelling asks the caller
			// to exit the app.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface di)
				{
					Intent i = new Intent();
					i.putExtra(UBActivity.IntentExtraField.exit_app.name(), UBActivity.IntentExtraField.exit_app.name());
					setResult(RESULT_FIRST_USER, i);
					finish();
				}
			});
		    
			Handler			signInContWH = new Handler(new Handler.Callback()
			{
	            @Override
	            public boolean handleMessage(Message message)
	            {
	            	dialog.dismiss();
	            	// message.obj must be a Profile; if its key is null, startSync still runs but
	            	// does not start the service, and only shows a redirect URL if the profile has
	            	// one.
	            	profile = (Profile)message.obj;

	            	// start syncing with the customerKey that we got from the sign-in web view
	            	PropsLoader pl = PropsLoader.getProperties(SyncActivity.this);
	            	String ck = profile.getCustomerKey();
	            	
	            	if (ck != null)
	            	{
		            	// An in-app login also marks the preview status active before the new key
		            	// is stored.
		            	if (iapLoginSyncing == true)
		            		pl.setPreviewStatus(PropsLoader.PreviewStatus.active_key);

		            	PropsLoader.getProperties(SyncActivity.this).setCustomerKey(SyncActivity.this, ck);
	            	}
	            	
	            	startSync();
					return false;
	            }
	        });
			PropsLoader pl = PropsLoader.getProperties(this);

			// Registration apps return a Profile through signInContWH, while username/password
			// apps reopen the sync screen when CentralsSignIn reports success.
			if (isRegistrationApp(this) == true || UBActivity.isOptionalRegistrationApp(this) == true)
			{
				// sign in/register
				dialog.setContentView(new SyncRegisterView(SyncActivity.this, pl.getBaseUrl(this), signInContWH));
				dialog.show();
			}
			else if (isUsernamePasswordApp(this) == true)
			{
				// username/password
				dialog.setContentView(csi = new CentralsSignIn(SyncActivity.this, new Handler(new Handler.Callback()
				{
		            @Override
		            public boolean handleMessage(Message message)
		            {
		            	openSyncActivity(SyncActivity.this);
		            	return true;
		            }
		        }), hasPurchases));
				
			    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		            {
		            	// The listener consumes only the ACTION_DOWN of Back, and only when the
		            	// sign-in view stepped back; otherwise the dialog's default Back handling
		            	// cancels it and the cancel listener above exits the app.
		            	return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && csi.goBack() ? true : false;
		            }
				});

			    try
				{
					dialog.show();
				}
				catch (Exception e)
				{
				}
			}
			else
				appIsPreviewable(this);
		}
	}
	    
	    
	private void startSync()
	{
		SyncActivity that = this;
    	
    	// set the acbar title
    	if (getTabMode())
    		MainActivity.setupTabletActionBar(this, null, true);
    	else
        	MainActivity.setupPhoneActionBar(this);

    	// The web view gets its default page first; a redirect URL at the end of this method
    	// replaces it.
    	syncView.loadWebViewDefaultHTML(this);

    	final String custKey = profile.getCustomerKey();
    	
    	// only sync when there is a customer key
		if (custKey != null)
		{
	    	PropsLoader pl = PropsLoader.getProperties(that);

	    	try
			{
	    		// startService can throw IllegalStateException when the app is not in the
	    		// foreground on Android O and later, so the service is then started as a
	    		// foreground service and the start_update_in_foreground property records that.
	    		startService(new Intent(that, SyncService.class));
			}
			catch (IllegalStateException e)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					Log.i("jjjsync", "SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
					ContextCompat.startForegroundService(this, new Intent(this, SyncService.class));
					pl.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
					pl.save(this);
				}
			}

			// `syncing` stays "true" until the completion handler removes it, and onPause reads it
			// during that time to decide whether to post a notification.
			pl.setProperty(PropsLoader.Property.syncing, "true");

			// mark that the first sync has started
			pl.setProperty(PropsLoader.Property.first_sync_started, "true");
			pl.save(that);
			
			syncView.bindToSyncService(that, profile, pl.getBaseUrl(that), new Handler(new Handler.Callback()
			{
				// msg.arg1 is 0 when the sync succeeded; any other value is read as a SyncResult
				// ordinal further down.
				public boolean handleMessage(Message msg)
				{
					SyncActivity	that = SyncActivity.this;
					PropsLoader		pl = PropsLoader.getProperties(that);

					pl.remove(PropsLoader.Property.syncing);
					pl.setProperty(PropsLoader.Property.donesyncing, "true");
					pl.save(that);

					// if there is no customerKey, don't set a result
					if (custKey.length() > 0)
					{
						// report the result to the caller
						if (CategoriesDB.getCategoriesDB(that).getNumCats() > 0)
						{
							Intent i = new Intent();
							
							if (previewSyncing == true)
							{
								// preview on-boarding
								Log.i("jjjsync", "SyncActivity, bindToSyncService preview_syncing");
								i.putExtra(UBActivity.IntentExtraField.preview_syncing.name(), UBActivity.IntentExtraField.preview_syncing.name());
								setResult(RESULT_FIRST_USER, i);
							}
							else
							{
								// profile on-boarding
								Log.i("jjjsync", "SyncActivity, bindToSyncService initial_syncing_done");
								i.putExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), true);
								setResult(RESULT_FIRST_USER, i);
							}
						}
					}

					// interpret the sync result if the profile fetch failed or if the sync itself failed
					SyncService.SyncResult	code = null;

					if (msg.arg1 == 0)
					{
						// save the new profile and clear cached data
						profile.saveProfileString(that);

						// reset the instances of the dbs, so that next access causes them to open
						ResourceDB.resetInstance();
						CategoriesDB.resetInstance();

						BundleImage.deleteImagesDir(that);
						SQLStyleJS.deleteJSDir(that);

						ResourceBundle.clearImageCache();
						CatImageCache.getCatImageCache().clear();

						// saved files (notes, favorites, etc) may now be different
						SyncNotes.resetInstance();
						SyncFavorites.resetInstance();
						ForuProfile.resetInstance();

						// reset all singleton dbs, in particular, the addon dbs
						BadgePropsLoader.getProperties(that);
						BadgePropsLoader.resetInstance();
						PropsLoader.resetInstance();
						UBUserSettingsDB.resetInstance();
						UBGroupSettingsDB.resetInstance();
						UBAlertsDB.resetInstance();

						recheckResources(that);

						if (custKey.length() > 0)
						{
							// Token registration runs on its own thread, and any exception is only
							// logged, so a failure there does not affect the completed sync.
							new Thread(new Runnable()
							{
								public void run()
								{
									try
									{
										GCM.registerWithServer(getApplicationContext(), FirebaseInstanceId.getInstance().getToken());
									}
									catch (Exception e)
									{
										Log.e(TAG, "SyncActicity GCM.registerWithServer()-> " + e.getMessage());
									}
								}
							}).start();
						
							updateAccountInfo(getApplicationContext(), null);
						}
					}
					else
					{
						try
						{
							// An arg1 value beyond the last SyncResult ordinal is logged and code
							// stays null, so no error text is shown.
							code = SyncService.SyncResult.values()[msg.arg1];
						}
						catch (ArrayIndexOutOfBoundsException aioobe)
						{
							// unknown result code
							Log.e("ubsync", "SyncActivity.startSync(): " + aioobe);
						}
					}

					if (code != null)
					{
						// Only these two results change the sync text; every other result leaves
						// the view as it was.
						switch (code)
						{
							// they may have entered an invalid customerKey, if so, let them sign-in again
							case fail_null_profile:
								// if there is a redirectURL, it will be opened in the webView instead of showing an error message
								String url = profile.getRedirectURL();

								// A non-empty redirect URL takes the place of the error message,
								// because the URL is loaded into the web view below.
								if (url != null && url.length() != 0)
									break;

								syncView.setText(Profile.getResultErrorMessage(that, profile.getResult(), profile.getResponse()));
								break;

							case fail_cant_create_file:
								syncView.setText(getString(R.string.error_cant_create_files));
								break;
						}
					}
					return false;
				}
			}));
		}

		String url = profile.getRedirectURL();

		// This runs whether or not a customer key was present, so a profile carrying only a
		// redirect URL still shows that page, with "&ob=true" appended as given.
		if (url != null)
		{
			String url2 = url + "&ob=true";
			
	    	syncView.setWebViewUrl(this, url2);
	    	
	    	if (profile.isAccountInUseRedirect() == true)
	    		Log.i(TAG, url2);
		}
	}
}
