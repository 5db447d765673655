package com.quanetix.android.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.R;
import com.quanetix.android.AppHost;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The trial check at launch refuses an install that has no stored subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class TrialsTest {

    private AppHost.Screen activity;
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m)));

    @Before
    public void setUp() {
        PropsLoader.resetInstance();
        Billing.resetInstance();
        activity = Robolectric.buildActivity(AppHost.Screen.class).setup().get();
        // a signed-in install: its properties (and so the app folder) exist
        PropsLoader.getProperties(activity).save(activity);
        Billing.init(activity, true, null);
        // Idles so work posted by init ends before each test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRefusedAsTrialGone() {
        assertEquals(1, replies.size());
        assertEquals(Trials.PurchaseStatus.error.ordinal(), replies.get(0).what);
        assertEquals(activity.getString(R.string.query_purchase_fail_reason_6), replies.get(0).obj);
    }

    @Test
    public void offlineStartWithNoStoredSubscriptionsIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the device read as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Trials.getInstance(activity).processTrialStatus(activity, handler, null, Billing.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertRefusedAsTrialGone();
    }

    @Test
    public void emptyPurchaseServiceReplyWithNoStoredSubscriptionsIsRefused() {
        // An empty reply from the purchase service is treated as no subscriptions.
        Trials.getInstance(activity).processGIAPSJSON(activity, "", handler, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertRefusedAsTrialGone();
    }
}
