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
        grasp_study, grasp_deckinfo,
        druginteractions_view, drugeffects_view,
        category_view, alertcenter_view, alertdismissal, alerttapped, settings, ob_slide,
        medline_view, medline_share, note_created, favorite_btn, recents_view,
        search_fulltext, grasp_cardfromrecord
    }

    // the app's set-up before any screen: the logs go to the data folder's logr/
    @Override
    public void onCreate() {
        super.onCreate();
        Logr.init(UBActivity.getDataDir(this));
    }

    /**
     * Writes one log line "view|label|source|extra" under the ub-analytics tag. A null label,
     * source or extra shows as the text "null", since string concatenation writes it that way.
     */
    public void logFirebaseAnalyticsEvent(AnalyticsView view, String label, String source, String extra) {
        Logr.i(ANALYTICS_TAG, view.name() + "|" + label + "|" + source + "|" + extra);
    }
}
