package com.quanetix.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncGraspTest {

    @Test
    public void initialSyncFillsGraspDbWithSubscribedDecks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh instance, so base_url and customer_key are the only values this test depends on.
        PropsLoader.resetInstance();
        PropsLoader props = PropsLoader.getProperties(ctx);
        props.setProperty(PropsLoader.Property.base_url, StubServer.start().baseUrl());
        props.setProperty(PropsLoader.Property.customer_key, "sample1");
        // Reset so decks stored by another test cannot satisfy the checks below.
        GraspDatabaseHelper.resetInstance();

        CountDownLatch done = new CountDownLatch(1);
        // The callback runs on this thread's looper, so the test thread can block in await without
        // idling the main looper.
        HandlerThread thread = new HandlerThread("grasp-sync");
        thread.start();
        SyncGrasp.getInstance(ctx).sync(true, new Handler(thread.getLooper(), m -> {
            done.countDown();
            return true;
        }));
        // await returns false if sync never calls back within 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        thread.quit();

        GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(ctx);
        Deck deck = db.getDeck("dk501");
        assertEquals("Anticoagulant basics", deck.getName());
        assertEquals(6, deck.getFlashCards().size());
        assertEquals("Which vitamin reverses warfarin?",
                new String(deck.getFlashCards().get(5013).getQuestion().getData(), StandardCharsets.UTF_8));
        assertEquals("Higher ranges apply to some mechanical valves.",
                new String(db.getFlashcard(501, 5012).getNote().getData(), StandardCharsets.UTF_8));
        // dk502 is not subscribed, so sync stores nothing for it.
        assertNull(db.getDeck("dk502"));
        assertTrue(db.isGraspCategory(602));
        assertEquals(3, db.getGraspCourses().size()); // "Course" and the two served
        assertTrue(db.getLastSync() > 0);
        // Sync writes the screen name into props.
        assertEquals("samreader", props.getProperty(PropsLoader.Property.grasp_screenname, ""));
    }
}
