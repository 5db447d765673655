package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void countsAreSentAndClearedOnlyWhenTheServerTakesThem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        Statistics stats = new Statistics();
        stats.incrementRecCount(ctx, 101, 5001);
        stats.incrementRecCount(ctx, 101, 5001);
        stats.incrementMediaStat(ctx, 101, 3, 5001, Statistics.MediaType.pdf.name(), "leaflet");

        // refused for an unknown account: the counts are kept
        stats.send(ctx, server.baseUrl(), "nobody", "ubsm", 42);
        stats.send(ctx, server.baseUrl(), "sample1", "ubsm", 42);
        List<String> posted = server.statistics("sample1");
        // The row reads category 101, record 5001, counted twice. The trailing row carries the 42
        // passed to send.
        assertTrue(posted.toString(), posted.contains("srs:101,5001,2|10000,0,42"));
        assertTrue(posted.toString(), posted.contains("ms:101,3,5001,pdf,leaflet,1"));

        // once taken, only the milestone row is left to send
        stats.send(ctx, server.baseUrl(), "sample1", "ubsm", 43);
        posted = server.statistics("sample1");
        // After the counts were taken, this send's srs line holds only the trailing row, now with
        // 43.
        assertEquals("srs:10000,0,43", posted.get(posted.size() - 2));
    }
}
