package com.quanetix.android.sync;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

/**
 * Plays several installs of the app, signed in to the stand-in's sample account, in one test:
 * each install has its own device id and its own saved-items databases, put aside while another
 * install runs.
 */
final class Installs {

    private static final String[] STORES = {"favorites", "notes", "history"};

    private final Context context;
    private final File dir;
    /**
     * The suffix keeps device ids from one run apart from those of another run.
     */
    private final String run = Long.toHexString(System.nanoTime());
    private String current;

    Installs(Context context) throws Exception {
        this.context = context;
        dir = new File(UBActivity.getAppPrivateDataDir(context));
        PropsLoader props = PropsLoader.getProperties(context);
        props.setProperty(PropsLoader.Property.base_url, StubServer.start().baseUrl());
        props.setProperty(PropsLoader.Property.customer_key, "sample1");
    }

    /** Switches to the named install (a new one starts with no saved items). */
    void use(String name) {
        // The current install's stores are put aside before the named one's are moved in. In the
        // other order, the two sets of files would mix.
        if (current != null)
            move(dir, new File(dir, "install-" + current));
        move(new File(dir, "install-" + name), dir);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, name + "-" + run);
        // The sync singletons are dropped so that they reopen the databases just moved in and pick
        // up the new device id.
        SyncFavorites.resetInstance();
        SyncNotes.resetInstance();
        current = name;
    }

    /**
     * Only files whose names start with a store name move, and every other file is shared by all
     * installs. A missing source directory is a new install with nothing to move. A failed rename
     * fails the test.
     */
    private static void move(File from, File to) {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null)
            return;
        for (File f : files)
            for (String store : STORES)
                if (f.getName().startsWith(store))
                    assertTrue(f.renameTo(new File(to, f.getName())));
    }

    /** Runs a sync that reports to a Handler when done, and waits for it. */
    static void await(Consumer<Handler> sync) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Every send reaches sendMessageAtTime. Catching it here counts down on the sync's own
        // thread without idling the main looper, and the message itself is dropped.
        sync.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                done.countDown();
                return true;
            }
        });
        assertTrue("sync did not finish", done.await(60, TimeUnit.SECONDS));
    }
}
