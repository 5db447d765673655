package com.quanetix.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quanetix.android.GCMIntentService;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // A fresh props instance, so no base_url from another test survives.
        PropsLoader.resetInstance();
        PropsLoader props = PropsLoader.getProperties(app);
        props.setProperty(PropsLoader.Property.base_url, server.baseUrl());
        // The server files tokens by customer key, so the token below is looked up under
        // "sample1".
        props.setCustomerKey(app, "sample1");
    }

    @Test
    public void tokenRegistrationReachesTheServer() {
        assertTrue(GCM.registerWithServer(app, "token-of-this-install"));
        assertTrue(server.pushTokens("sample1").contains("token-of-this-install"));
    }

    @Test
    public void messageActsByItsAction() {
        final List<Integer> got = new ArrayList<>();
        // The handler runs on the main looper, so nothing reaches got until that looper is idled.
        GCM.registerMessageHandler(new Handler(Looper.getMainLooper(), m -> got.add(m.what)));
        GCMIntentService.testMessage(app, "Your favorites changed", GCMIntentService.NotificationAction.SYNC_FAVS);
        // Without this idle, the posted message never runs and got.get(0) fails.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so the handler and got do not outlive this test.
        GCM.unregisterMessageHandler();

        // The message's what carries the action's ordinal.
        assertEquals(GCMIntentService.NotificationAction.SYNC_FAVS.ordinal(), (int) got.get(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 12 and its text sits in extras under "android.text".
        assertEquals("Your favorites changed",
                shadowOf(nm).getNotification(12).extras.getString("android.text"));
    }
}
