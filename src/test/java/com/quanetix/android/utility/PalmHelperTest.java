package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanetix.android.LoopbackServer;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.SyncStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PalmHelperTest {

    private LoopbackServer server;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer("line one\nline two".getBytes());
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void readUrlGivesTheLinesOrNothing() {
        assertEquals("line one\nline two\n", PalmHelper.readUrl(new SyncStatus(), server.url("/ok")));
        assertEquals("", PalmHelper.readUrl(new SyncStatus(), server.url("/empty")));
        assertEquals("", PalmHelper.readUrl(null, server.url("/fail")));
    }

    @Test
    public void readBinaryUrlFillsTheBufferAfterItsStart() {
        byte[] buf = new byte[40];
        int n = PalmHelper.readBinaryUrl(server.url("/ok"), buf, 2, buf.length, new SyncStatus());
        assertEquals(17, n);
        assertEquals("line one\nline two", new String(buf, 2, n));
        assertEquals(0, PalmHelper.readBinaryUrl(server.url("/fail"), buf, 0, buf.length, new SyncStatus()));
        assertEquals(0, PalmHelper.readBinaryUrl(server.url("/empty"), buf, 0, buf.length, new SyncStatus()));
    }

    @Test
    public void postsSendFormEncodedValues() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("co", "1,2,3|10000,0,7");
        assertEquals("OK co=1%2C2%2C3%7C10000%2C0%2C7", HttpConnectivity.httpPost(server.url("/echo"), params));
        assertEquals("", HttpConnectivity.httpPost(server.url("/fail"), params));
        assertEquals("OK {\"a\":1}", PalmHelper.readPost(server.url("/echo"), "{\"a\":1}"));
        assertEquals("", PalmHelper.readPost(server.url("/fail"), "{}"));
    }

    @Test
    public void readsWholeBinaryBodies() {
        assertEquals("line one\nline two", new String(HttpConnectivity.readByteArrayFromURL(server.url("/ok"))));
        assertTrue(HttpConnectivity.readByteArrayFromURL(server.url("/fail")).length == 0);
    }
}
