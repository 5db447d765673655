package com.quanetix.android.drawer;

import com.quanetix.android.billing.InAppAction;

/**
 * One row of the navigation drawer: its title, icon (-1 for none) and what it does (its type).
 */
public class NavDrawerItem {

    // what a row is or does, from the top of the drawer down
    public enum DrawerType {
        TOP_BANNER,         // the app's banner
        HEADER,             // a section title
        UPDATE_APP,         // a newer version of the app is out
        IN_APP_ACTION,      // the store's offer
        UPDATE_CONTENT,     // sync the content now
        MANAGE_CONTENT,     // choose the content kept on the device
        YOUR_ACCOUNT,       // the account page
        ALERT_SETTINGS,     // which alerts show
        GET_SUPPORT,        // mail to support
        GIVE_FEEDBACK,      // mail feedback
        RATE_THIS_APP,      // the app's page in the store
        SIGN_OUT,           // sign out (or in, while previewing)
        RESET_ALERTS,       // show every dismissed alert again (alert testers)
        ABOUT_US,           // about the app
        UNBOUND_APPS,       // the other editions
        APP_VERSION         // the app's version
    }

    private final String title;
    /**
     * A layout resource id. NavDrawerListAdapter shows an icon only when this is greater than 0,
     * so the -1 meaning none hides it.
     */
    private final int icon;
    private final DrawerType type;
    private boolean hasBadge = false;
    /**
     * Turns the title bold and red.
     */
    private boolean boldRedFont = false;
    private InAppAction inAppAction = null;

    public NavDrawerItem(String title, int icon, DrawerType type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public DrawerType getType() {
        return type;
    }

    public boolean getHasBadge() {
        return hasBadge;
    }

    public void setHasBadge(boolean hasBadge) {
        this.hasBadge = hasBadge;
    }

    public boolean getBoldRedFont() {
        return boldRedFont;
    }

    public void setBoldRedFont(boolean boldRedFont) {
        this.boldRedFont = boldRedFont;
    }

    public InAppAction getInAppAction() {
        return inAppAction;
    }

    public void setInAppAction(InAppAction inAppAction) {
        this.inAppAction = inAppAction;
    }

    // banners, headers and the version only show; the other rows act when tapped
    public boolean isClickable() {
        // NavDrawerListAdapter.isEnabled returns this, so rows that are not clickable take no
        // taps.
        return type != DrawerType.TOP_BANNER && type != DrawerType.HEADER && type != DrawerType.APP_VERSION;
    }
}
