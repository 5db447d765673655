/*
 * Serves as the home screen and, on each launch, chooses between a sync flow, a preview or trial
 * dialog, and the category list. onCreate and its billing and trial callbacks reduce that choice
 * to one of six start codes and post it to initHandler. The handler's switch runs the matching
 * flow, and its default case calls init, which builds the tablet or phone category view, action
 * bar and navigation drawer. onActivityResult routes what child activities send back, using their
 * result extras. The static flags showingTopControls and activityIsActive are shared by the
 * options menu, the lifecycle callbacks and the category view.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.alerts.UBWidgetProvider;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.InAppAction.InAppActionType;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.billing.Trials.PurchaseStatus;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UBActivity
{
	private SearchView searchView;
	private boolean showedActivateDialog = false;
	public static boolean activityIsActive;
	/**
	 * Start codes are posted to initHandler as Message.what, with values 0 to 5. Each one maps to
	 * one branch of its switch and to a log label in getStartDescr. A code outside this range
	 * falls to the default branch and runs init.
	 */
	private final int START_WITH_APP = 0;
	private final int START_WITH_SYNC = 1;
	private final int START_WITH_PREVIEW_DIALOG = 2;
	private final int START_WITH_PREVIEW_DIALOG_WITH_RESTORE = 3;
	private final int START_WITH_TRIAL_DIALOG_WITH_RESTORE = 4;
	private final int START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE = 5;

	/**
	 * Holds the catalog page that processInAppAction or the expired-trial dialog shows full
	 * screen. While it is non-null, onBackPressed steps back through the page history before
	 * restarting this activity.
	 */
	CatalogWebView cwv = null;
	private WebView wv = null;

	/**
	 * When set, isLatestAppVersionCheck ignores the server reply and acts as if the installed
	 * build is outdated.
	 */
	private static boolean NOT_LATEST_VER_TEST_OVERRIDE = false;

	/**
	 * Static so that showSearchIcon can set it without an instance. onCreateOptionsMenu reads it
	 * to show the search item, and onOptionsItemSelected treats the home button as back while it
	 * is false.
	 */
	private static boolean showingTopControls;

	/**
	 * Single dispatch point for the start decision. Each branch of onCreate, postBillingClientInit
	 * and preInitTrialProcessing ends by sending one start code here. The chosen flow then runs on
	 * the main thread after the current callback returns.
	 */
	private Handler initHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Only START_WITH_APP shows the search item. The menu is rebuilt before the flow runs,
			// so dialogs and the sync screen start without it.
			showingTopControls = (msg.what == START_WITH_APP);
			Logr.i("ub-bi3", "MainActivity initHandler, msg.what: " + getStartDescr(msg.what));
			invalidateOptionsMenu();

			switch (msg.what){
				case START_WITH_SYNC:
					openSyncActivity(MainActivity.this, false, false, false, false);
					break;
				case START_WITH_PREVIEW_DIALOG:
					showPreviewDialog(false, false);
					break;
				case START_WITH_PREVIEW_DIALOG_WITH_RESTORE:
					showPreviewDialog(false, true);
					break;
				case START_WITH_TRIAL_DIALOG_WITH_RESTORE:
					showPreviewDialog(true, true);
					break;
				case START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE:
					showPreviewDialog(true, false);
					break;
				default:
					init();
					break;
			}
			return false;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// If another activity already sits below this one in the task, a fresh launcher tap or a
		// sync notification would stack a second home screen. This copy closes instead, and the
		// existing task comes forward.
		if(!isTaskRoot())
		{
        	Intent intent = getIntent();
        	String action = intent.getAction();
			if (action != null &&
					(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)
					|| action.equals(IntentExtraField.sync_notification.name()))) {
				Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		Log.i("jjj", "MainActivity, deviceId: " + getDeviceID(this));

        // Phones are locked to portrait; tablets keep the device orientation.
        final boolean tabMode = getTabMode();
        if (!tabMode){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		final PropsLoader props = PropsLoader.getProperties(this);
		final boolean hasCustomerKey = props.containsCustomerKey();

		// check the state of the storage on device
		String extStorageState = Environment.getExternalStorageState();
		// Read-only shared storage stops startup here with the unavailable-card dialog. This
		// happens before logging and the tmp cleanup try to write under the data directory.
		if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			showDialog(DialogType.mem_card_unavailable.ordinal());
			return;
		}

		Logr.init(getDataDir(this));
		// Clears the tmp folder left by an earlier run before anything new is written there.
		deleteDir(new File(getDataDir(this) + "/tmp/"));

		// The Medline-only build skips the start decision and opens the Medline activity. The
		// early branch of onActivityResult handles what that activity returns.
		boolean mmap = isMedlApp(this);
		if(mmap)
		{
			openMedlineActivity(this, new MedlineCategory(this), null);
		} else {
			// A fresh start with no saved state runs the full decision. A recreated activity goes
			// straight to the app through START_WITH_APP.
			if(savedInstanceState == null || savedInstanceState.isEmpty())
			{
				props.setSuperUser("false", this);
				// A sync flagged as in progress, or a finished sync whose license check now fails,
				// sends the user to the sync flow instead of billing. Example: syncing false,
				// donesyncing true and testDRM false give syncing true, and then START_WITH_SYNC.
				boolean syncing = props.getProperty(Property.syncing, "false").equals("true");
				if(!syncing)
				{
					boolean donesy = props.getProperty(Property.donesyncing, "false").equals("true");
					if(donesy)
					{
						boolean hasLicense = testDRM(this, getDeviceID(this), props.getCustomerKey());
						if(!hasLicense){
							syncing = true;
						}
					}
				}

				// Billing must finish connecting before purchases can be queried, so the rest of
				// the decision runs in postBillingClientInit from the init callback.
				if (!syncing){
					// init billing 
					Billing.init(this, true, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(@NonNull Message msg) {
							Billing billing = Billing.getInstance();
							if (billing != null) {
								// post billing queryPurchased items handler
								billing.setActivityBillingHandlers(MainActivity.this, postBillingHandler, new Handler(new Handler.Callback() {
											@Override
											public boolean handleMessage(@NonNull Message msg) {
												finish();
												Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
												startActivity(i);
												return false;
											}
										})
								);
								postBillingClientInit(hasCustomerKey, billing);
							}
							return false;
						}
					}));
				} else {
					initHandler.sendEmptyMessage(START_WITH_SYNC);
				}
			} else {
				initHandler.sendEmptyMessage(START_WITH_APP);
			}
		}
	}

	/**
	 * Continues the start decision once billing is ready. Trial builds go to
	 * preInitTrialProcessing. Previewable builds branch on the stored preview status and may
	 * return early. Everything else checks whether setup is complete, then either syncs or shows
	 * the splash before the app.
	 */
	private void postBillingClientInit(final boolean hasCustomerKey, final Billing billing){

		final PropsLoader props = PropsLoader.getProperties(this);

		if(appIsTrialEnabled(this)){
			preInitTrialProcessing(billing);
		} else {
			// Stays 0 when the categories database cannot be read, and that later forces the sync
			// or preview path.
			int numCats = 0;
			try {
				numCats = CategoriesDB.getCategoriesDB(this).getNumCats();
			} catch (Exception e) {
				Log.e("ub-bi3", "MainActivity postBillingClientInit, trying to get numCats: " + numCats);
			}
			if(appIsPreviewable(this)){
	
				PreviewStatus previewStatus = props.getPreviewStatus();
				Log.i("ub-bi3", "MainActivity postBillingClientInit, previewStatus: " + previewStatus);
				// In pre_initializing state the purchase history picks the dialog. Any purchase
				// offers restore. No purchases opens the app if a customer key exists. An error
				// shows its text and then falls back to the restore dialog.
				if(previewStatus == PreviewStatus.pre_initializing){
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(@NonNull Message msg) {
									// queryPurchasedItems reports 0 for a purchase the purchase
									// service recorded and 1 for no purchases. Any other code is an
									// error whose text is in msg.obj.
									boolean hasPurchases = msg.what == 0;
									boolean noPurchases = msg.what == 1;
	
									Log.i("ub-bi3", "msg.what: " + msg.what);
									if(hasPurchases){
										initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
									} else if(noPurchases){
										// With no purchases, a customer key opens the app. Without
										// one, the preview dialog collects it.
										if(hasCustomerKey){
											initHandler.sendEmptyMessage(START_WITH_APP);
										} else {
											initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
										}
									} else {
										String errorStr = (String) msg.obj;
										showInAppErrorMessageDialog(MainActivity.this, errorStr, new Handler(new Handler.Callback() {
											
											@Override
											public boolean handleMessage(@NonNull Message msg) {
												// after the message, the start goes on to the preview dialog
												initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
												return false;
											}
										}));
									}
									return false;
								}
							}));
						}
					};
					
					// Posting with zero delay defers the purchase query until the current
					// main-thread message finishes.
					Handler handler = new Handler();
					handler.postDelayed(r, 0);
					return;
				}
				// For these builds, a missing key or an empty category list cannot start the app,
				// so the preview dialog with restore is shown.
				if(isCentralsApp(this) || isUsernamePasswordWebViewApp(this)){
					if(!hasCustomerKey || numCats == 0){
						initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
						return;
					}
				}
				if(previewStatus == PreviewStatus.post_initializing || previewStatus == PreviewStatus.sign_in_override) {
					boolean bypassPreviewDialog = false;
					// The bypass flag is one-shot: it is removed as it is read, so only the next
					// start skips the preview dialog.
					if(props.getProperty(Property.bypass_preview_dialog, "false").equals("true")){
						props.remove(Property.bypass_preview_dialog);
						bypassPreviewDialog = true;
					}
					if(bypassPreviewDialog){
						initHandler.sendEmptyMessage(START_WITH_APP);
					} else {
						initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
					}
					return;
				}
			}
	
			// All four must hold to skip the sync: the initial file is present, a customer key
			// exists, the local named syncing (which holds donesyncing) is true, and there is at
			// least one category.
			boolean fileInitiated = props.fileInitiated(this);
			boolean syncing = props.getProperty(Property.donesyncing, "false").equals("true");
			if(!fileInitiated || !hasCustomerKey || !syncing || numCats == 0){
				initHandler.sendEmptyMessage(START_WITH_SYNC);
			} else {
				Intent intent = getIntent();
				// A pending widget alert id, a bypass_splash_screen extra or a catalog update in
				// progress each skip the splash.
				boolean noWidgetAlert = (intent == null ? true : (!props.containsKey(Property.widget_alert_id)));
				// show the splash screen unless it is bypassed or the catalogs are being updated
				if(noWidgetAlert && intent.getStringExtra(IntentExtraField.bypass_splash_screen.name()) == null
						&& !props.getProperty(Property.cats_updating, "false").equals("true")){
					splashScreen.setContent(this);
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							initHandler.sendEmptyMessage(START_WITH_APP);
						}
					};
					
					Handler handler = new Handler();
					// The app starts after the splash's own duration has passed.
					handler.postDelayed(r, splashScreen.getDuration());
				} else {
					initHandler.sendEmptyMessage(START_WITH_APP);
				}
			}
		}
	}


	/**
	 * Runs after a purchase completes. It first records a purchased sign-in and active_key status
	 * and saves them, so the sync that follows sees them. Every branch, including error replies
	 * and JSON that fails to parse, ends by opening the sync activity.
	 */
	private Handler postBillingHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg) {

			PropsLoader props = PropsLoader.getProperties(MainActivity.this);
			props.setProperty(Property.sign_in_flag, ""+SignInFlag.google_purchased.ordinal());
			props.setPreviewStatus(PreviewStatus.active_key);
			props.save(MainActivity.this);

			if(msg.what != PurchaseStatus.error.ordinal()) {
				String jsonResponse = (String) msg.obj;
				if (jsonResponse != null && jsonResponse.length() > 0) {
					Log.i("ub-bi3", "postBillingHandler, got json from msg: " + jsonResponse);
					try {
						JSONObject json = new JSONObject(jsonResponse);
						// A reply without key_status counts as active.
						String key_status = json.optString("key_status", "active");
						if (key_status.equals("active")) {
							Log.i("ub-bi3", "postBillingHandler, syncing (1)");
							openSyncActivity(MainActivity.this, false, false, false, false);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			Log.i("ub-bi3", "postBillingHandler, syncing (2)");
			openSyncActivity(MainActivity.this, false, false, false, false);
			return false;
		}
	});

	
	@Override
	public void onStart()
	{
		// Reloads favorites and history in the tablet mini view each time the activity becomes
		// visible. The mini view exists only after init has run in tablet mode.
		if(favsAndHistoryMiniView != null){
			favsAndHistoryMiniView.initialize(this, null);
		}

		initForu(null, this);
		
		// The category view callbacks check this flag, so the expired-trial notice and settings
		// sync run only while the home screen is started.
		activityIsActive = true;
		Log.i("jjj", "onStart: activityIsActive: " + activityIsActive);
		if(catsView != null){
			catsView.setActivityIsActive(true);
		}
	    super.onStart();
	}

	

	@Override
	public void onResume(){
		super.onResume();
	}
	

	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
		// Makes any saved state non-empty. onCreate then treats the recreation as a return and
		// takes START_WITH_APP instead of rerunning the start decision.
		outState.putBoolean("beingDestroyed", true);
		super.onSaveInstanceState(outState);
	}

	
	
	/**
	 * Start decision for trial builds. sign_in_override goes straight to the trial dialog without
	 * restore. An institution sign-in that has already synced shows the splash for two seconds and
	 * starts the app. Otherwise, after one second, the splash appears and Trials reports the
	 * purchase status, which picks the next start code.
	 */
	private void preInitTrialProcessing(final Billing billing) 
	{
		final PropsLoader props = PropsLoader.getProperties(this);
		PreviewStatus previewStatus = props.getPreviewStatus();
		Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), previewStatus: " + previewStatus);

		if(previewStatus == PreviewStatus.sign_in_override){
			initHandler.sendEmptyMessage(START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
			Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), previewStatus == sign_in_override");
			return;
		}
		if(previewStatus == PreviewStatus.syncing_done){
			boolean instKeySignIn = (props.getSignInFlag() == SignInFlag.sign_in);
			if(instKeySignIn) {
				Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), institution_sign_in, so exit");
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						initHandler.sendEmptyMessage(START_WITH_APP);
						return;
					}
				};

				splashScreen.setContent(this);
				Handler handler = new Handler();
				handler.postDelayed(r, 2000);
				return;
			}
		}

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				splashScreen.setContent(MainActivity.this);
				Trials trials = Trials.getInstance(MainActivity.this);
				trials.processTrialStatus(MainActivity.this, new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						// Progress goes to 90 when the trial result arrives, and to 100 once the
						// start code and any error dialog are handled.
						splashScreen.setProgress(90);
						
						PropsLoader props = PropsLoader.getProperties(MainActivity.this);
						boolean hasPurchase = msg.what == PurchaseStatus.has_purchases.ordinal();

						Log.i("ub-bi3", "preInitTrialProcessing(), msg.what: " + msg.what);

						// Defaults to undef if reading fails. Once the first sync has begun, undef
						// falls to the START_WITH_APP case below.
						PreviewStatus previewStatus = PreviewStatus.undef;
						try {
							previewStatus = props.getPreviewStatus();
						} catch(Exception e) {
							Log.e("ub-bi3", "preInitTrialProcessing, error getting preview status: " + e.toString());
						}

						Log.i("ub-bi3", "preInitTrialProcessing, callingFromOnStart=false, msg.what: hasPurchases, previewStatus: " + previewStatus);
						boolean firstSyncStarted = props.getProperty(Property.first_sync_started, "false").equals("true");
						// Before the first sync has started, the trial dialog is shown, offering
						// restore only when purchases exist. After that, active_key still needs a
						// sync and every other status opens the app.
						if(!firstSyncStarted){
							initHandler.sendEmptyMessage(hasPurchase ? START_WITH_TRIAL_DIALOG_WITH_RESTORE : START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
						} else {
							// by using a switch statement, Lint can reveal missing cases.
							switch(previewStatus){
								case active_key:
									initHandler.sendEmptyMessage(START_WITH_SYNC);
									break;
								default:
									initHandler.sendEmptyMessage(START_WITH_APP);
									break;
							}
						}
						
						// Error handling runs after the start code is posted, so any error dialog
						// appears over the chosen flow.
						if(msg.what == PurchaseStatus.error.ordinal()){
							String errorStr = (String) msg.obj;
							if(errorStr != null && errorStr.length() > 0){
								boolean showNormalMsg = true;
								// The deletion reason gets its own dialog in place of the generic
								// error message.
								if(errorStr.equals(getString(R.string.query_purchase_fail_reason_6))){
									showTrialDeletionDialog(MainActivity.this, errorStr);
									showNormalMsg = false;
								} else {
									if(MainActivity.this != null){
										// If we already finished syncing and got our initial cats, this
										// msg is a false negative, so still start with the app and not the sync activity (2)
										if(errorStr.equals(getString(R.string.query_purchase_fail_reason_1))){
											int numCats = CategoriesDB.getCategoriesDB(MainActivity.this).getNumCats();
											if(numCats > 0){
												if(props.containsCustomerKey()){
													showNormalMsg = false;
												}
											}
										}
									}
								}
								
								if(showNormalMsg){
									showInAppErrorMessageDialog(MainActivity.this, errorStr, null);
								}
							}
						}
						
					    splashScreen.setProgress(100);
						return false;
					}
				}), splashScreen, billing);
			}
		};
		
		Handler handler = new Handler();
		handler.postDelayed(r, 1000);
	}	

	

	
	/**
	 * Show dialog and give the user the option to buy if any of the trials expired
	 */
	protected void showDialogIfAnythingIsExpired(final UBActivity uba)
	{
		// only showing this at most once
		boolean showedTrialExpiredMessage = PropsLoader.getProperties(uba).getProperty(Property.showed_trial_expired_message, "false").equals("true");
		// The notice shows at most once, because the private overload sets
		// showed_trial_expired_message after a successful show.
		if(showedTrialExpiredMessage){
			Log.i("ub-bi3", "MainActivity.showDialogIfAnythingIsExpired() exiting because we already showed this before");
		} else {
			if(appIsTrialEnabled(this)){
				
				Trials trials = Trials.getInstance(this);
				ArrayList<String> hasNonExpiredProductIds = new ArrayList<>();
				ArrayList<String> hasExpiredProductIds = new ArrayList<>();
				// Fills both lists in place: product ids whose trials are still running, and those
				// that have expired.
				trials.getExpiredSubs(hasNonExpiredProductIds, hasExpiredProductIds);
	

				Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), expProductIds size: " + hasNonExpiredProductIds.size());

				// trial_status is true when nothing expired; otherwise it is the expired ids
				// joined with commas. Example: expired p1 and p2 build &trial_status=p1,p2, and
				// cutting the last character gives &trial_status=p1,p2.
				boolean allActiveButNoTrialNow = hasExpiredProductIds.size() == 0;
				String trialStatusStr = "&trial_status=";
				if(hasExpiredProductIds.size() == 0){
					trialStatusStr += "true";
				} else {
					for(String expProdIder : hasExpiredProductIds){
						trialStatusStr += expProdIder + ",";
					}
					trialStatusStr = trialStatusStr.substring(0, trialStatusStr.length() - 1);	
				}
					

				Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), trialStatusStr: " + trialStatusStr);

				final String finalTrialStatusStr = trialStatusStr;
				// When nothing has expired, the dialog borrows the button text and URL of the
				// navigation drawer's in-app action instead of the server's.
				final boolean useNavDrawerIAAUrl = allActiveButNoTrialNow;
				Handler billingInitHAndler = new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						
						Billing billing = Billing.getInstance();
						if(billing != null){
							billing.getInAppActions(uba, new Handler(new Handler.Callback() {
								
								@SuppressWarnings("Convert2Diamond")
								@Override
								public boolean handleMessage(Message msg) {
									ArrayList<InAppAction> iaas;
									Bundle b = msg.getData();
									// A message without data yields an empty list, which skips the
									// dialog.
									if (b != null) {
										iaas = b.getParcelableArrayList("ACTION_LIST");
									} else {
										iaas = new ArrayList<InAppAction>();
									}
									
									// Only the first action returned is used, and only if it is a
									// message. Other types are logged and no dialog shows.
									if(iaas.size() > 0){
										InAppAction iaa = iaas.get(0);
										if(iaa.getType() == InAppActionType.message) {
											String displayText = "OK";
											String message = iaa.getMessage();
											String url;
											if(useNavDrawerIAAUrl){
												InAppAction navDrawerIAA = drawer.getInAppAction();
												if(navDrawerIAA != null){
													displayText = navDrawerIAA.getDisplayText();
													url = navDrawerIAA.getUrl();
												} else {
													url = null;
												}
											} else {
												displayText = iaa.getDisplayText();
												url = iaa.getUrl();
											}
											showDialogIfAnythingIsExpired(uba, message, displayText, url);
										} else {
											Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, iaa.getType: " + iaa.getType());
										}
									} else {
										Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, no iaas");
									}
									return false;
								}
							}), finalTrialStatusStr, hasNonExpiredProductIds);
						}
						return false;
					}
				});
				// Billing is initialized again here, and the in-app actions are fetched from its
				// ready callback.
				Billing.init(uba, false, billingInitHAndler);
			}
		}
	}
	
	
	/**
	 * Builds the notice dialog. With no URL, the button only closes it. With a URL, the button
	 * replaces the whole content view with a catalog page and hides the top controls, so home acts
	 * as back.
	 */
	private void showDialogIfAnythingIsExpired(final UBActivity uba, String message, final String displayText, final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(uba);
		builder.setTitle(R.string.notice);
		builder.setMessage(message);
		
		if(url == null){
			builder.setPositiveButton(displayText, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int arg1) 
				{
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(displayText, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					cwv = new CatalogWebView(MainActivity.this, url);	
					MainActivity.this.setContentView(cwv.getView());
			        hideTopControls();
					
				}
			});
		}
		
        Dialog dialog = builder.create();
        
        try
        {
            // A BadTokenException, thrown when the window is gone, skips both the dialog and the
            // once-only flag.
            dialog.show();
    		// Only show this once
    		PropsLoader props = PropsLoader.getProperties(uba);
    		props.setProperty(Property.showed_trial_expired_message, "true");
    		props.save(uba);

        } catch(WindowManager.BadTokenException e){}
	}

	
	/**
	 * Catalog actions open in a full-screen web view inside this activity; every other type goes
	 * to the store purchase flow.
	 */
	public void processInAppAction(InAppAction iaa)
	{
		if(iaa.getType() == InAppActionType.catalog){
			cwv = new CatalogWebView(this, iaa.getUrl());
			setContentView(cwv.getView());
	        hideTopControls();
		} else {
			launchGooglePlayWithBilling(this, iaa);
		}
	}

	/**
	 * Opens the store page for the action once billing connects. Result codes 1, 2 and 3 each show
	 * the failure message with its matching reason, and dismissing it finishes the calling
	 * activity. Any other code shows nothing.
	 */
	public static void launchGooglePlayWithBilling(final UBActivity uba, final InAppAction iaa) {
		Billing.init(uba, false, new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(@NonNull Message msg) {
				Billing billing = Billing.getInstance();
				if(billing != null){
					billing.launchGooglePlay(uba, iaa, new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(@NonNull Message msg) {
							int resultCode = msg.arg1;
							Log.i("UBActivity", "resultCode = " + resultCode);

							String msgStr = null;
							if(resultCode == 1){
								msgStr = uba.getString(R.string.store_launch_fail) + " " + uba.getString(R.string.store_launch_fail_reason_1);
							} else if(resultCode == 2){
								msgStr = uba.getString(R.string.store_launch_fail) + " " + uba.getString(R.string.store_launch_fail_reason_2);
							} else if(resultCode == 3){
								msgStr = uba.getString(R.string.store_launch_fail) + " " + uba.getString(R.string.store_launch_fail_reason_3);
							}
								
							if(msgStr != null){
								showMessageDialog(uba, msgStr, new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(@NonNull Message msg) {
										uba.finish();
										return false;
									}
								}));
							}
							return false;
						}
					}));
				}

				return false;
			}
		}));
	}


    /**
     * Routes whatever a child activity returns. The Medline-only build and an active sync both
     * finish here. Otherwise badges, the version check, tablet favorites and settings are
     * refreshed, then the first matching extra decides the next step. Most branches return before
     * the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("ub-bi3", "MainActivity.onActivityResult");
		comingBack = true;

      	// In the Medline-only build this activity is only a launcher. It closes once the Medline
      	// screen returns, and relaunches the app first when reset_app was sent back.
      	if (isMedlApp(this)){ // only running index activity
      		finish();
      		Bundle extras = (data != null ? data.getExtras() : null);
      		if(extras != null){
	      		String resetApp = extras.getString(IntentExtraField.reset_app.name());
	      		if(resetApp != null){
	      			// We are doing restore.  Restart the WHOLE app to provide a clean start
					Intent i = getPackageManager()
					.getLaunchIntentForPackage( getPackageName() );
					startActivity(i);
	      		}
      		}
      		return;
      	}
      	
		PropsLoader props = PropsLoader.getProperties(this);
		boolean currentlySyncing = props.getProperty(Property.syncing, "false").equals("true"); 
		if(currentlySyncing){
			// We probably got here because we killed the sync activity as part of a restore.  
			// So finish also.  Only settings activity can operate while this is syncing
			finish();
			return;
		}
	
		// Badges and the app version check refresh on every return from a child activity.
		refreshBadgeUI();
		
		isLatestAppVersionCheck(this, drawer);
		
		// On tablets, favorites sync with the server and the mini view reloads when the sync
		// replies.
		boolean tabMode = getTabMode();
		if(tabMode){
			SyncFavorites syncFavorites = SyncFavorites.getSyncFavorites(MainActivity.this);
			syncFavorites.sync(false, new Handler(new Handler.Callback(){

				@Override
				public boolean handleMessage(@NonNull Message msg) {
					
					if(favsAndHistoryMiniView != null){
						favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					}
					return false;
				}
				
			}));
		}
		
		callSyncSettings();

		// Extras are checked in a fixed order: sync_start, sync_check, category, iap_buy,
		// go_index, go_home, preview_syncing, reset_app, initial_syncing_done. The first of them
		// that returns wins. sync_check does not return, so later extras are still checked after
		// it.
		Bundle extras = (data != null ? data.getExtras() : null);
		if(extras != null) {
			String startSync = extras.getString(IntentExtraField.sync_start.name());
			if(startSync != null) {
				openSyncActivity(MainActivity.this, false, false, false, false);
				return;
			}


			boolean syncCheck = extras.getBoolean(IntentExtraField.sync_check.name());
			if(syncCheck) {
				callOpenSync();
			}

			// A returned category opens its screen: Medline categories in their own activity,
			// anything else in the tablet or phone index.
			Category cat = extras.getParcelable(IntentExtraField.category.name());
			if(cat != null){
				if(cat instanceof MedlineCategory){
					openMedlineActivity(this, (MedlineCategory) cat, null);
				} else {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, (getTabMode() ? IndexAndRecActivity.class : IndexActivity.class));
					intent.putExtra(IntentExtraField.category.name(), cat);
					startActivityForResult(intent, 0);
				}
				return;
			}

			InAppAction iaa = extras.getParcelable(IntentExtraField.iap_buy.name());
			if(iaa != null){
				processInAppAction(iaa);
				return;
			}

			// If getSingleCatCode returns anything other than -1, this ends without opening
			// anything. A -1 opens the index for the returned cat_code, which is itself -1 when
			// absent.
			boolean goIndex = extras.getString(IntentExtraField.go_index.name()) != null;
			if(goIndex){
				int singleCatCode = CategoryListModel.getSingleCatCode(this, null);
				if(singleCatCode != -1) {
					return;
				} else {
					int catCode = extras.getInt(IntentExtraField.cat_code.name(), -1);
					IndexActivity.openIndexIfNew(this, null, catCode, -1, false);
					return;
				}
			}
			boolean restartApp = extras.getString(IntentExtraField.go_home.name()) != null;
			if(restartApp){
				activityIsActive = true;
				// This causes every cat to update in case previous update was cancelled or failed
				initCatDownloadStates();
				if(catsView != null){
					catsView.setActivityIsActive(true);
				}
				return;
			}
			
			// preview_syncing and initial_syncing_done both rebuild the home UI through init;
			// reset_app relaunches the app from its launch intent.
			boolean previewSyncing = extras.getString(IntentExtraField.preview_syncing.name()) != null;
			if(previewSyncing){
				init();
				return;
			}
			boolean reset = extras.getString(IntentExtraField.reset_app.name()) != null;
			if(reset){
				finish();
				Intent i = getPackageManager()
				.getLaunchIntentForPackage( getPackageName() );
				startActivity(i);
				return;
			}

			boolean syncSuccess = extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
			if(syncSuccess){
				init();
			}
		} else {
			// With no extras at all, a missing customer key or an empty category list wipes the
			// app directory and relaunches the app. Category download states are reset afterwards
			// in either case.
			activityIsActive = true;
			int numCats = 0;
			if(props.containsCustomerKey()){
				numCats = CategoriesDB.getCategoriesDB(this).getNumCats();
			}

			if(numCats == 0){
				deleteDir(new File(getAppDir(this)));
				finish();
				Intent i = getPackageManager()
				.getLaunchIntentForPackage( getPackageName() );
				startActivity(i);
			}

			// This causes every cat to update in case previous update was cancelled or failed
			initCatDownloadStates();
			if(catsView != null){
				catsView.setActivityIsActive(true);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Builds the home UI. A trial build in active_key first moves to syncing_done. Next come the
	 * activate-key dialog check and a profile listener. Then the tablet or phone layout is built,
	 * each with its own category view callbacks, and settings sync runs last to refresh alerts.
	 */
	@Override
	protected void init()
	{
		final PropsLoader props = PropsLoader.getProperties(this);
		PreviewStatus previewStatus = props.getPreviewStatus();
		boolean trialEnabled = appIsTrialEnabled(this);
		if(trialEnabled &&	previewStatus == PreviewStatus.active_key){
			props.setPreviewStatus(PreviewStatus.syncing_done);
			props.save(this);
		}
		SignInFlag signInFlag = props.getSignInFlag();
		boolean previewing = (signInFlag == SignInFlag.previewing);

		// True only when is_key_active is stored as the string false; a missing value yields
		// false.
		boolean isKeyActive = props.getProperty(PropsLoader.Property.is_key_active.name(), "").equals("false");
		
		Log.i("Ub_SignInWV", "MainActivity, init, sif: " + signInFlag);
		// The marker file is created before the dialog shows, so later init calls skip the
		// activate-key dialog while the file exists.
		if(!previewing && props.containsCustomerKey() && isKeyActive && !fileExistsInDataDir(this, PropsLoader.PersistentProperty.p_aaps.name())){
			createFile(this, PropsLoader.PersistentProperty.p_aaps.name(), "1");
			showActivatePreviewKeyDialog(this);
		}

		// Any change to the Foru profile refreshes the category badges.
		ForuProfile.getInstance(this).addListener(MainActivity.class.getName(), new ForuProfile.ForuProfileChangedListener(){
			@Override
			public void onForuProfileChanged(int changedListId, int changedListFeedId) {
				refreshBadgeUI();
			}
		});

		if(getTabMode()){
			
			// Tablet category view callbacks. The first opens a tapped category or runs an in-app
			// action. The second reloads the favorites mini view. The third shows the
			// expired-trial notice and syncs settings while the activity is active.
			catsView = new CatsView(this, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					Object obj = msg.obj;
					if(obj instanceof InAppAction){
						InAppAction iaa = (InAppAction) obj;
						if(iaa != null){
							processInAppAction(iaa);
						}
					} else {
						Category selectedCat = (Category) obj;
						if(selectedCat != null){
							// A tap on a category that is not clickable is consumed by returning
							// true.
							if(!selectedCat.getIsClickable()){
								return true;
							}
							if(selectedCat instanceof MedlineCategory){
								openMedlineActivity(MainActivity.this, (MedlineCategory) selectedCat, null);
							} else if (selectedCat instanceof GraspCategory){
								UBActivity.openGraspActivity(MainActivity.this, (GraspCategory) selectedCat, null, true);
							} else {
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, IndexAndRecActivity.class);
								intent.putExtra(IntentExtraField.category.name(), selectedCat);
								startActivityForResult(intent, 0);
							}
						}
					}
					return false;
				}
			}),
			
			
			new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					if(favsAndHistoryMiniView != null){
						favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					}
					return false;
				}
			}),
			
			
			new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					if(activityIsActive){
						showDialogIfAnythingIsExpired(MainActivity.this);
						callSyncSettings();
					}
					return false;
				}
			}), null);
			
			// The layout is set before setUpActionBar, which looks up the drawer layout and list
			// inside it.
			setContentView(R.layout.main_activity_rl_tab);
			catsView.init(this);
			setupTabletActionBar(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callOpenSync();
				}
			}, false);
			setUpActionBar();
			showTopControls();
			catsView.setNavDrawer(drawer);

			RelativeLayout favHistoryContainerRL = (RelativeLayout) findViewById(R.id.favs_and_history_container_rl);
			HashMap<FavsAndHistoryView.CallbackType, Handler> callbacksMap = new HashMap<>();
			callbacksMap.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					Record r = (Record) msg.obj;
					if(r != null){
						Intent intent = new Intent();
						int rectype = r.getType(MainActivity.this);
						// record type 2 is an exam
						boolean isExam = rectype == 2;
						intent.setClass(MainActivity.this, (isExam ? ExamActivity.class : IndexAndRecActivity.class));
						intent.putExtra(IntentExtraField.record.name(), r);
				    	startActivityForResult(intent, 0);
					}
					return false;
				}
			}));
			
			callbacksMap.put(FavsAndHistoryView.CallbackType.view_all, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					FavsAndHistoryView.ViewAllClickType clickType = (FavsAndHistoryView.ViewAllClickType) msg.obj;
					// view_all opens the favorites activity in history or notes mode, according to
					// the click type; any other type opens plain favorites.
					UBActivity.openFavoritesActivity(MainActivity.this, (clickType == FavsAndHistoryView.ViewAllClickType.history), (clickType == FavsAndHistoryView.ViewAllClickType.notes));
					return false;
				}
			}));
			
			callbacksMap.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					MedlineDBSavable bean = (MedlineDBSavable) msg.obj;
					if(bean != null){
						final MainActivity context = MainActivity.this;
						boolean isItemLinkClickInFeed = false;
						if(bean instanceof SearchData){
							// if THIS search is in the foru feed, open that data instead and clear the source article
							SearchData sd = (SearchData) bean;
							ForuProfile fp = ForuProfile.getInstance(context);
							String feedUrl = fp.getSavedSearchFeedUrl(context, sd);
							if(feedUrl != null){
								UBActivity.openMedlineActivity(context, new MedlineCategory(MainActivity.this), bean, false, false, null, null, feedUrl);		
								isItemLinkClickInFeed = true;
							}
						}
						// Without a matching feed, the saved item opens on its own in the Medline
						// activity.
						if(!isItemLinkClickInFeed){
							UBActivity.openMedlineActivity(context, new MedlineCategory(MainActivity.this), bean);
						}
					}
					return false;
				}
			}));
			
			
			// The two popup handlers are built from the new mini view, so they can only be added
			// to the map after it exists.
			favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, favHistoryContainerRL, callbacksMap); 

			// ONLY in tablet mode is this a real thing
			callbacksMap.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, SavedItemActivity.getFavPopupDialogHandler(this, favsAndHistoryMiniView, null)); 
			callbacksMap.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, favsAndHistoryMiniView, null));

			// Favorites sync with the server, and the mini view reloads once the sync reports
			// back.
			SyncFavorites syncFavorites = SyncFavorites.getSyncFavorites(MainActivity.this);
			syncFavorites.sync(false, new Handler(new Handler.Callback(){

				@Override
				public boolean handleMessage(@NonNull Message msg) {
					favsAndHistoryMiniView.initialize(MainActivity.this, null);
					return false;
				}
				
			}));
			
			// ONLY call this in tablet mode!
			NotesDB.getInstance(MainActivity.this).syncOrCreateAndSync(MainActivity.this, null);
		
			
		} else {
			// Phone callbacks. Favorites, notes and history categories open the favorites activity
			// in the matching mode, Medline categories open their own activity, and other
			// categories open the index. Phones have no mini view, so the second handler is null.
			catsView = new CatsView(this, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					Object obj = msg.obj;
					if(obj instanceof InAppAction){
						InAppAction iaa = (InAppAction) obj;
						if(iaa != null){
							processInAppAction(iaa);
						}
					} else {
						Category selectedCat = (Category) obj;
						if(!selectedCat.getIsClickable()){
							return false;
						}
						if(selectedCat instanceof MedlineCategory){
							openMedlineActivity(MainActivity.this, (MedlineCategory) selectedCat, null);
							return false;
						}
						Intent intent = new Intent();

						boolean isFavsCat = selectedCat instanceof FavoritesCategory;
						boolean isNotesCat = selectedCat instanceof NotesCategory;
						boolean isHistoryCat = selectedCat instanceof HistoryCategory;
						if(isFavsCat || isNotesCat || isHistoryCat){
							openFavoritesActivity(MainActivity.this, isHistoryCat, isNotesCat);
							return false;
						}

						intent.setClass(MainActivity.this, IndexActivity.class);
						intent.putExtra(IntentExtraField.category.name(), selectedCat);
						startActivityForResult(intent, 0);
					}
					return false;
				}
			}), null, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if(activityIsActive){
						showDialogIfAnythingIsExpired(MainActivity.this);
						callSyncSettings();
					}
					return false;
				}
			}),null);

			setContentView(R.layout.main_activity_ll);
			catsView.init(this);
			setupPhoneActionBar(this);
			setUpActionBar();
			catsView.setNavDrawer(drawer);
			// Pull-to-refresh is wired to this activity as the refresh listener.
			swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(this);
			showTopControls();

			// The category view is placed in its container by hand, after any earlier copy is
			// cleared.
			RelativeLayout catsViewContainer = (RelativeLayout) findViewById(R.id.cats_rl);
			catsViewContainer.removeAllViews();
			catsViewContainer.addView(catsView);
			catsView.setActivityIsActive(true);
        }
		// Settings sync runs on both layouts, and its reply refreshes alerts, widgets and the
		// drawer in updateAlerts.
		callSyncSettings();
	}
	


	
	/**
	 * Enables the home button. On the home activity it also builds the navigation drawer, then
	 * requests the sync key sum. That reply stores the current time as lastsync and runs the app
	 * version check.
	 */
	private void setUpActionBar()
	{
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
		
		if(getIsHomeActivity())
		{
    		actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.action_bar_toggle);
			
			drawer = new NavDrawer();
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			ListView drawerList = (ListView) findViewById(R.id.left_drawer);
			
			drawer.init(this, drawerLayout, drawerList);
			
			if(drawerList != null)
			{
				drawerList.setOnItemClickListener(new DrawerItemClickListener(drawer));
			}
			
			BadgeDrawerToggle drawerToggle = drawer.getToggle();
			if(drawerToggle != null)
			{
				drawerToggle.syncState();
				drawerToggle.setDrawerIndicatorEnabled(true);
			}
			
			// DO THE FOLLOWING TO make sure we check for latest version check nearly immediately
			getSyncKeySum(MainActivity.this, new Handler(new Handler.Callback() 
			{
				@Override
				public boolean handleMessage(Message msg) 
				{
					MainActivity activity = MainActivity.this; 
					if(activity != null){
						PropsLoader props = PropsLoader.getProperties(activity);
						// lastsync holds the current epoch milliseconds as a string.
						props.setProperty(Property.lastsync, new String(""+System.currentTimeMillis()));
						props.save(activity);
						isLatestAppVersionCheck(activity, drawer);
					}
					return false;
				}
			}));
		}
	}	

	

	
	
    /**
     * Asks the server whether this build is the latest and sets the drawer's update item and badge
     * from the reply. A null drawer skips the check. has_latest_version of false shows the update
     * item with badge 1. Any other value, a null reply or bad JSON clears them.
     */
    public static void isLatestAppVersionCheck(final Activity activity, final NavDrawer drawer) 
    {
		if(drawer == null){
			return;
		}
    	
		PropsLoader props = PropsLoader.getProperties(activity);
		String customerKey = props.getCustomerKey();
    	// The query carries the customer key, device id, build string, platform and creator id.
    	String url = (props.getBaseUrl(activity) + getMainServletName() + 
    			"/latest-app-check-api?id=" + customerKey + "&hid=" + getDeviceID(activity) + "&v=" + getBuildString(activity) + 
    			"&pl=" + getPlatform(activity) + "&f=" + PropsLoader.getCreatorId(activity));
    
    	
    	PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() 
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				// Test override to simulate an outdated app version
				String json;
				if(NOT_LATEST_VER_TEST_OVERRIDE) {
					json = "{status: 1, has_latest_version: false}";
				} else {
					json = (String) msg.obj;
				}
				
				boolean hasLatestVersion = true;
				activity.getResources();
				if(json != null){
		    		JSONObject jRoot;
					try {
						jRoot = new JSONObject(json);
						String latestAppCheckStr = jRoot.getString("has_latest_version");
						if(latestAppCheckStr != null && latestAppCheckStr.equals("false")){
				    		drawer.setShowUpdateApp(true);
				    		// The getToggle() isn't ready yet so init the drawer
							DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
							ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
							drawer.init(activity, drawerLayout, drawerList);
							hasLatestVersion = false;
							BadgeDrawerToggle drawerToggle = drawer.getToggle();
							if(drawerToggle != null){
								drawerToggle.setBadgeEnabled(true);
								drawerToggle.setBadgeText("1"); 
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				Log.i("jjj", "hasLatestVersion: " + hasLatestVersion);
				if(hasLatestVersion){
		    		drawer.setShowUpdateApp(false);
					BadgeDrawerToggle drawerToggle = drawer.getToggle();
					if(drawerToggle != null){
						drawerToggle.setBadgeEnabled(false);
						drawerToggle.setBadgeText("");
					}
				}
				
				return false;
			}
		}));
    }
    
    

    /**
     * Without a connection, the no-connection dialog shows, and an install that already has a key
     * and categories starts the app anyway. Online, only the username-password web view build
     * opens the sync activity; other builds do nothing here.
     */
    protected void showPreviewDialog(boolean createTrialDialog, boolean allowRestore) {
		if(getConnectionType(this) == -1){
			try {
				getNoConnectionDialog(this, null, true).show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("ub_", e.toString());
			}
			PropsLoader props = PropsLoader.getProperties(this);
			if(props.containsCustomerKey()) {
				int numCats = CategoriesDB.getCategoriesDB(this).getNumCats();
				if (numCats > 0) { // otherwise, undefined tabletIndex may eventually be called and fail
					showSearchIcon(MainActivity.this);
					init();
				}
			}
			return;
		}

		if (isUsernamePasswordWebViewApp(this)){
			openSyncActivity(this, true, true, true, allowRestore);
		}
	}		
			

	/**
	 * Opens the account page in a sign-in web view. A reply with customer_key replaces and saves
	 * the stored key. Malformed JSON is ignored. The dialog closes in every case.
	 */
	private void showActivatePreviewKeyDialog(final UBActivity activity)
	{
		if (getConnectionType(activity) == -1) {
			getNoConnectionDialog(activity, null, true).show();
			return;
		}

		final PropsLoader props = PropsLoader.getProperties(activity);
		String baseUrl = props.getBaseUrl(activity);
		String customerKey = props.getCustomerKey();
		String url = (baseUrl + getMainServletName() + "/account?ck=" + customerKey);
		Dialog dialog;
		// Tablets use the default dialog style, phones the large style.
		if(getTabMode()){
			dialog = new Dialog(activity);
		} else {
			dialog = new Dialog(activity, R.style.large_dialog_style);
		}
		showSignInDialog(this, dialog, url, new Handler(new Handler.Callback() 
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				String json = (String) msg.obj;
				Log.i("Ub_SignInWV", "json received: " + (json != null));
				if(json != null && json.length() > 0){
		    		JSONObject jRoot;
					try {
						jRoot = new JSONObject(json);
						String customerKey = jRoot.getString("customer_key");

						// Update the properties
						PropsLoader props = PropsLoader.getProperties(activity);
						props.setCustomerKey(activity, customerKey);
						props.save(activity);
					} catch (JSONException e) {
					}
				}
				dialog.dismiss();
				return false;
			}
		}));
	}
	

	/**
	 * Hosts a SignInWebView in the given dialog with no title bar; on phones the dialog fills the
	 * screen. A failure to show is logged, not thrown.
	 */
	public static void showSignInDialog(UBActivity activity, Dialog dialog, String url, Handler callback) 
	{
		boolean tabMode = getTabMode();
		SignInWebView signInWebView = new SignInWebView(activity, url, callback, 0, 
				"appInterface", true);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    dialog.setContentView(signInWebView.getView());
	    if(!tabMode){
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
		    dialog.getWindow().setAttributes(params);
		}

        try
        {
            dialog.show();
        } catch(Exception e){
        	Log.e("jjj", e.getMessage());
        }

    }

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// A null item is treated as handled.
		if(item == null) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.action_search) 
		{
			showSearchDialog();
			return true;
		}

		if (id == android.R.id.home) {
			// If the drawer is closed then this is the back button in the action bar.
            if(!showingTopControls){
            	onBackPressed();
            	return true;
            }
        }

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Tablets get the floating search dialog; phones open SearchActivity.
	 */
	private void showSearchDialog()
	{
		boolean tabMode = getTabMode();
		if(tabMode){
			showSearchDialogForTablet(this, null, null, null, null, false);
		} else {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SearchActivity.class);
	    	startActivityForResult(intent, 0);
		}
	}	
	
	
	/**
	 * Floating search for tablets. A chosen entry becomes a Record. Exams open ExamActivity. Other
	 * records go to the callback flagged as a search link, or open IndexAndRecActivity when there
	 * is no callback; then the keyboard hides and the index panel closes.
	 */
	public static void showSearchDialogForTablet(final UBActivity activity, final Handler callback, final IBinder windowToken, final IndexPanel index, String searchText, boolean fromStart) 
	{
    	final Dialog dialog = new Dialog(activity, R.style.right_arrow_dialog_style);
    	LinearLayout searchViewLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.search_view_ll, null);
    	SearchView searchView = new SearchView(activity, searchViewLayout, null, new Handler(new Handler.Callback() 
    	{
			@Override
			public boolean handleMessage(Message msg) 
			{
				dialog.dismiss();
				IndexEntry ie = (IndexEntry) msg.obj;
				
				if(ie != null){
					// The record's category comes from the entry's cat code, and any search string
					// on the entry is carried into the record.
					Record r = Record.createRecord(activity, ie.getUrl(), CategoriesDB.getCategoriesDB(activity)
							.getCategory(activity, ie.getCatCode()), null);
					if(ie.getSearchString() != null){
						r.setSearchString(ie.getSearchString());
					}

					// record type 2 is an exam
					if(r.getType(activity) == 2) {
						Intent intent = new Intent();
						intent.setClass(activity, ExamActivity.class);
						intent.putExtra(IntentExtraField.record.name(), r);
				    	activity.startActivityForResult(intent, 0);
					} else {
						if(callback != null) {
							Bundle bundle = new Bundle();
							bundle.putBoolean(RecordView.BundleKey.SEARCH_LINK.name(), true);
	
							//Create a message to pass with the handler
							Message message = new Message();
							message.obj = r;
							message.setData(bundle);
							callback.sendMessage(message);
						} else 	{
							Intent intent = new Intent();
							intent.setClass(activity, IndexAndRecActivity.class);
							intent.putExtra(IntentExtraField.record.name(), r);
							activity.startActivityForResult(intent, 0);
						}
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
						if(imm != null){
							imm.hideSoftInputFromWindow(windowToken, 0);
						}
						if(index != null){
							index.setOpen(false, false);
						}
					}
				}
				return false;
			}
		}));

	    // A non-empty searchText runs the search at once; otherwise the field is cleared.
	    if(searchText != null && !searchText.isEmpty()){
			searchView.search(activity, searchText, fromStart);
	    } else {
	    	searchView.clearEditText();
	    }

    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(searchView);
	    dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics metrics = getDisplayMetrics(activity);
		
		// Size and offset scale with screen density against the 160 dpi baseline. Example: at 320
		// dpi the scale is 2.0, the dialog is 640 by 800 pixels, and it sits 20 across and 74 down
		// from the top right corner.
		float scale = (metrics.densityDpi / 160f);
		
		int width = metrics.densityDpi * 2;
		int height = (int) ((float) metrics.densityDpi * 2.5);
		int x = (int) (10f * scale);
		int y = (int) (37f * scale);
		
		params.width = width;
		params.height = height;
		params.x = x;
		params.y = y;
		int gravity = Gravity.RIGHT | Gravity.TOP;
		params.gravity = gravity;
		params.dimAmount = .5f;
		// Replaces all window flags. The dialog may extend past the screen limits, and it dims
		// whatever lies behind it at half strength.
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		
	    dialog.getWindow().setAttributes(params);
	    dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    
	    dialog.show();
	}
	
	

	/**
	 * Static counterpart for callers without an instance. It shows the search item without
	 * touching the drawer or the action bar.
	 */
	public static void showSearchIcon(Activity activity)
	{
		showingTopControls = true;
		activity.invalidateOptionsMenu();
	}
	
	
	/**
	 * Restores the drawer indicator and the custom banner, for example after a full-screen catalog
	 * page.
	 */
	public void showTopControls() 
	{
		showingTopControls = true;
		NavDrawer drawer = this.drawer;
		if(drawer != null){
			BadgeDrawerToggle drawerToggle = drawer.getToggle();
			if(drawerToggle != null){
				drawerToggle.setDrawerIndicatorEnabled(true);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		invalidateOptionsMenu();
	}
	
	
	/**
	 * Swaps the drawer toggle for an up arrow. While the flag is false, onOptionsItemSelected
	 * turns a home tap into back.
	 */
	public void hideTopControls() 
	{
		showingTopControls = false;
		NavDrawer drawer = this.drawer;
		if(drawer != null){
			BadgeDrawerToggle drawerToggle = drawer.getToggle();
			if(drawerToggle != null){
				drawerToggle.setDrawerIndicatorEnabled(false); // so we get home icon with back arrow
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true); // so we get home icon with back arrow
			actionBar.setDisplayShowCustomEnabled(false);
		}
		invalidateOptionsMenu();
	}


    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		Log.i("jjj", "MainActivity, onCreateOptionsMenu, showingTopControls: " + showingTopControls);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search item is visible only while the top controls show; invalidateOptionsMenu
		// reruns this method after the flag changes.
		searchItem.setVisible(showingTopControls);
		
		return super.onCreateOptionsMenu(menu);
	}


    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
    	super.onPostCreate(savedInstanceState);
    }



	@Override
	public void onStop(){
		super.onStop();
		// Cleared on stop, so category view callbacks that arrive in the background skip the
		// expired-trial notice and settings sync.
		activityIsActive = false;
		if(catsView != null){
			catsView.setActivityIsActive(activityIsActive);
		}
		Log.i("jjj", "activityIsActive: " + activityIsActive);
	}


	/**
	 * Tablet banner. Trial builds show the trial logo; others show the regular logo, tinted black
	 * outside the centrals build. The listener goes on whichever logo is visible.
	 */
	public static void setupTabletActionBar(final AppCompatActivity activity, View.OnClickListener listener, boolean isTrial) {
		final ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.actionbar_banner_tab_rl, null);
		ImageView logo = (ImageView) v.findViewById(R.id.banner_iv);
		ImageView trialLogo = (ImageView) v.findViewById(R.id.unbound_logo_icon);
		if (isTrial) {
			logo.setVisibility(View.GONE);
			trialLogo.setVisibility(View.VISIBLE);
			if (listener != null) {
				trialLogo.setOnClickListener(listener);
			}
		} else {
			trialLogo.setVisibility(View.GONE);
			logo.setVisibility(View.VISIBLE);
			boolean isCentralsApp = isCentralsApp(activity);
			if (!isCentralsApp) {
				logo.setColorFilter(Color.BLACK);
			}

			if (listener != null) {
				logo.setOnClickListener(listener);
			}
		}
		actionBar.setCustomView(v);
	}

	/**
	 * Phone banner on a white action bar background; title display is left unchanged.
	 */
	public static void setupPhoneActionBar(final AppCompatActivity activity)
	{
		final ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.actionbar_banner_rl, null);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		actionBar.setCustomView(v);
	}

	/**
	 * In catalog view, back walks the page history. At its start, the activity restarts itself
	 * with bypass_splash_screen, so the category list returns without the splash.
	 */
	@Override
	public void onBackPressed() {
		Log.i("jjj", "MainActivity, onBackPressed");
		boolean backWasHandled = false;
		if(cwv != null) {
			if(cwv.canGoBack()){
				cwv.goBack();
			} else {
				cwv = null;
				finish();
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				intent.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
				startActivity(intent);
			}
			backWasHandled = true;
		}

		if(!backWasHandled) {
			super.onBackPressed();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * catsView exists only after init, so nothing happens before then.
	 */
	private void initCatDownloadStates() {
		if(catsView != null){
			catsView.initCatDownloadStates(this, true);
		}
	}


	private void refreshBadgeUI()
	{
		Log.i("jjj", ("refreshing badges for main activity"));
		if (catsView != null) {
			catsView.notifyCatsModelDataChanged();
		}
	}
	


	public void callSyncSettings()
	{
		syncSettings(this, new Handler(new Handler.Callback() 
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				updateAlerts(msg);
				return false;
			}
		}));
	}

	/**
	 * Reads the settings sync result. msg.obj carries the user result and user change flag; arg1
	 * and arg2 carry the group result and group change flag. A result of 0 means success, and a
	 * change flag of 0 means changed. Any non-zero result skips the UI update. Example: obj {0,1},
	 * arg1 0 and arg2 0 give no error, and updateUI is true because the group settings changed.
	 */
	private void updateAlerts(Message msg) {
		int[] resultCodes = (int[]) msg.obj;  // update user setting first [0] and group settings second [1]
		int userResultCode = resultCodes[0];
		int groupResultCode = msg.arg1;
		int userSettingChanged = resultCodes[1];
		int groupSettingChanged = msg.arg2;

		boolean showError = false;
		if (userResultCode != 0) {
			Log.e("UB_UserSetting", "error detected when syncing user settings");
			showError = true;
		} else if (groupResultCode != 0) {
			Log.e("UB_UserSetting", "error detected when syncing group settings");
			showError = true;
		}
		Log.i("UB_UserSetting", "user settings changed: " + (userSettingChanged == 0) + ", group settings changed: " + (groupSettingChanged == 0) );

		boolean showUI = !showError;
		boolean updateUI = (userSettingChanged == 0) || (groupSettingChanged == 0);

		if (showUI) {
			if (catsView != null) {
				catsView.updateAlertsIfTheyExist(this, updateUI);  // we need to update this UI even if no active alerts for red dot display
				UBWidgetProvider.updateWidgets(getApplicationContext());

				// The drawer is rebuilt after the alert update.
				DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				ListView drawerList = (ListView) findViewById(R.id.left_drawer);
				drawer.init(this, drawerLayout, drawerList);
			}
		}
	}

	/**
	 * Hides the tablet alert list container when the alerts database, queried with -1 for both
	 * type and name, returns nothing.
	 */
	public static void refreshTabletMessagesView(UBActivity activity) {
		ArrayList<UBAlert> alerts = (ArrayList<UBAlert>) UBAlertsDB.getInstance(activity).getAlertsOfTypeAndName(-1, -1);
		FrameLayout alertsListFl = (FrameLayout) activity.findViewById(R.id.alert_list_fl);
		if (alertsListFl != null) {
			alertsListFl.setVisibility(alerts.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns the log label for a start code; unknown codes give none.
	 */
	private String getStartDescr(int startType){
		String str = "none";
		switch(startType){
			case START_WITH_APP:
				str = "START_WITH_APP";
				break;
			case START_WITH_SYNC:
				str = "START_WITH_SYNC";
				break;
			case START_WITH_PREVIEW_DIALOG:
				str = "START_WITH_PREVIEW_DIALOG";
				break;
			case START_WITH_PREVIEW_DIALOG_WITH_RESTORE:
				str = "START_WITH_PREVIEW_DIALOG_WITH_RESTORE";
				break;
			case START_WITH_TRIAL_DIALOG_WITH_RESTORE:
				str = "START_WITH_TRIAL_DIALOG_WITH_RESTORE";
				break;
			case START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE:
				str = "START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE";
				break;
		}
		return str;
	}
	
}
