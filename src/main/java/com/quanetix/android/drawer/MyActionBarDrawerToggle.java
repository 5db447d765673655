package com.quanetix.android.drawer;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.view.BadgeDrawerToggle;

/**
 * The home screen's drawer toggle: the drawer's icon with its badge, and the descriptions read
 * out as the drawer opens and closes. NavDrawer makes one per drawer and listens through it.
 */
public class MyActionBarDrawerToggle extends BadgeDrawerToggle {

    /**
     * Adds nothing to BadgeDrawerToggle; every argument is passed on unchanged.
     */
    public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerIconRes,
                                   int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerIconRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
