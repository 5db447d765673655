package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.alerts.AlertView;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.JournalsView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Base of the app's activities, and the home of the helpers that they and the storage classes
 * share: where the app keeps its files, and what it tells the server about itself.
 */
public abstract class UBActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // the names of the extras that the app's intents and results carry
    public enum IntentExtraField {
        bypass_splash_screen, cat_code, category, deck_id, dif_category, do_onboarding, exam_link,
        exit_app, favorites_or_history_or_notes, go_home, go_index, has_purchases, iap_buy,
        iap_login_syncing, image_link_info, index_node, index_path, initial_syncing_done,
        medl_cit_list_type, medl_journals, medl_list_title, medl_url, medline_citation, mode,
        notes_list, notes_record, preview_syncing, record, reset_app, reset_index, search_data,
        sync_check, sync_notification, sync_start, update_journals_from_web, url
    }

    // resource types that the code names
    public enum ResourceType {
        NTS
    }

    // the dialogs that showDialog(ordinal) opens through onCreateDialog
    public enum DialogType {
        mem_card_unavailable, memory_ran_out, no_connection
    }

    // options-menu items added by id = ordinal (ids of R.menu items are resource ids, far above these)
    public enum MenuType {
        update_content, find_on_page
    }

    private static final String TAG = "UB_UBActivity";

    // what the activities share: the home list, its drawer and mini view, the splash, the swipe-to-refresh layout
    protected CatsView catsView = null;
    protected NavDrawer drawer = null;
    protected FavsAndHistoryMiniView favsAndHistoryMiniView = null;
    protected SplashScreen splashScreen = new SplashScreen();
    protected SwipeRefreshLayout swipeLayout = null;
    // true once the activity has had a result from one it started
    protected boolean comingBack = false;

    // resources that decide features, read after each sync (recheckResources)
    private static Boolean fulltextSearch = null;

    private static final String PLATFORM = "android";
    private static final String MAIN_SERVLET = "app";
    private static final String DEVICE_PREFS = "device";
    private static final String NOTIFICATION_CHANNEL = "ub";

    // set from the layout's screen size class when an activity starts
    protected static boolean tabMode = false;

    public static boolean getTabMode() {
        return tabMode;
    }

    // the app's own files (properties, profile, subscriptions); deleting it resets the install
    public static String getAppDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "app" + File.separator;
    }

    // the content folder (categories, resources, logs), on the app's external storage
    public static String getDataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getAbsolutePath() + File.separator;
    }

    // scratch files under the content folder, deleted at each cold start
    public static String getDataTempDir(Context context) {
        return getDataDir(context) + "tmp" + File.separator;
    }

    // the app's private folder, for its own databases
    public static String getAppPrivateDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    // the servlet under the base URL that takes the app's calls
    public static String getMainServletName() {
        return MAIN_SERVLET;
    }

    public static String getPartnerId(Context context) {
        return context.getString(R.string.partner_id);
    }

    public static String getInventoryId(Context context) {
        return context.getString(R.string.inventory_id);
    }

    // this device's id: the system's, else one made once for this install
    public static synchronized String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public static String getUserName() {
        return Build.MODEL;
    }

    public static String getDeviceType(Context context) {
        return getTabMode() ? "tablet" : "phone";
    }

    // where category files wait between their download and their move into the data folder
    public static String getLoadingDir(String dataDir) {
        return dataDir + "loading" + File.separator;
    }

    // the screen's horizontal pixels per inch
    public static float getScreenDensityX(android.app.Activity activity) {
        return activity.getResources().getDisplayMetrics().xdpi;
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteDir(f);
        dir.delete();
    }

    // a notification that opens the app, with extraName set in the launch intent when given
    public static Notification createNotif(Context context, int icon, String title, String text,
                                           String extraName, boolean autoCancel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            intent = new Intent().setPackage(context.getPackageName());
        if (extraName != null)
            intent.putExtra(extraName, true);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL) : new Notification.Builder(context);
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(autoCancel).build();
    }

    public static void sendNotif(Context context, int id, int icon, String title, String text,
                                 String extraName, boolean autoCancel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, createNotif(context, icon, title, text, extraName, autoCancel));
    }

    // the network type (ConnectivityManager.TYPE_…) of the active connection, -1 when offline
    public static int getConnectionType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    // the no-connection notice; its OK button (or a cancel, when cancelable) messages handler
    public static Dialog getNoConnectionDialog(Activity activity, final Handler handler,
                                                           boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.no_connection_short_msg)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (handler != null)
                handler.sendEmptyMessage(0);
        });
        return dialog;
    }

    // app type: whether the store's free trials (Trials) decide access at each start
    public static boolean appIsTrialEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.app_trial_enabled);
    }

    // whether purchases go to the store's test (sandbox) mode: never in this app
    public static boolean isSandbox() {
        return false;
    }

    // data for purchases built on the device without the store: none, so every purchase goes
    // through the Play store and the purchase service
    public static String[] getSubData() {
        return null;
    }

    /**
     * Syncs the user settings, then the group settings (alert images go to dataDir + "a_img/",
     * where the alert views read them). The handler gets one message: obj = int[]{user error, user
     * settings unchanged}, arg1 = group error, arg2 = group settings unchanged (0 = changed).
     */
    public static void syncSettings(Context context, final Handler handler) {
        final Context app = context.getApplicationContext();
        UBUserSettingsDB.getInstance(app).userSettingSync(app,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int[] userResults = new int[]{msg.arg1, msg.arg2};
                        UBGroupSettingsDB.getInstance(app)
                                .groupSettingSync(app, handler, userResults, getDataDir(app));
                        return false;
                    }
                }));
    }

    // re-reads the account's settings and alerts from the server
    public static void updateAccountInfo(Context context, Handler handler) {
        syncSettings(context, handler);
    }

    public static String getPlatform(Context context) {
        return PLATFORM;
    }

    // the app's version name, as the manifest gives it
    public static String getBuildString(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // =====================================
    // | life cycle and the shared screens |
    // =====================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        tabMode = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        super.onCreate(savedInstanceState);
        if (fulltextSearch == null)
            recheckResources(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a tap on an alert of the home-screen widget is acted on by the home screen
        if (getIsHomeActivity())
            checkIfAlertWidgetTap(this);
    }

    /**
     * Builds the screen's content once the start checks have passed; the home screen builds its
     * list here. Activities without such a step leave it empty.
     */
    protected void init() {
    }

    // the home screen: MainActivity, or the MEDLINE screen of the MEDLINE-only app
    public boolean getIsHomeActivity() {
        return this instanceof MainActivity || (this instanceof MedlineActivity && isMedlApp(this));
    }

    // pull-to-refresh: checks the account for changed content and syncs when there is any
    @Override
    public void onRefresh() {
        callOpenSync(true, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
                return true;
            }
        }));
    }

    // the pull-to-refresh layout of a screen's content view (an index list), stopped after onRefresh
    public void setSwipeLayout(SwipeRefreshLayout layout) {
        swipeLayout = layout;
    }

    public void callOpenSync() {
        callOpenSync(false, null);
    }

    /**
     * Updates the content: the home screen syncs in place (its list shows the progress), other
     * screens open the sync screen. With checkFirst, the account's profile is fetched first and
     * the sync runs only when it differs from the one the last sync saved ("up to date"
     * otherwise). postCheckHandler, when given, gets an empty message once the check is done.
     */
    public void callOpenSync(final boolean checkFirst, final Handler postCheckHandler) {
        if (getConnectionType(this) == -1) {
            try {
                getNoConnectionDialog(this, null, true).show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "callOpenSync: " + e);
            }
            if (postCheckHandler != null)
                postCheckHandler.sendEmptyMessage(0);
            return;
        }
        if (!checkFirst) {
            openSync();
            if (postCheckHandler != null)
                postCheckHandler.sendEmptyMessage(0);
            return;
        }
        final Handler resultHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!isFinishing()) {
                    if (msg.what == 1)
                        openSync();
                    else
                        Toast.makeText(UBActivity.this, R.string.content_up_to_date, Toast.LENGTH_SHORT).show();
                }
                if (postCheckHandler != null)
                    postCheckHandler.sendEmptyMessage(0);
                return true;
            }
        });
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                resultHandler.sendEmptyMessage(isProfileChanged(app) ? 1 : 0);
            }
        }).start();
    }

    private void openSync() {
        if (catsView != null && getIsHomeActivity())
            catsView.sync(this);
        else
            openSyncActivity(this);
    }

    // true when the account's profile on the server differs from the one the last sync saved
    private static boolean isProfileChanged(Context context) {
        PropsLoader props = PropsLoader.getProperties(context);
        String stored = readFile(new File(getAppDir(context) + Profile.PROFILE_FILE_NAME));
        Profile profile = new Profile(context, props.getCustomerKey());
        profile.getProfileDataFromWeb(context, props.getBaseUrl(context));
        String current = profile.getProfileString();
        return stored == null || current == null || !stored.equals(current);
    }

    // a go_home result climbs the stack: every screen but the home one passes it on and closes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        comingBack = true;
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null && extras.getString(IntentExtraField.go_home.name()) != null && !getIsHomeActivity()) {
            if (extras.getBoolean(IntentExtraField.sync_check.name(), false))
                goBackAndRefresh(this);
            else
                continueHome(this);
        }
        // a sync this screen opened has ended: the journal lists on screen show what it brought
        if (extras != null && extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false))
            JournalsView.reloadShown();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id < 0 || id >= DialogType.values().length)
            return super.onCreateDialog(id);
        switch (DialogType.values()[id]) {
            case no_connection:
                return getNoConnectionDialog(this);
            case memory_ran_out:
                return new AlertDialog.Builder(this).setMessage(R.string.sync_out_of_mem_msg)
                        .setPositiveButton(android.R.string.ok, null).create();
            case mem_card_unavailable:
                return new AlertDialog.Builder(this).setMessage(R.string.mem_card_unavailable_msg)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    // the drawer's toggle takes the home button on the home screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawer != null && drawer.getToggle() != null && drawer.getToggle().isDrawerIndicatorEnabled()
                && drawer.getToggle().onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawer != null && drawer.getToggle() != null)
            drawer.getToggle().onConfigurationChanged(newConfig);
    }

    // ==============
    // | app types  |
    // ==============

    // the MEDLINE-only app: its home is the MEDLINE screen
    public static boolean isMedlApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_medl_only);
    }

    // an institution app whose users sign in on the server's pages before any content
    public static boolean isCentralsApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_centrals);
    }

    // users sign in with a user name and password (CentralsSignIn)
    public static boolean isUsernamePasswordApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_username_password);
    }

    // ... on the server's onboarding page, in a web view
    public static boolean isUsernamePasswordWebViewApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_username_password_web_view);
    }

    // users get their key by registering (name, e-mail, profession: SyncRegisterView)
    public static boolean isRegistrationApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_registration);
    }

    // ... where registering may be skipped
    public static boolean isOptionalRegistrationApp(Context context) {
        return context.getResources().getBoolean(R.bool.app_optional_registration);
    }

    // the app can be previewed before a purchase (purchases are restored at each start)
    public static boolean appIsPreviewable(Context context) {
        return context.getResources().getBoolean(R.bool.app_previewable);
    }

    // shows every category on the home list even when the account has a single one
    public static boolean getForceMultiChannel(Context context) {
        return context.getResources().getBoolean(R.bool.app_force_multi_channel);
    }

    // =============================
    // | screen and device helpers |
    // =============================

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    // the version shown to users: name and code
    public static String getDisplayBuildString(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // enables or disables a view group and everything in it
    public static void setViewEnabled(ViewGroup group, boolean enabled) {
        if (group == null)
            return;
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                setViewEnabled((ViewGroup) child, enabled);
            else
                child.setEnabled(enabled);
        }
    }

    // the id of a resource by its name in an R class (e.g. R.drawable.class); -1 when there is none
    public static int getResId(String name, Class<?> resClass) {
        try {
            return resClass.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    // ===================================
    // | resources that decide features |
    // ===================================

    // the MEDLINE-only app syncs no resources, but syncs its notes at every start
    public static boolean hasNotesResource(Context context) {
        return isMedlApp(context) || ResourceDB.getResourceDB(context).getResourceByType(context, ResourceType.NTS.name()) != null;
    }

    // whether any installed category has a full-text table; read at the first start and after each sync
    public static boolean hasFulltextSearch() {
        return fulltextSearch != null && fulltextSearch;
    }

    // re-reads what the resources and categories just synced decide
    public static void recheckResources(Context context) {
        boolean fts = false;
        try {
            fts = CategoriesDB.getHasFullText(context);
        } catch (Exception e) {
            Log.e(TAG, "recheckResources: " + e);
        }
        fulltextSearch = fts;
    }

    // ============================
    // | files and the DRM check |
    // ============================

    public static boolean fileExistsInDataDir(Context context, String name) {
        return new File(getDataDir(context) + name).exists();
    }

    public static boolean createFile(Context context, String name, String content) {
        File file = new File(getDataDir(context) + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "createFile " + name + ": " + e);
            return false;
        }
    }

    private static String readFile(File file) {
        if (!file.exists())
            return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The licence check of a finished sync: what a real sync left behind must still be there and
     * agree. A customer key and this device's id, the account's profile as the sync saved it
     * (a valid one), and every installed category granted by that profile's subscriptions.
     */
    public static boolean testDRM(Context context, String deviceId, String customerKey) {
        if (deviceId == null || deviceId.length() == 0 || customerKey == null || customerKey.length() == 0)
            return false;
        String profileStr = readFile(new File(getAppDir(context) + Profile.PROFILE_FILE_NAME));
        if (profileStr == null || !Profile.isValidJSONObject(profileStr))
            return false;
        HashSet<Integer> granted = new HashSet<>();
        try {
            JSONObject profile = new JSONObject(profileStr);
            if (profile.optString("status", "error").equals("error"))
                return false;
            JSONObject subs = profile.optJSONObject("subscriptions");
            JSONObject current = subs == null ? null : subs.optJSONObject("current");
            if (current != null) {
                Iterator<String> keys = current.keys();
                while (keys.hasNext()) {
                    JSONObject cat = current.optJSONObject(keys.next());
                    if (cat != null)
                        granted.add(cat.optInt("catcode", -1));
                }
            }
        } catch (JSONException e) {
            return false;
        }
        ArrayList<Integer> installed = new ArrayList<>();
        CategoriesDB.getCategoriesDB(context).getAllCatCodes(installed);
        for (int catCode : installed)
            if (!granted.contains(catCode))
                return false;
        return true;
    }

    /**
     * The key sum of the installed content (this device, the key, each category's code and
     * version), worked out off the main thread; the handler gets it as msg.obj.
     */
    public static void getSyncKeySum(final Activity activity, final Handler handler) {
        final Context app = activity.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sum = computeSyncKeySum(app);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            Message msg = Message.obtain(handler);
                            msg.obj = sum;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }).start();
    }

    private static String computeSyncKeySum(Context context) {
        ArrayList<Category> cats = new ArrayList<>();
        CategoriesDB.getCategoriesDB(context).collectListModelItems(context, cats, false);
        ArrayList<String> parts = new ArrayList<>();
        for (Category c : cats)
            if (c instanceof ContentCategory)
                parts.add(((ContentCategory) c).getCatCode() + "^" + c.getVersion());
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder(getDeviceID(context)).append('|')
                .append(PropsLoader.getProperties(context).getCustomerKey());
        for (String p : parts)
            sb.append('|').append(p);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the install's content and account (the app folder, the data folder's files), drops
     * the cached databases and starts the app afresh; the handler, when given, is told first.
     */
    public static void deleteContentAndRestart(Handler handler, Activity activity) {
        deleteDir(new File(getAppDir(activity)));
        File[] dataFiles = new File(getDataDir(activity)).listFiles();
        if (dataFiles != null)
            for (File f : dataFiles)
                deleteDir(f);
        ResourceDB.resetInstance();
        CategoriesDB.resetInstance();
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        ForuProfile.resetInstance();
        CatImageCache.getCatImageCache().clear();
        UBAlertsDB.resetInstance();
        fulltextSearch = null;
        if (handler != null)
            handler.sendEmptyMessage(0);
        activity.finish();
        Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        }
    }

    // ===========================
    // | opening the app's screens |
    // ===========================

    // the sync screen for the stored key (or its sign-in when there is none)
    public static void openSyncActivity(Activity activity) {
        openSyncActivity(activity, false, false, false, false);
    }

    /**
     * The sync screen; each flag travels as an extra only when true, since the screen reads only
     * whether it is there: previewSyncing (return preview_syncing), iapLoginSyncing (sign in even
     * with a key, on a previewable app), doOnboarding (show the sign-in first), hasPurchases
     * (offer a restore rather than a preview).
     */
    public static void openSyncActivity(Activity activity, boolean previewSyncing, boolean iapLoginSyncing,
                                        boolean doOnboarding, boolean hasPurchases) {
        Intent intent = new Intent(activity, SyncActivity.class);
        if (previewSyncing)
            intent.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
        if (iapLoginSyncing)
            intent.putExtra(IntentExtraField.iap_login_syncing.name(), IntentExtraField.iap_login_syncing.name());
        if (doOnboarding)
            intent.putExtra(IntentExtraField.do_onboarding.name(), IntentExtraField.do_onboarding.name());
        if (hasPurchases)
            intent.putExtra(IntentExtraField.has_purchases.name(), IntentExtraField.has_purchases.name());
        activity.startActivityForResult(intent, 0);
    }

    // a "for you" entry of the home list opens its own list: the followed journals or the For You feed
    public static void openMedlineActivity(Activity activity, MedlineCategory category, MedlineDBSavable savable) {
        ForuCategory.ForuCatType foru = category instanceof ForuCategory && savable == null ? ((ForuCategory) category).getForuType() : null;
        openMedlineActivity(activity, category, savable, foru == ForuCategory.ForuCatType.foru_journals, false, null, null,
                foru == ForuCategory.ForuCatType.foru_feed ? ForuCategory.getFeedUrl((UBActivity) activity, category) : null);
    }

    /**
     * The MEDLINE screens: a citation (MedlineCitationActivity, in uiMode), a search or a feed
     * (results; the For You feed of a ForuCategory as such), the journals or the notes list
     * (results screen), else the MEDLINE home.
     */
    public static void openMedlineActivity(Activity activity, MedlineCategory category, MedlineDBSavable savable,
                                           boolean showJournals, boolean showNotesList, String listTitle,
                                           MedlCitationFrag.UIMode uiMode, String feedUrl) {
        Intent intent = new Intent();
        intent.putExtra(IntentExtraField.category.name(), category);
        if (savable instanceof Citation) {
            intent.setClass(activity, MedlineCitationActivity.class);
            intent.putExtra(IntentExtraField.medline_citation.name(), savable);
            intent.putExtra(IntentExtraField.mode.name(),
                    (uiMode == null ? MedlCitationFrag.UIMode.citation_view : uiMode).ordinal());
        } else if (savable != null || feedUrl != null || showJournals || showNotesList) {
            intent.setClass(activity, MedlineResultsActivity.class);
            if (savable != null)
                intent.putExtra(IntentExtraField.search_data.name(), savable);
            if (feedUrl != null)
                intent.putExtra(IntentExtraField.medl_url.name(), feedUrl);
            if (savable == null && feedUrl != null && category instanceof ForuCategory
                    && ((ForuCategory) category).getForuType() == ForuCategory.ForuCatType.foru_feed)
                intent.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.foru_feed.ordinal());
            if (listTitle != null)
                intent.putExtra(IntentExtraField.medl_list_title.name(), listTitle);
            intent.putExtra(IntentExtraField.medl_journals.name(), showJournals);
            intent.putExtra(IntentExtraField.notes_list.name(), showNotesList);
        } else {
            intent.setClass(activity, MedlineActivity.class);
        }
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The flashcards: a deck to study, or with no deck the category's decks. forResult starts it
     * for a result; a screen that closes right after passes false.
     */
    public static void openGraspActivity(Activity activity, GraspCategory category, DeckOld deck, boolean forResult) {
        Intent intent = new Intent(activity, GraspStudyActivity.class);
        intent.putExtra(IntentExtraField.category.name(), category);
        if (deck != null)
            intent.putExtra(IntentExtraField.deck_id.name(), deck.getID());
        if (forResult)
            activity.startActivityForResult(intent, 0);
        else
            activity.startActivity(intent);
    }

    // the saved items (favorites, or history, or notes): the tablet screen or the phone one
    public static void openFavoritesActivity(Activity activity, boolean history, boolean notes) {
        Intent intent = new Intent(activity, getTabMode() ? SavedItemTabletActivity.class : SavedItemActivity.class);
        SavedItemActivity.SavedItemType type = history ? SavedItemActivity.SavedItemType.recent
                : notes ? SavedItemActivity.SavedItemType.notes : SavedItemActivity.SavedItemType.favorites;
        intent.putExtra("SAVED_ITEM_TYPE_ARG", type);
        activity.startActivityForResult(intent, 0);
    }

    // back to a category's index (go_index): the index screen below opens it at node, reset to its top when asked
    public static void goBackToIndex(Activity activity, int catCode, int indexNode, boolean resetIndex) {
        Intent intent = new Intent();
        intent.putExtra(IntentExtraField.go_index.name(), IntentExtraField.go_index.name());
        intent.putExtra(IntentExtraField.cat_code.name(), catCode);
        intent.putExtra(IntentExtraField.index_node.name(), indexNode);
        intent.putExtra(IntentExtraField.reset_index.name(), resetIndex);
        activity.setResult(RESULT_FIRST_USER, intent);
        activity.finish();
    }

    // back to the home screen: every screen above it closes (go_home)
    public static void goHome(Activity activity) {
        if (activity instanceof UBActivity && ((UBActivity) activity).getIsHomeActivity())
            return;
        continueHome(activity);
    }

    // closes this screen with go_home, which the one below passes on until the home screen
    public static void continueHome(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
        activity.setResult(RESULT_FIRST_USER, intent);
        activity.finish();
    }

    // back to the home screen, which then checks the account for new content (sync_check)
    public static void goBackAndRefresh(Activity activity) {
        if (activity instanceof UBActivity && ((UBActivity) activity).getIsHomeActivity()) {
            ((UBActivity) activity).callOpenSync();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
        intent.putExtra(IntentExtraField.sync_check.name(), true);
        activity.setResult(RESULT_FIRST_USER, intent);
        activity.finish();
    }

    // ================================
    // | web pages, mail and phone    |
    // ================================

    public static Dialog showWebDialog(Activity activity, String url, DialogInterface.OnDismissListener listener) {
        return showWebDialog(activity, url, listener, false);
    }

    /**
     * A page in a dialog (InAppWebView); fullScreen makes it fill the screen, as it does on
     * phones anyway. The page's "skip" calls close it.
     */
    public static Dialog showWebDialog(Activity activity, String url, DialogInterface.OnDismissListener listener,
                                       boolean fullScreen) {
        final Dialog dialog = new Dialog(activity);
        InAppWebView web = new InAppWebView(activity, url, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dialog.dismiss();
                return true;
            }
        }));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(web.getView());
        if (listener != null)
            dialog.setOnDismissListener(listener);
        if (fullScreen || !getTabMode()) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "showWebDialog: " + e);
        }
        return dialog;
    }

    // a mailto: link (or a bare address) in the mail app
    public static void emailLaunch(String mailto, Activity activity) {
        String uri = mailto.startsWith("mailto:") ? mailto : "mailto:" + mailto;
        startOrTell(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
    }

    // a tel: link (or a bare number) in the dialler
    public static void phoneLaunch(String phone, Activity activity) {
        String uri = phone.startsWith("tel:") ? phone : "tel:" + phone;
        startOrTell(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
    }

    // a mail to write, with a subject, a body and an attachment when given
    public static void sendEmail(Activity activity, String to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to))));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (to != null && to.length() > 0)
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startOrTell(activity, intent);
    }

    private static void startOrTell(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    // ===========
    // | dialogs |
    // ===========

    public static Dialog getNoConnectionDialog(Activity activity) {
        return getNoConnectionDialog(activity, null, true);
    }

    // a message with OK; the handler, when given, gets an empty message when it closes
    public static Dialog showMessageDialog(Activity activity, String message, final Handler handler) {
        return showDialog(activity, null, message, handler);
    }

    // a store error (a purchase or its check); the handler, when given, is told when it closes
    public static Dialog showInAppErrorMessageDialog(Activity activity, String message, final Handler handler) {
        return showDialog(activity, activity.getString(R.string.store_error_title), message, handler);
    }

    private static Dialog showDialog(Activity activity, String title, String message, final Handler handler) {
        if (activity == null || activity.isFinishing())
            return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null)
            builder.setTitle(title);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "showDialog: " + e);
        }
        return dialog;
    }

    /**
     * A message with a choice: the option's button messages onOption, cancel messages onCancel
     * (either may be null).
     */
    public static Dialog showMessageDialogCancelAndOption(Activity activity, String message, String option,
                                                          final Handler onOption, final Handler onCancel) {
        if (activity == null || activity.isFinishing())
            return null;
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onOption != null)
                            onOption.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onCancel != null)
                            onCancel.sendEmptyMessage(0);
                    }
                }).create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "showMessageDialogCancelAndOption: " + e);
        }
        return dialog;
    }

    /**
     * An ended trial: the categories of the subscriptions that expired are deleted, the message
     * tells why, and closing it closes the app.
     */
    public static void showTrialDeletionDialog(final Activity activity, String message) {
        if (Trials.getInstance(activity).deleteSubsIfExpired(activity, null, null))
            CategoriesDB.resetInstance();
        showDialog(activity, activity.getString(R.string.trial_ended_title), message,
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        activity.finish();
                        return true;
                    }
                }));
    }

    // ===========
    // | alerts  |
    // ===========

    /**
     * The alert groups that the alert settings can hide: one per category with alerts (its code)
     * and one for product alerts (type ordinal), from the group settings of type alert. With
     * onlyCheck it only says whether there is any; otherwise it fills the lists (names, keys,
     * whether each is shown now, and the alerts of the groups) that are given.
     */
    public static boolean getAlertsForAlertSettingsMenu(Activity activity, List<UBUserSetting> alertSettings,
                                                        ArrayList<String> groupNames, ArrayList<Integer> groupKeys,
                                                        ArrayList<Boolean> groupShown, ArrayList<UBAlert> groupAlerts,
                                                        boolean onlyCheck) {
        if (alertSettings == null)
            return false;
        HashSet<Integer> hidden = UBAlertsDB.getDismissedAlertTypesFromUSetDB(activity);
        boolean any = false;
        for (UBUserSetting setting : alertSettings) {
            UBAlert alert = setting.createAlertFromValueJSON();
            if (alert == null)
                continue;
            StringBuilder name = new StringBuilder();
            int key = alert.getAlertTypeDescription(activity, name, true);
            if (key == -1)
                continue;
            any = true;
            if (onlyCheck)
                return true;
            if (groupAlerts != null)
                groupAlerts.add(alert);
            if (groupKeys != null && !groupKeys.contains(key)) {
                groupKeys.add(key);
                if (groupNames != null)
                    groupNames.add(name.toString());
                if (groupShown != null)
                    groupShown.add(!hidden.contains(key));
            }
        }
        return any;
    }

    // a tap on an alert of the home-screen widget (stored by UBWidgetProvider) is acted on once
    public static void checkIfAlertWidgetTap(Activity activity) {
        if (!(activity instanceof AppCompatActivity))
            return;
        PropsLoader props = PropsLoader.getProperties(activity);
        String idStr = props.getProperty(PropsLoader.Property.widget_alert_id, null);
        if (idStr == null)
            return;
        makeSureWidgetIDIsCleared(activity);
        try {
            List<UBAlert> alerts = UBAlertsDB.getInstance(activity).getAlertsOfTypeAndName(Integer.parseInt(idStr), -1);
            if (!alerts.isEmpty())
                AlertView.doAlertClick((AppCompatActivity) activity, alerts.get(0));
        } catch (NumberFormatException e) {
            Log.e(TAG, "checkIfAlertWidgetTap: " + e);
        }
    }

    // forgets a widget tap that was not acted on, so it is not acted on later
    public static void makeSureWidgetIDIsCleared(Context context) {
        PropsLoader props = PropsLoader.getProperties(context);
        if (props.containsKey(PropsLoader.Property.widget_alert_id)) {
            props.remove(PropsLoader.Property.widget_alert_id);
            props.save(context);
        }
    }

    // ==========================
    // | MEDLINE start-up calls |
    // ==========================

    /**
     * Asks the server what is new in the "for you" feed and the saved searches' feeds since last
     * seen (ForuProfile keeps it) and tells the handler, when given, once it is known.
     */
    public static void initForu(Handler handler, Activity activity) {
        MedlResultsFrag.checkForuUpdates(activity, handler);
    }

    // =====================================
    // | MEDLINE, notes and saved items    |
    // =====================================

    private static final String DOC_VIEW_PREFS = "doc_views";
    // blue notes (notes shared in a group) come with a "BLN" resource; read when the notes screens open
    private static Boolean blueNotesResource = null;

    public static boolean hasBlueNotesResource() {
        return blueNotesResource != null && blueNotesResource;
    }

    public static boolean recheckBlueNotesResource(Context context) {
        blueNotesResource = ResourceDB.getResourceDB(context).getResourceByType(context, "BLN") != null;
        return blueNotesResource;
    }

    // counts a page (a citation) the user opened; the count goes with the usage statistics
    public static synchronized void incrementDocViewCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DOC_VIEW_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt("count", prefs.getInt("count", 0) + 1).commit();
    }

    // the number of pages opened so far (the statistics' closing row "10000,0,<n>")
    public static int getNAOForStats(Context context) {
        return context.getSharedPreferences(DOC_VIEW_PREFS, Context.MODE_PRIVATE).getInt("count", 0);
    }
}
