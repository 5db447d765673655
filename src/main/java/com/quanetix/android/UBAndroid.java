package com.quanetix.android;

import android.app.Application;

import com.quanetix.android.utility.Logr;

/**
 * The app's Application. Analytics events go to the app's own log; no analytics service runs.
 */
public class UBAndroid extends Application {

    private static final String ANALYTICS_TAG = "ub-analytics";

    public enum AnalyticsView {
        iap_view, in_app_billing, iap_trial,
        grasp_study, grasp_deckinfo
    }

    public void logFirebaseAnalyticsEvent(AnalyticsView view, String label, String source, String extra) {
        Logr.i(ANALYTICS_TAG, view.name() + "|" + label + "|" + source + "|" + extra);
    }
}
