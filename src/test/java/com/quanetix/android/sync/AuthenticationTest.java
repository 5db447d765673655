package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.AppHost;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    /** Registers Sam Reader against the server at base, as the registration form does, and gives the reply. */
    private static Message register(UBActivity activity, String base) {
        PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.base_url, base);
        final Message[] reply = new Message[1];
        new Authentication(activity, base, "Sam", "Reader", "reader@example.org", "nurse",
                new Handler(Looper.getMainLooper(), m -> { reply[0] = Message.obtain(m); return true; })).run();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void registrationOverHttpsGivesTheAccountsKeyAndProfile() throws Exception {
        UBActivity activity = Robolectric.buildActivity(AppHost.Screen.class).create().get();
        PropsLoader.resetInstance();
        Message reply = register(activity, StubServer.start().baseUrl());

        assertEquals(0, reply.arg1);
        assertEquals("sample1", ((Profile) reply.obj).getCustomerKey());
        assertEquals(Profile.Result.OK, ((Profile) reply.obj).getResult());
    }

    @Test
    public void registrationWithTheServerUnreachableReportsNoConnection() throws Exception {
        UBActivity activity = Robolectric.buildActivity(AppHost.Screen.class).create().get();
        PropsLoader.resetInstance();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Message reply = register(activity, "https://127.0.0.1:" + closedPort + "/");

        assertEquals(1, reply.arg1);
        assertEquals(activity.getString(R.string.no_connection_short_msg), reply.obj);
    }
}
