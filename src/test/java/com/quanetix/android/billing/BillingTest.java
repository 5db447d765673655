package com.quanetix.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import stubserver.StubServer;

/** The store with no Play store on the device: it answers unpaid, and its callers hear so. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private AppHost.Screen activity;
    private final List<Message> replies = new ArrayList<>();
    /**
     * Copied because the looper recycles each message after dispatch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m)));

    @Before
    public void setUp() {
        PropsLoader.resetInstance();
        Billing.resetInstance();
        activity = Robolectric.buildActivity(AppHost.Screen.class).setup().get();
    }

    private void waitForReply() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s. It returns quietly on timeout, so the asserts
        // after it report a missing reply.
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void setUpWithoutPlayStoreAnswersUnpaid() throws Exception {
        Billing.init(activity, true, handler);
        waitForReply();
        assertEquals(1, replies.size());
        Billing billing = Billing.getInstance();
        assertEquals(Billing.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, billing.getBillingResponseResult());
        assertFalse(billing.getMostRecentPurchaseDataAndSignature(new StringBuilder(), new StringBuilder()));

        replies.clear();
        billing.queryPurchasedItems(activity, handler);
        waitForReply();
        assertEquals(2, replies.get(0).what);
        assertEquals(activity.getString(R.string.query_purchase_fail_reason_2), replies.get(0).obj);
    }

    @Test
    public void storeActionsWithoutPlayPricesOrServerGiveNone() throws Exception {
        // No handler: init sends nothing here, and replies stays empty for the calls below.
        Billing.init(activity, true, null);
        PropsLoader props = PropsLoader.getProperties(activity);

        // Set after init; getInAppActions reads the server address when called.
        props.setProperty(PropsLoader.Property.base_url, StubServer.start().baseUrl());
        Billing.getInstance().getInAppActions(activity, handler);
        waitForReply();
        assertEquals(2, replies.get(0).arg1);
        assertTrue(replies.get(0).getData().getParcelableArrayList("ACTION_LIST").isEmpty());

        replies.clear();
        // A local port the test expects to refuse the connection, so the call fails and arg1 is 1.
        props.setProperty(PropsLoader.Property.base_url, "http://127.0.0.1:9/");
        Billing.getInstance().getInAppActions(activity, handler);
        waitForReply();
        assertEquals(1, replies.get(0).arg1);
    }
}
