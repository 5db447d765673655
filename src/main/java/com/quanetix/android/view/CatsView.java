/*
 * Shows the app's categories and keeps their content up to date, as a pull-down layout that drives
 * either a horizontal RecyclerView (tablet mode) or a ListView (phone mode). The constructor picks
 * one adapter and may start UpdateService at once to download categories; init() later attaches
 * that adapter to the activity's views. sync() fetches the profile on a worker thread, then starts
 * and binds SyncService; when that service reports it is done, cached singletons are reset and
 * download states are checked again, which can start UpdateService in turn. When either service
 * ends, callPostServiceHandler records the sync in the properties and messages updateDoneHandler.
 * The isSyncing, catsStillUpdating, usc and ssc fields are shared between these handlers, and
 * navDrawer must be set before in-app actions can update the drawer or the purchase banner.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.sync.UpdateStatus;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;

import java.util.ArrayList;

/*
	Cats view is actually a list of categories.
    On initialization, if we're in tablet mode we use the CatsHorizontalAdapter
    in a horizontal RecyclerView.
    If we're in phone mode we use CategoryNonTabletMainListModel as the adapter
    of a ListView of categories.
 */

public class CatsView extends SwipeRefreshLayout {

    /**
     * Log tag used by callPostServiceHandler and postServiceRefresh; other log lines use their own
     * literal tags.
     */
    public static final String TAG = "UB_CatsView";
    /**
     * Starts true and is only recalculated by initPhone or initTablet, so getHasContent reports
     * true until init() has run.
     */
    private boolean hasContent = true;	// false means there's no content to show
    /**
     * Created only in phone mode and stays null in tablet mode; updateAlertsIfTheyExist and
     * initCatDownloadStates use this null check to tell the modes apart.
     */
    private CategoryNonTabletMainListModel clm = null;
    /**
     * Created only in tablet mode and stays null in phone mode, so exactly one of cha and clm is
     * non-null.
     */
    private CatsHorizontalAdapter cha = null;
    /**
     * Receives a Message whose obj is either a Category or an InAppAction, from list clicks and
     * from the purchase banner.
     */
    private Handler catClickHandler = null;
    /**
     * Only passed on to CatsHorizontalAdapter in the constructor and kept here.
     */
    private Handler catDoneDownloadingHandler = null;
    /**
     * Replaced each time startUpdateService binds, and never cleared, so unbind() always targets
     * the most recent update connection.
     */
    private UpdateServiceConnection usc = null;
    /**
     * Set each time the sync flow binds SyncService; the sync messenger uses it to unbind when the
     * service finishes.
     */
    private SyncServiceConnection ssc = null;
    /**
     * Shared by both service handlers. It is set true when either service is started, and the
     * end-of-service work runs only while it is still true, so a second unregister message does
     * nothing.
     */
    private boolean isSyncing = false;
    /**
     * Created without a Looper, so it posts to the thread that constructed the view; progress
     * updates from the update service are run through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Gets an empty message as the last step of callPostServiceHandler, after each service-end
     * path.
     */
    private Handler updateDoneHandler;
    /**
     * True once initCatDownloadStates has started UpdateService. The end of a sync reads it to
     * skip postServiceRefresh, because the update service's own end runs that check instead.
     */
    private boolean catsStillUpdating = false;
	/**
	 * Passed to the phone model's updateAlerts.
	 */
	private Handler changeActionbarLogoHandler = null;
    /**
     * Null until setNavDrawer is called; while null, showInAppActions changes neither the drawer
     * nor the purchase banner.
     */
    private NavDrawer navDrawer;
    private boolean listTopBannerVisible = true;	// keeps track of whether or not the Unbound top banner in the list is visible

    public static enum HandlerMessage {
		change_logo_to_unbound,
		change_logo_to_app
	}


    /**
     * Picks the adapter from UBActivity.getTabMode() and stores the handlers. It then checks
     * download states without refreshing the lists, which may start UpdateService before init()
     * has attached the adapter to any view.
     */
    public CatsView (UBActivity activity, Handler cch, Handler cddh, Handler udh, Handler cahh) {
        super(activity);
        if (UBActivity.getTabMode()) {
            cha = new CatsHorizontalAdapter(activity, cch, cddh);
        } else {
            clm = new CategoryNonTabletMainListModel(activity);
        }
        catClickHandler = cch;
        catDoneDownloadingHandler = cddh;
        updateDoneHandler = udh;
        changeActionbarLogoHandler = cahh;
        // Start downloading all cats that need it:
        initCatDownloadStates(activity, false);
    }


