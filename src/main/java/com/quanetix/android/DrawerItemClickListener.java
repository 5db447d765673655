package com.quanetix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.AppInfoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts on a tap in the home screen's navigation drawer, by the row's type, and closes the drawer.
 */
public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

    private final NavDrawer drawer;

    public DrawerItemClickListener(NavDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are handled only when the drawer's list lives in a UBActivity. From any other
        // context a tap does nothing.
        if (!(parent.getContext() instanceof UBActivity))
            return;
        UBActivity activity = (UBActivity) parent.getContext();
        // The adapter's rows are NavDrawerItems. A missing row or one that is not clickable
        // returns before the drawer closes, so the drawer stays open.
        NavDrawerItem item = (NavDrawerItem) parent.getAdapter().getItem(position);
        if (item == null || !item.isClickable())
            return;
        // The drawer closes before the row's action runs, so it is closed even when the action
        // opens a dialog or another screen, or does nothing.
        if (drawer.getDrawerLayout() != null)
            drawer.getDrawerLayout().closeDrawers();

        switch (item.getType()) {
            case UPDATE_APP:
            case RATE_THIS_APP:
                openStorePage(activity);
                break;
            case IN_APP_ACTION:
                InAppAction iaa = item.getInAppAction();
                if (iaa != null) {
                    // MainActivity handles the in-app action itself. From any other screen the
                    // billing flow is launched directly.
                    if (activity instanceof MainActivity)
                        ((MainActivity) activity).processInAppAction(iaa);
                    else
                        MainActivity.launchGooglePlayWithBilling(activity, iaa);
                }
                break;
            case UPDATE_CONTENT:
                activity.callOpenSync();
                break;
            case MANAGE_CONTENT:
                manageContent(activity);
                break;
            case YOUR_ACCOUNT:
                showAccount(activity);
                break;
            case ALERT_SETTINGS:
                showAlertSettings(activity);
                break;
            case GET_SUPPORT:
                // The support mail carries the install's details as its body, while the feedback
                // mail below starts empty.
                UBActivity.sendEmail(activity, activity.getString(R.string.support_email),
                        activity.getString(R.string.app_name) + ": " + activity.getString(R.string.support_subject),
                        getDeviceInfo(activity), null);
                break;
            case GIVE_FEEDBACK:
                UBActivity.sendEmail(activity, activity.getString(R.string.support_email),
                        activity.getString(R.string.app_name) + ": " + activity.getString(R.string.feedback_subject),
                        "", null);
                break;
            case SIGN_OUT:
                signOutOrIn(activity);
                break;
            case RESET_ALERTS:
                resetAlerts(activity);
                break;
            case ABOUT_US:
                // The suffix follows the app's country code, so for a code xx this opens the asset
                // xx-about.html.
                showAppInfo(activity, "-about.html");
                break;
            case UNBOUND_APPS:
                showAppInfo(activity, "-apps.html");
                break;
            default:
                break;
        }
    }

    // the app's page in the store (to update or rate it), in the store app or else the browser
    private static void openStorePage(UBActivity activity) {
        String pkg = activity.getPackageName();
        try {
            // The market: scheme needs a store app. Without one, the https page is tried in a
            // browser, and without a browser either, the user gets a message.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException e2) {
                UBActivity.showMessageDialog(activity, activity.getString(R.string.no_app_for_link), null);
            }
        }
    }

    // what support needs to know about this install
    private static String getDeviceInfo(UBActivity activity) {
        // The details start after two blank lines and a "--" line, so they sit below whatever the
        // user writes.
        return "\n\n--\n" + activity.getString(R.string.app_name) + " " + UBActivity.getDisplayBuildString(activity)
                + "\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + ", Android " + android.os.Build.VERSION.RELEASE
                + "\nDevice: " + UBActivity.getDeviceID(activity);
    }

    // the content chooser of the account (the record pages' ubmc: link opens the same page); a check for new content follows
    private static void manageContent(final UBActivity activity) {
        // A connection type of -1 means no connection, and the page needs one, so only the
        // no-connection dialog shows.
        if (UBActivity.getConnectionType(activity) == -1) {
            UBActivity.getNoConnectionDialog(activity).show();
            return;
        }
        PropsLoader props = PropsLoader.getProperties(activity);
        // The content sync runs on every dismissal, whether or not the user changed anything on
        // the page.
        UBActivity.showWebDialog(activity, props.getBaseUrl(activity) + "apis/mobile?ck=" + props.getCustomerKey(),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.callOpenSync(true, null);
                    }
                });
    }

    // the account page; a key it hands back (after a sign-in on it) replaces the stored one
    private static void showAccount(final UBActivity activity) {
        if (UBActivity.getConnectionType(activity) == -1) {
            UBActivity.getNoConnectionDialog(activity).show();
            return;
        }
        PropsLoader props = PropsLoader.getProperties(activity);
        String url = props.getBaseUrl(activity) + UBActivity.getMainServletName() + "/account?ck=" + props.getCustomerKey();
        // On tablets the dialog keeps its default style; on phones it uses the large dialog style.
        final Dialog dialog = UBActivity.getTabMode() ? new Dialog(activity) : new Dialog(activity, R.style.large_dialog_style);
        MainActivity.showSignInDialog(activity, dialog, url, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A null or empty reply stores nothing, but the dialog is still dismissed.
                String json = (String) msg.obj;
                if (json != null && json.length() > 0) {
                    try {
                        // optString gives "" when the reply has no customer_key, and an empty key
                        // leaves the stored key as it is.
                        String key = new JSONObject(json).optString("customer_key", "");
                        if (key.length() > 0) {
                            PropsLoader p = PropsLoader.getProperties(activity);
                            p.setCustomerKey(activity, key);
                            p.save(activity);
                        }
                    } catch (JSONException e) {
                        // not an account reply: nothing to store
                    }
                }
                dialog.dismiss();
                return false;
            }
        }));
    }

    /**
     * Which alert groups show (a category's alerts, product alerts): a choice per group, kept as
     * hide_alert_type user settings that go to the server with the next settings sync.
     */
    private static void showAlertSettings(final UBActivity activity) {
        List<UBUserSetting> settings = UBGroupSettingsDB.getInstance(activity)
                .getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.alert.ordinal(), null);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> keys = new ArrayList<>();
        final ArrayList<Boolean> shown = new ArrayList<>();
        // The three lists come back index-aligned: names[i], keys[i] and shown[i] describe the
        // same group. A false result means no dialog.
        if (!UBActivity.getAlertsForAlertSettingsMenu(activity, settings, names, keys, shown, null, false))
            return;
        // The dialog edits checked, while shown keeps the starting state, so that Done can write
        // only the rows that changed.
        final boolean[] checked = new boolean[shown.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = shown.get(i);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_settings_title)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UBUserSettingsDB db = UBUserSettingsDB.getInstance(activity);
                        for (int i = 0; i < checked.length; i++) {
                            // Only changed rows are written, and the value is inverted: a group
                            // the user unchecks (hides) with key 12 becomes hide_alert_type "12" =
                            // "true". Cancel drops all edits.
                            if (checked[i] != shown.get(i)) {
                                db.addUserSetting(new UBUserSetting(UBUserSetting.UserSettingType.hide_alert_type.ordinal(),
                                        "" + keys.get(i), checked[i] ? "false" : "true"),
                                        UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
                            }
                        }
                        // This runs even when no row changed.
                        refreshAlerts(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // for alert testers: every dismissed alert and alert group shows again
    private static void resetAlerts(UBActivity activity) {
        UBUserSettingsDB db = UBUserSettingsDB.getInstance(activity);
        // This is a new list, so adding the group settings leaves the list the DB returned as it
        // was.
        List<UBUserSetting> hidden = new ArrayList<>(db.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.hide_alert.ordinal(), null));
        hidden.addAll(db.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.hide_alert_type.ordinal(), null));
        // The deletions are marked for a later sync, so the server also learns that the alerts
        // show again.
        db.deleteMultipleUserSettings(hidden, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        refreshAlerts(activity);
    }

    private static void refreshAlerts(UBActivity activity) {
        // The alerts are rebuilt from the group settings first. The settings sync runs only when
        // the host is MainActivity.
        UBAlertsDB.copyAlertsFromGroupSettings(activity);
        if (activity instanceof MainActivity)
            ((MainActivity) activity).callSyncSettings();
    }

    /**
     * Signs out (after a confirmation): the key and the content go, and the app starts again at
     * its sign-in. While previewing, this row signs in instead, on the onboarding page.
     */
    private static void signOutOrIn(final UBActivity activity) {
        // While previewing, there is no account to sign out of, so this row opens the sync screen
        // to sign in instead.
        if (PropsLoader.getProperties(activity).getSignInFlag() == OnBoardingWebView.SignInFlag.previewing) {
            UBActivity.openSyncActivity(activity, true, true, true, false);
            return;
        }
        UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.sign_out_confirm),
                activity.getString(R.string.settings_title_sign_out),
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // This runs only from the option button; cancel passes no handler.
                        UBActivity.deleteContentAndRestart(null, activity);
                        return false;
                    }
                }), null);
    }

    // one of the app's own pages (assets <country_code><suffix>) in a dialog
    private static void showAppInfo(UBActivity activity, String suffix) {
        RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.app_info_rl, null);
        RelativeLayout progRL = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
        // The progress wheel shows from the start; AppInfoView is handed it along with the page.
        progRL.setVisibility(View.VISIBLE);
        new AppInfoView(activity, (WebView) rl.findViewById(R.id.wv), (TextView) rl.findViewById(R.id.tv), progRL,
                "file:///android_asset/" + activity.getString(R.string.country_code) + suffix);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        // On phones the dialog fills the screen. This is set after setContentView, and on tablets
        // the dialog keeps its default size.
        if (!UBActivity.getTabMode()) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
        dialog.show();
    }
}
