/*
 * Receives the broadcast sent back by the system chooser after the user picks a share target, and
 * logs an analytics event only when the share intent was tagged with source "GRASP". The origin
 * extra picks the analytics view, the chosen component's package is resolved to its app label
 * through the PackageManager, and that label is normalized into an event label. The event label is
 * passed to the UBAndroid application object's logging method. Nothing happens when the
 * application context is not a UBAndroid instance.
 */
package com.quanetix.android.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quanetix.android.UBAndroid;

public class ApplicationSelectorReceiver extends BroadcastReceiver {

    /***************************************************
     *
     * VARIABLES
     *
     ***************************************************/
    public static final String EXTRA_SHARE_SOURCE = "SHARE";
    public static final String EXTRA_SHARE_SOURCE_GRASP_VALUE = "GRASP";
    public static final String EXTRA_GRASP_SHARE_ORIGIN = "EXTRA_GRASP_SHARE_ORIGIN";
    private static final String TAG = "APPLICATION_SELECTOR_RECEIVE";

    /***************************************************
     *
     * BROADCASTRECIEVER METHODS...
     *
     ***************************************************/
    @Override
    public void onReceive(Context context, Intent intent) {

        UBAndroid uba;

        // The logging call lives on the application object, so any other application type returns
        // early with no effect.
        if (context.getApplicationContext() instanceof UBAndroid) {
            uba = ((UBAndroid) context.getApplicationContext());
        } else {
            return;
        }

        if (intent.hasExtra(EXTRA_SHARE_SOURCE)){

            //determine whether share came from GRASP, and if so send the analytics event
            if (intent.getStringExtra(EXTRA_SHARE_SOURCE).equals(EXTRA_SHARE_SOURCE_GRASP_VALUE)){

                UBAndroid.AnalyticsView cView;
                // Only the exact origin "study" selects grasp_study; a missing origin or any other
                // value falls back to grasp_deckinfo.
                if(intent.getStringExtra(EXTRA_GRASP_SHARE_ORIGIN) != null &&
                    intent.getStringExtra(EXTRA_GRASP_SHARE_ORIGIN).equals("study")) {
                    cView = UBAndroid.AnalyticsView.grasp_study;
                } else {
                    cView = UBAndroid.AnalyticsView.grasp_deckinfo;
                }

                //get the label for the app chosen by the user
                String appChosenLabel = "";
                if (intent.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT))
                {
                    try {
                        // Any failure here, such as an unknown package or an extra of another
                        // type, is swallowed by the catch and leaves the label empty.
                        ComponentName cn = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
                        PackageManager pm = context.getPackageManager();
                        if (cn != null)
                            appChosenLabel = (String)pm.getApplicationLabel(pm.getApplicationInfo(cn.getPackageName(), PackageManager.GET_META_DATA));
                    } catch (Exception e) {
                        //suppress errors, a default appChosenLabel has been set
                    }
                }

                //generate the event label
                String eventLabel = appChosenLabel.toLowerCase().replaceAll("\\s+","_"); // event labels use underscores instead of spaces

                // The label is lowercased and runs of whitespace become underscores before
                // matching, so "Messages" becomes "messages" and maps to "sms", while "My App"
                // stays "my_app". An empty label falls through unchanged.
                switch(eventLabel){
                    case "twitter": eventLabel = "twitter"; break;
                    case "messages": eventLabel = "sms"; break;
                    case "gmail": eventLabel = "email"; break;
                    case "facebook": eventLabel = "fb"; break;
                    default: break;
                }

                // For example "sms" becomes "share-sms", and an unresolved app gives just
                // "share-".
                eventLabel = "share-" + eventLabel;

                //send event
                uba.logFirebaseAnalyticsEvent(cView, eventLabel, this.getClass().getSimpleName(),"");
            }
        }
    }
}