    /**
     * Must run once the activity's layout holds cats_lv (phone) or main_rv (tablet), because each
     * branch looks up its view by id.
     */
    public void init(UBActivity activity) {
        
        if (UBActivity.getTabMode()) {
            initTablet(activity);
        } else {
            initPhone(activity);
        }
    }


    /**
     * Shows the list only when the model has at least one category and the properties hold a
     * customer key. For example, with 0 categories the ListView is set to GONE, hasContent becomes
     * false and no click listener is attached.
     */
    private void initPhone(final UBActivity activity) {

        final ListView listView = (ListView) activity.findViewById(R.id.cats_lv);
        if (clm.getNumCats() != 0 && PropsLoader.getProperties(activity).containsCustomerKey()) {
            hasContent = true;
            // Log analytic event:
            UBAndroid app = (UBAndroid) activity.getApplication();
            app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    "cats view initializing on phone", getClass().getSimpleName(), "");
            // Kept for the click listener, which turns a category name into the code used as the
            // badge property key.
            final CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);

				listView.setVisibility(View.VISIBLE);

				listView.setAdapter(clm);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

						/*
							The user has clicked on an item. Pass it back to the Activity via the Handler.
						 */
						if (catClickHandler != null) {
							Message msg = null;
							// Rows are either an InAppAction, which is forwarded as is, or a
							// Category.
							Object item = clm.getItem(position);
							if (item instanceof InAppAction) {

								msg = new Message();
								msg.obj = item;
								catClickHandler.sendMessage(msg);
							} else {

								Category category = (Category) item;

								TextView badge = (TextView) clickedView.findViewById(R.id.badge);
								// Clicking hides the row's badge at once, except for favorites and
								// Foru categories.
								if ((null != badge) && !(category instanceof FavoritesCategory) && !(category instanceof ForuCategory)) {
									badge.setVisibility(View.GONE);
								}

								// For the Foru feed category, the badge is hidden and the
								// ForuProfile timeline-updated flag is cleared, so the feed is
								// treated as seen.
								if ((category instanceof ForuCategory) && (((ForuCategory)category).getForuType() == ForuCategory.ForuCatType.foru_feed)) {
									badge.setVisibility(View.GONE);
									ForuProfile.getInstance(activity).setTimelineUpdated(false);
								}


								// Only content categories can be blocked. The model answers by
								// category code, and a blocked click shows the wait-for-download
								// toast instead of opening the category.
								boolean catIsClickable = true;
								if (category instanceof ContentCategory) {
									ContentCategory cc = (ContentCategory) category;
									catIsClickable = clm.getCatIsClickable(cc.getCatCode());
								}

								if (catIsClickable) {
									// User is viewing an enabled category, so get rid of any alerts:
									BadgePropsLoader.getProperties(activity).
											removeProperty("" + cdb.getCatCode(category.getName()), activity);

									msg = new Message();
									msg.obj = category;
									catClickHandler.sendMessage(msg);
								} else {
									Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

				if (activity != null) {
					showInAppActions(activity);
				}

        } else {
            // Logs both inputs of the content test, so it is clear whether the category count or
            // the missing customer key hid the list.
            Log.i("ub", "clm num cats: " + clm.getNumCats());
            Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(activity).containsCustomerKey());
            listView.setVisibility(View.GONE);
            hasContent = false;
        }
    }


