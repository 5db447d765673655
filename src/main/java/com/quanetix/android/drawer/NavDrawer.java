/*
 * Builds the navigation drawer's item list and its open/close toggle for a given activity,
 * DrawerLayout and ListView. init clears the item list and rebuilds it through initDefaultItems.
 * That method reads the showUpdateApp and inAppAction fields, so setShowUpdateApp and
 * setInAppAction must be called before init for those items to appear. init then wraps the list in
 * a NavDrawerListAdapter on the ListView and registers a new toggle on the DrawerLayout. The
 * toggle is stored in a static field, so each init replaces the toggle that getToggle returns for
 * every instance.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.util.ArrayList;

public class NavDrawer extends UBActivity {

    /**
     * Static, so it is shared by all NavDrawer instances and overwritten by each successful init.
     */
    public static BadgeDrawerToggle mDrawerToggle = null;
    private NavDrawerListAdapter adapter;
    /**
     * Passed to the adapter in init and emptied by clearDrawerList.
     */
    private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private boolean showUpdateApp = false;
    private InAppAction inAppAction = null;

    public void init(Activity activity, DrawerLayout drawerLayout, ListView listView) {

        mDrawerLayout = drawerLayout;
        mDrawerList = listView;
        // With no ListView the drawer layout is still stored, but the items, adapter and toggle
        // are left unchanged.
        if (null == mDrawerList) {
            return;
        }
        // Clearing first stops a repeated init from adding a second copy of every item.
        clearDrawerList();
        initDefaultItems(activity, navDrawerItems);
        adapter = new NavDrawerListAdapter(activity, navDrawerItems);
        mDrawerList.setAdapter(adapter);

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new MyActionBarDrawerToggle(activity, mDrawerLayout, R.drawable.ic_drawer, //nav menu toggle icon
                R.string.drawer_open, // nav drawer open - description for accessibility
                R.string.drawer_close // nav drawer close - description for accessibility
        )
        {
            private static final long serialVersionUID = 1L;

            // Closing the drawer needs no action.
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
                // Logs the drawer opening as a settings view, through the activity's application.
                UBAndroid app = ((UBAndroid)activity.getApplication());
                if (app != null) {
                    app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings, "", this.getClass().getSimpleName(), "");
                }
            }

        };
        // The toggle only receives open and close events after it is registered with the drawer
        // layout.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Items are appended in display order. The banner and app header come first, then update,
     * purchase, content, account and alert entries. Support, feedback, rating, sign-out and reset
     * entries follow, then a second header with about, apps and version rows. An icon of -1 marks
     * rows with no icon.
     */
    private void initDefaultItems(Activity activity, ArrayList<NavDrawerItem> items) {
        String appName = activity.getResources().getString(R.string.app_name);
        final Resources resources = activity.getResources();
        PropsLoader.getProperties(activity);
        String creator = PropsLoader.getCreatorId(activity);
        boolean previewing = false;
        // In preview mode the account row is left out and the sign-out row reads as sign in.
        if (PropsLoader.getProperties(activity).getSignInFlag() == OnBoardingWebView.SignInFlag.previewing) {
            previewing = true;
        }

        addDrawerItem(null, -1, NavDrawerItem.DrawerType.TOP_BANNER, items);
        addDrawerItem(appName, -1, NavDrawerItem.DrawerType.HEADER, items);
        // Shown only if setShowUpdateApp(true) ran before init, and marked with a badge and bold
        // red text.
        if (showUpdateApp) {
            NavDrawerItem item = addDrawerItem(resources.getString(R.string.settings_title_update_app), R.drawable.ic_profile_sync, NavDrawerItem.DrawerType.UPDATE_APP, items);
            item.setHasBadge(true);
            item.setBoldRedFont(true);
        }
        if (inAppAction != null) {
            NavDrawerItem item = addDrawerItem(inAppAction.getDisplayText(), R.drawable.ic_profile_cart, NavDrawerItem.DrawerType.IN_APP_ACTION, items);
            item.setInAppAction(inAppAction);
        }
        // Creator "medl" gets no update-content row, and only creator "ubub" gets the
        // manage-content row.
        if (!creator.equalsIgnoreCase("medl")) {
            addDrawerItem(resources.getString(R.string.settings_title_update), R.drawable.ic_profile_sync, NavDrawerItem.DrawerType.UPDATE_CONTENT, items);
        }
        if (creator.equalsIgnoreCase("ubub")) {
            addDrawerItem(resources.getString(R.string.settings_title_manage_content), R.drawable.ic_profile_add_remove, NavDrawerItem.DrawerType.MANAGE_CONTENT, items);
        }
        if (!previewing) {
            addDrawerItem(resources.getString(R.string.settings_title_your_account), R.drawable.ic_profile_account, NavDrawerItem.DrawerType.YOUR_ACCOUNT, items);
        }
        UBGroupSettingsDB ubGSDB = UBGroupSettingsDB.getInstance(activity);

        // The alerts row appears only when getAlertsForAlertSettingsMenu returns true for the
        // stored group settings of the alert type.
        if (getAlertsForAlertSettingsMenu(activity, ubGSDB.getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.alert.ordinal(), null), null, null, null, null, true)) {
            addDrawerItem(resources.getString(R.string.alerts), R.drawable.ic_profile_alert_settings, NavDrawerItem.DrawerType.ALERT_SETTINGS, items);
        }
        addDrawerItem(resources.getString(R.string.settings_title_getsupport), R.drawable.ic_profile_support, NavDrawerItem.DrawerType.GET_SUPPORT, items);
        addDrawerItem(resources.getString(R.string.settings_title_givefeedback), R.drawable.ic_profile_give_feedback, NavDrawerItem.DrawerType.GIVE_FEEDBACK, items);
        addDrawerItem(resources.getString(R.string.settings_title_rateapp), R.drawable.ic_profile_rate_this_app, NavDrawerItem.DrawerType.RATE_THIS_APP, items);
        // Offered only to trial-enabled or username-password apps.
        if (UBActivity.appIsTrialEnabled(activity) || UBActivity.isUsernamePasswordApp(activity)) {
            String signOut = resources.getString(R.string.settings_title_sign_out);
            if (previewing) {
                signOut = resources.getString(R.string.settings_title_sign_in);
            }
            addDrawerItem(signOut, R.drawable.ic_profile_sign_out, NavDrawerItem.DrawerType.SIGN_OUT, items);
        }
        UBUserSettingsDB ubUserSettingsDB = UBUserSettingsDB.getInstance(activity);
        String isAlertTester = ubUserSettingsDB.getValue(UBUserSetting.UserSettingType.config, "alertstester");
        // The reset row appears only when the user config value "alertstester" is "true", in any
        // case, and a missing value leaves it out.
        if (isAlertTester != null && isAlertTester.equalsIgnoreCase("true")) {
            addDrawerItem(resources.getString(R.string.reset_alerts), R.drawable.ic_profile_reset_alerts, NavDrawerItem.DrawerType.RESET_ALERTS, items);
        }
        addDrawerItem(resources.getString(R.string.settings_title_unbound_medicine), -1, NavDrawerItem.DrawerType.HEADER, items);
        addDrawerItem(resources.getString(R.string.settings_title_aboutus), R.drawable.ic_profile_swoosh, NavDrawerItem.DrawerType.ABOUT_US, items);
        addDrawerItem(resources.getString(R.string.settings_title_unboundapps), R.drawable.ic_profile_unbound_apps, NavDrawerItem.DrawerType.UNBOUND_APPS, items);
        addDrawerItem("", -1, NavDrawerItem.DrawerType.APP_VERSION, items);
    }

    /**
     * Returns the added item so callers can set extra flags such as a badge or an in-app action.
     */
    private static NavDrawerItem addDrawerItem(String title, int icon, NavDrawerItem.DrawerType type, ArrayList<NavDrawerItem> items) {
        NavDrawerItem item = new NavDrawerItem(title, icon, type);
        items.add(item);
        return item;
    }

    /**
     * Takes effect only on the next init, because the items are built there.
     */
    public void setShowUpdateApp(boolean showUpdateApp) {
        this.showUpdateApp = showUpdateApp;
    }

    /**
     * Like setShowUpdateApp, this is read only when init rebuilds the items, and null leaves the
     * purchase row out.
     */
    public void setInAppAction(InAppAction action) {
        this.inAppAction = action;
    }

    /**
     * Getter methods *
     */

    public BadgeDrawerToggle getToggle() {
        return mDrawerToggle;
    }

    public NavDrawerListAdapter getAdapter() {
        return adapter;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public ListView getDrawerList() {
        return mDrawerList;
    }

    public void clearDrawerList() {
        navDrawerItems.clear();
    }

    public InAppAction getInAppAction() {
        return inAppAction;
    }

}
