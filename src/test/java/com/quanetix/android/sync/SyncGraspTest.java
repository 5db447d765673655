package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncGraspTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deckFileIsDownloadedOncePerVersion() throws Exception {
        String base = StubServer.start().baseUrl();
        PropsLoader.resetInstance();
        PropsLoader props = PropsLoader.getProperties(ctx);
        props.setProperty(PropsLoader.Property.base_url, base);
        props.setProperty(PropsLoader.Property.customer_key, "sample1");
        Profile profile = new Profile(ctx, "sample1");
        profile.getProfileDataFromWeb(ctx, base);
        assertTrue(new ResSyncDB(ctx, UBActivity.getDataDir(ctx), base, "sample1", PropsLoader.getCreatorId(ctx),
                UBActivity.getPartnerId(ctx), false).syncResources(new SyncStatus(), profile.getProfileString()));
        // the flashcards resource names the deck file: extra "graspdecks^Flashcards"
        File deckFile = new File(UBActivity.getDataDir(ctx) + "graspdecks.db");
        SyncGrasp syncGrasp = new SyncGrasp(base, "sample1", PropsLoader.getCreatorId(ctx));

        run(syncGrasp);
        assertEquals(6, countCards(deckFile));
        String version = props.getGraspVersion();
        assertFalse(version.isEmpty());
        // a new version whose download fails keeps the decks and the version that are here
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new SyncGrasp("https://127.0.0.1:" + closedPort + "/", "sample1", PropsLoader.getCreatorId(ctx))
                .downloadGraspDBASync(ctx, "unreachable");
        assertEquals(6, countCards(deckFile));
        assertEquals(version, props.getGraspVersion());

        assertTrue(deckFile.delete());
        run(syncGrasp);
        assertFalse(deckFile.exists());

        subscribe(true, "dk502"); // a new subscription gives the account a new deck version
        try {
            run(syncGrasp);
            assertEquals(9, countCards(deckFile));
            assertFalse(version.equals(props.getGraspVersion()));
        } finally {
            subscribe(false, "dk502");
        }
    }

    private void run(SyncGrasp syncGrasp) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        syncGrasp.downloadGraspDB(ctx, handler(done));
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private void subscribe(boolean on, String deckKey) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        com.quanetix.android.flashcards.SyncGrasp.getInstance(ctx).subscribeToggle(on, deckKey, handler(done));
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private static Handler handler(CountDownLatch done) {
        HandlerThread thread = new HandlerThread("grasp");
        thread.start();
        return new Handler(thread.getLooper(), m -> {
            done.countDown();
            thread.quit();
            return true;
        });
    }

    private static long countCards(File deckFile) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(deckFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "cards");
        } finally {
            db.close();
        }
    }
}