    private void initTablet(UBActivity activity) {
        // Computed even when main_rv is missing: content needs at least one adapter item and a
        // stored customer key.
        hasContent = (cha.getItemCount() > 0 && PropsLoader.getProperties(activity).containsCustomerKey());
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.main_rv);
        if (rv != null) {
			// setHasFixedSize is used, and item change animations are turned off so that changed
			// items redraw in place without the default cross-fade.
			rv.setHasFixedSize(true);
            ((SimpleItemAnimator)rv.getItemAnimator()).setSupportsChangeAnimations(false);
            rv.setLayoutManager(
                    new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            rv.setAdapter(cha);
            // Log analytic event:
            UBAndroid app = (UBAndroid) activity.getApplication();
            app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    "cats view initializing on tablet", getClass().getSimpleName(), "");
        }
        if (activity != null) {
            showInAppActions(activity);
        }
    }


    public void setNavDrawer(NavDrawer navDrawer) {
        this.navDrawer = navDrawer;
    }


    /**
     * Starts UpdateService, then binds to it. bindService is called with flags 0 (no auto-create),
     * so the bind only connects to a service that is already running, which is why the start has
     * to come first.
     */
    private void startUpdateService(final UBActivity activity) {

        Log.i("jjj", "startUpdateService()");
		PropsLoader pl = PropsLoader.getProperties(activity);

		/*
            Make sure the UpdateService is running.
         */
		try {
			// For pre-oreo, this starts the service as a background service:
			activity.startService(new Intent(activity, UpdateService.class));
		} catch (IllegalStateException e) {

			// On Oreo and later, a refused background start falls back to a foreground start and
			// records start_update_in_foreground in the properties. Before Oreo the exception is
			// swallowed and the bind still goes ahead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Background start refused, so start it as a foreground service:
				Log.i("jjjsync", "SDK is O or later, calling startForegroundService");
				ContextCompat.startForegroundService(activity, new Intent(activity, UpdateService.class));
				pl.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
				pl.save(activity);
			}
		}
		// Set before binding, so the unregister message at the end of the update passes the
		// isSyncing test.
		isSyncing = true;

        // Create a messenger object pointed at a handler that will respond to messages sent from the service:
        Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // End of the update. It unbinds, records the sync through
                    // callPostServiceHandler, marks cats_updating false and restarts the app if no
                    // categories remain. isSyncing is cleared even when the block was skipped.
                    case UpdateService.MSG_UNREGISTER_CLIENT:   // MSG_UNREGISTER_CLIENT: the client has stopped downloading.
                        Log.i("jjj", "CatsView MSG_UNREGISTER_CLIENT");
                        if (isSyncing) {
                            unbind(activity);
                            callPostServiceHandler(activity);
                            // update the UI:
                            PropsLoader pl = PropsLoader.getProperties(activity);
                            pl.setProperty(PropsLoader.Property.cats_updating, "false");
                            postServiceRefresh(activity);   // every time the update service stops
                            pl.save(activity);
                        }
                        isSyncing = false;
                        break;
                    // The category code comes from the bundle key named CAT_CODE_BACK, and the
                    // percentage from arg1. The update is posted through uiHandler to whichever
                    // adapter exists for the current mode.
                    case UpdateStatus.MSG_PROGRESS:   // download progress of a category
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            final int catCode = bundle.getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name());
                            final int percentage = msg.arg1;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (UBActivity.getTabMode() && cha != null) {
                                        cha.setUpdateProgress(catCode, percentage);
                                    } else if (clm != null) {
                                        clm.setUpdateProgress(catCode, percentage);
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        // Any other message falls through to the default Handler handling.
                        super.handleMessage(msg);
                }
            }

        });

        // Establish a connection with the service so we can send the key and receive progress in the handler:
		String customerKey = pl.getCustomerKey();
		String creatorId = activity.getString(R.string.creator_id);
		String dataDir = UBActivity.getDataDir(activity);
		String baseUrl = pl.getBaseUrl(activity);

        // cats_updating is saved as true before the bind and is set back to false in the
        // unregister branch above.
        pl.setProperty(PropsLoader.Property.cats_updating, "true");
        pl.save(activity);
        // The connection carries the messenger plus the customer key, creator id, data directory
        // and base URL, so the service can both receive the key and report progress to this
        // handler.
        usc = new UpdateServiceConnection(messenger, customerKey, creatorId, dataDir, baseUrl);
        activity.bindService(new Intent(activity, UpdateService.class), usc, 0);
    }


    /**
     * unbindService throws IllegalArgumentException when the connection is not bound, and that is
     * logged and ignored, so calling this twice or before any bind causes no failure.
     */
    public void unbind(Context context) {
        if (usc != null) {
            try {
                context.unbindService(usc);
            } catch (IllegalArgumentException e) {
                Log.i("ub", "CatsView.unbind(): " + e);
            }
        }
    }


    /**
     * Shows the updating overlay, fetches the profile on a worker thread, and then, on the calling
     * thread, starts and binds SyncService. When the service unregisters, the rest of the refresh
     * runs from the messenger below.
     */
    public void sync(final UBActivity activity) {

        final PropsLoader pl = PropsLoader.getProperties(activity);
        final String baseUrl = pl.getBaseUrl(activity);
		final String key = pl.getCustomerKey();
        final Profile p = new Profile(activity, key);
        final FrameLayout updatingFL = (FrameLayout) activity.findViewById(R.id.updating_fl);
        if (updatingFL != null) {
            updatingFL.setVisibility(View.VISIBLE);
        }

        /*
            Create a messenger for handling status updates from the sync service:
        */
        final Messenger syncViewMsgr = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case SyncService.MSG_UNREGISTER_CLIENT:
                        // isSyncing is cleared before initCatDownloadStates further down, because
                        // that call may start UpdateService and set it true again for the update's
                        // own unregister message.
                        if (isSyncing) {

                            isSyncing = false;

                            if (ssc != null) {
                                try {
                                    activity.unbindService(ssc);
                                } catch (IllegalArgumentException e) {
                                    Log.i("jjj", "CatsView.unbind(): " + e);
                                }
                            }

                            // The fetched profile is saved first. Then the cached database,
                            // settings, alerts and property instances are reset, and the image and
                            // script directories are deleted, so no state from before the sync
                            // stays in memory.
                            p.saveProfileString(activity);
                            ResourceDB.resetInstance();
                            CategoriesDB.resetInstance();
                            // Take care of any files we need to delete:
                            BundleImage.deleteImagesDir(activity);
                            SQLStyleJS.deleteJSDir(activity);
                            ResourceBundle.clearImageCache();
                            CatImageCache.getCatImageCache().clear();   // clear manually cached images for cat main list
                            SyncNotes.resetInstance();  // remove the SyncNotes in memory
                            ForuProfile.resetInstance();
                            BadgePropsLoader.getProperties(activity);
                            BadgePropsLoader.resetInstance();
                            PropsLoader.resetInstance();

                            UBUserSettingsDB.resetInstance(); // reset in memory

                            UBGroupSettingsDB.resetInstance(); // ditto

                            UBAlertsDB.resetInstance();  // ditto

                            UBActivity.updateAccountInfo(activity, null);

                            // arg1 must be a valid SyncResult ordinal; any other value makes
                            // values()[...] throw ArrayIndexOutOfBoundsException.
                            SyncService.SyncResult result = SyncService.SyncResult.values()[msg.arg1];
                            SyncService.SyncResult failCantCreateFile = SyncService.SyncResult.fail_cant_create_file;
                            // Records the end of the sync and hides the overlay before checking
                            // whether categories need downloading.
                            callPostServiceHandler(activity);
                            if (updatingFL != null) {
                                updatingFL.setVisibility(View.GONE);
                            }

                            // Passes true so both lists reload the categories the sync may have
                            // changed before their download states are checked.
                            initCatDownloadStates(activity, true);
                            /*
                                Start updating service if necessary.  The update service will call the postServiceHandler when it ends.
                            */
                            if (!catsStillUpdating) {
                                postServiceRefresh(activity);   // every time the sync service stops and the update service
                                // doesn't get started
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });


        // Created on the calling thread, so the worker thread's sendEmptyMessage makes the service
        // start and bind run back on that thread.
        final Handler postThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                /*
					Start this in case it's not already running:
                 */
                PropsLoader pl = PropsLoader.getProperties(activity);
                try {
                    // For pre-oreo, this starts the service as a background service:
                    activity.startService(new Intent(activity, SyncService.class));
                } catch (IllegalStateException e) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Background start refused, so start it as a foreground service:
                        Log.i("jjjsync", "SyncActivity.startSync(), SDK is Oreo or later, calling startForegroundService");
                        ContextCompat.startForegroundService(activity, new Intent(activity, SyncService.class));
                        pl.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                        pl.save(activity);
                    }
                }

                // The syncing property marks a sync in progress; callPostServiceHandler removes it
                // and sets donesyncing.
                pl.setProperty(PropsLoader.Property.syncing, "true");
                pl.save(activity);

                isSyncing = true;

                // The connection gets the sync messenger, the profile just fetched, the data
                // directory and the base URL.
                ssc = new SyncServiceConnection(syncViewMsgr, p, UBActivity.getDataDir(activity), baseUrl);
                activity.bindService(new Intent(activity, SyncService.class), ssc, 0);

                return false;
            }
        });

        // Spawn a thread to check the web for the profile:
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                p.getProfileDataFromWeb(activity, baseUrl);

                postThreadHandler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }


    /**
     * Asks UBActivity.getSyncKeySum for the key sum and does its work in the callback. It records
     * the end of the sync (removes syncing, sets donesyncing, lastsync in epoch milliseconds and
     * lastsyncbuild), rechecks resources, stores the key sum when msg.obj is non-null, refreshes
     * in-app actions and messages updateDoneHandler. It runs at the end of each service, so a sync
     * followed by an update runs it twice.
     */
    private void callPostServiceHandler(final UBActivity activity) {
        UBActivity.getSyncKeySum(activity, new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Log.i(TAG, "callPostServiceHandler()");
                PropsLoader p = PropsLoader.getProperties(activity);
                p.remove(PropsLoader.Property.syncing);
                p.setProperty(PropsLoader.Property.donesyncing, "true");
                p.setProperty(PropsLoader.Property.lastsync, new String("" + System.currentTimeMillis()));
                p.setProperty(PropsLoader.Property.lastsyncbuild, UBActivity.getBuildString(activity));
                p.save(activity);
				UBActivity.recheckResources(activity);
                // Store the keysum delivered with the message, if any:
                String postSyncKeysum = (String) msg.obj;
                if (postSyncKeysum != null) {
                    p.setSyncKeysum(postSyncKeysum, activity);
                }
                if (MainActivity.activityIsActive) {
                    MainActivity.showSearchIcon(activity);
                }
				showInAppActions(activity);

                updateDoneHandler.sendEmptyMessage(0);
                return false;
            }
        }));
    }


    /**
     * Reflects the last initPhone or initTablet call, and is true before either has run.
     */
    public boolean getHasContent() {

        return hasContent;
    }


    /**
     * Copies group alerts into the alerts database first, then hands them to the adapter for the
     * current mode. Phone mode counts as single-category when getSingleCatCode returns anything
     * but -1.
     */
    public void updateAlertsIfTheyExist(UBActivity activity, boolean forceSlideshowResizeOnListView) {

        if (activity != null) {
            // Copy group settings alerts into the main alerts database:
            UBAlertsDB.copyAlertsFromGroupSettings(activity);
            if (clm != null) {      // phone mode
                int singleCatCode = CategoryListModel.getSingleCatCode(activity, null);
                boolean singleCatMode = (singleCatCode != -1);
                clm.updateAlerts(activity, (RelativeLayout) activity.findViewById(R.id.alerts_slideshow_rl), activity.getSupportFragmentManager(), changeActionbarLogoHandler, forceSlideshowResizeOnListView, singleCatMode);
            } else if (cha != null) {                // tablet mode:
                cha.updateAlerts(activity, activity.getSupportFragmentManager(), forceSlideshowResizeOnListView);
                // update the tablet messages view:
                MainActivity.refreshTabletMessagesView(activity);
            }
        }
    }


    /**
     * Clears catsStillUpdating, then works only on the adapter for the current mode and returns
     * early if that adapter is null. The constructor passes refreshCatLists false; the end of a
     * sync passes true so the lists reload first. If the adapter reports categories to download,
     * UpdateService is started and catsStillUpdating becomes true.
     */
    public void initCatDownloadStates(UBActivity activity, boolean refreshCatLists) {

        Log.i("jjjsync", "CatsView.initCatDownloadStates()");

        catsStillUpdating = false;

        if (UBActivity.getTabMode()) {
            if (cha == null) return;

            if (refreshCatLists) cha.refresh();
            if ((cha.initCatDownloadStates(activity))) { // returns true if cats need updating
                // Start the service that will update the ones that need it, if there are any.
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        } else {
            if (clm == null) return;

            if (refreshCatLists) clm.refresh();
            if (clm.initCatDownloadStates()) { // returns true if updating clm cats will start
                // Start the service that will update the ones that need it, if there are any.
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }
    }


    /**
     * Reads the count from CategoriesDB rather than from the adapters. A count of 0 deletes the
     * content and restarts the app; any other count does nothing.
     */
    private void postServiceRefresh(Activity activity) {
        int numCats = CategoriesDB.getCategoriesDB(activity).getNumCats();
        Log.i(TAG, "postServiceRefresh, numCats: " + numCats);
        if (numCats == 0) {
            // No cats to show: delete the content and restart the app.
            UBActivity.deleteContentAndRestart(null, activity);
        }
    }

    /**
     * - Calls notifyDataSetChanged() on the adapter.
     */
    public void notifyCatsModelDataChanged() {

        // Tablet mode with an adapter notifies cha; otherwise clm is notified if it exists.
        if (UBActivity.getTabMode() && cha != null) {
            cha.notifyDataSetChanged();
        } else if (clm != null) {
			clm.notifyDataSetChanged();
        }
    }


    /**
     * Forwards to the most recent update connection; nothing happens if no update service was ever
     * bound.
     */
    public void setActivityIsActive(boolean a) {
        if (usc != null) {
            usc.setActivityIsActive(a);
        }
    }


    /**
     * Stays true from the start of an update until the next initCatDownloadStates call; the end of
     * the update does not clear it.
     */
    public boolean getCatsStillUpdating() {
        return catsStillUpdating;
    }


    /**
     * Always returning true makes SwipeRefreshLayout treat the child as scrollable, so the
     * pull-down refresh gesture never starts.
     */
    @Override
    public boolean canChildScrollUp() {
        return true;
    }


    /**
     * Initialises Billing, then asks it for in-app actions. The first action, if any, goes into
     * the nav drawer and the purchase banner. An empty result removes a previously set drawer
     * action. This is called from both init paths and after each service ends.
     */
    private void showInAppActions(final UBActivity activity) {

        // Look up any InAppActions and update the nav drawer and the purchase banner:
        Billing.init(activity, false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                Billing b = Billing.getInstance();
                // When no Billing instance exists, the callback does nothing.
                if (b != null) {
                    b.getInAppActions(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {

                            ArrayList<InAppAction> inAppActions = null;
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                inAppActions = bundle.getParcelableArrayList("ACTION_LIST");
                            } else {
                                // A missing bundle is treated as an empty list, which clears the
                                // drawer action below.
                                inAppActions = new ArrayList<InAppAction>();	// 0 length means clear the list
                            }

                            // Needs setNavDrawer to have been called; without a drawer, the
                            // purchase banner is not updated either.
                            if (activity != null && navDrawer != null) {
                                int navDrawerReinitNeeded = 0;

                                InAppAction iaa = null;
                                // Only the first action is used; any further actions are ignored.
                                if (inAppActions.size() >= 1) {
                                    iaa = inAppActions.get(0);
                                    navDrawer.setInAppAction(iaa);
                                    navDrawerReinitNeeded = 1;
                                } else {
                                    iaa = navDrawer.getInAppAction();
                                    if (iaa != null) {
                                        navDrawer.setInAppAction(null);
                                        navDrawerReinitNeeded = 1;
                                    }
                                }

                                // The drawer is rebuilt from drawer_layout and left_drawer only
                                // when its action was set or removed in this call.
                                if (navDrawerReinitNeeded == 1) {
                                    DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                                    ListView drawerList = (ListView)activity.findViewById(R.id.left_drawer);
                                    navDrawer.init(activity, drawerLayout, drawerList);
                                }

                                LinearLayout purchaseLL = (LinearLayout) activity.findViewById(R.id.purchase_ll);
                                final InAppAction finalIAA = iaa;
                                RelativeLayout purchaseRL = (RelativeLayout) activity.findViewById(R.id.purchase_rl);

                                if (purchaseLL != null) {
                                    if (iaa == null) {
                                        purchaseLL.setVisibility(View.GONE);
                                    } else {
                                        purchaseLL.setVisibility(View.VISIBLE);
                                        // Clicking the banner sends the action through
                                        // catClickHandler, the same path as an InAppAction row in
                                        // the phone list.
                                        purchaseRL.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                if (catClickHandler != null && finalIAA != null) {
                                                    Message msg = new Message();
                                                    msg.obj = finalIAA;
                                                    catClickHandler.sendMessage(msg);
                                                }
                                            }
                                        });


                                        // Check for preview sign in:
                                        PropsLoader p = PropsLoader.getProperties(activity);
                                        // When the stored sign-in flag is previewing, the preview
                                        // block replaces the buy block. Otherwise the buy block
                                        // shows the action's display text.
                                        boolean previewingPaused = p.getSignInFlag() == OnBoardingWebView.SignInFlag.previewing;


                                        LinearLayout linearLayout = (LinearLayout) purchaseRL.findViewById(R.id.buy_ll);
                                        LinearLayout previewRL = (LinearLayout) purchaseRL.findViewById(R.id.preview_version_ll);

                                        if (previewingPaused) {
                                            linearLayout.setVisibility(View.GONE);
                                            previewRL.setVisibility(View.VISIBLE);

                                        } else {

                                            linearLayout.setVisibility(View.VISIBLE);
                                            previewRL.setVisibility(View.GONE);

                                            TextView tv = (TextView) purchaseRL.findViewById(R.id.custom_tv);
                                            tv.setText(iaa.getDisplayText());
                                        }

                                    }
                                }
                            }

                            return false;
                        }
                    }));
                }

                return false;
            }
        }));
    }
}
