package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    private Application app;
    private String base;
    private String dataDir;
    /**
     * Every message the services send to a client ends up here, on the main looper.
     */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        base = StubServer.start().baseUrl();
        PropsLoader props = PropsLoader.getProperties(app);
        props.setProperty(PropsLoader.Property.base_url, base);
        props.setCustomerKey(app, "sample1");
        dataDir = UBActivity.getDataDir(app);
    }

    private Messenger client() {
        // A copy is kept because the looper recycles the message after dispatch.
        return new Messenger(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
    }

    // binds the service the way the screens do, and idles until it reports that it is done
    private Message bindAndWait(Class<?> service, android.os.IBinder binder, ServiceConnection conn) throws Exception {
        // The binder is registered so that bindService hands the service's own binder to the
        // connection. That is how the screens reach it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
        app.bindService(new Intent(app, service), conn, 0);
        // The wait is bounded to 1500 rounds of 20 ms, about 30 s. Each idle delivers messages the
        // service posted from its worker threads. A message with what 2 ends the wait.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages)
                if (m.what == 2)
                    return m;
            Thread.sleep(20);
        }
        throw new AssertionError("the service never finished");
    }

    @Test
    public void syncServiceRunsToTheEndForItsClient() throws Exception {
        Profile profile = new Profile(app, "sample1");
        profile.getProfileDataFromWeb(app, base);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        Message done = bindAndWait(SyncService.class, service.onBind(new Intent()),
                new SyncServiceConnection(client(), profile, dataDir, base));

        // arg1 0 on the last message means the sync ran to the end.
        assertEquals(0, done.arg1);
        boolean text = false, progress = false;
        for (Message m : messages) {
            text |= m.what == SyncService.MSG_SET_SYNC_TEXT;
            // The progress must have reached 100 within a phase at least once.
            progress |= m.what == SyncService.MSG_SET_PROGRESS_IN_PHASE && m.arg1 == 100;
        }
        assertTrue(text && progress);
        assertTrue(new File(dataDir + ResourceDB.DB_NAME).exists());
        assertEquals(4, CategoriesDB.getCategoriesDB(app).getNumCats());
        assertTrue(new File(dataDir + SyncCat.getDBNAME("Journal Digest", PropsLoader.getCreatorId(app)) + ".pdb").exists());
        // the whole Palm database that the handbook's index merges
        assertTrue(new File(dataDir + SyncCat.getDBNAME("Field Guide", PropsLoader.getCreatorId(app)) + ".pdb").exists());
    }

    @Test
    public void updateServiceDownloadsACategoryThatCategoriesDBMovesIn() throws Exception {
        Profile profile = new Profile(app, "sample1");
        profile.getProfileDataFromWeb(app, base);
        Profile.setCatsAndJournals(app, profile.getProfileString(),
                new CatsSyncDB(app, dataDir, PropsLoader.getCreatorId(app), app.getPackageName()));

        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        UpdateServiceConnection conn = new UpdateServiceConnection(client(), "sample1", PropsLoader.getCreatorId(app), dataDir, base);
        conn.setActivityIsActive(false);    // the home screen is not showing: it moves the file in later
        // No file is moved in while the activity is inactive, so the download stays in the loading
        // directory.
        bindAndWait(UpdateService.class, service.onBind(new Intent()), conn);

        HashMap<Integer, Boolean> clickable = new HashMap<>();
        // Status 1 means the download is in the loading directory but not yet moved in.
        assertEquals(Integer.valueOf(1), CategoriesDB.getCategoriesDB(app).getCatDownloadStatuses(clickable).get(101));
        assertTrue(new File(UBActivity.getLoadingDir(dataDir) + "101.db").exists());

        assertTrue(CategoriesDB.getCategoriesDB(app).moveFromLoadingDir(app, "101"));
        // Once the file is moved in, the status becomes 2 and the category is clickable with a
        // record to read.
        assertEquals(Integer.valueOf(2), CategoriesDB.getCategoriesDB(app).getCatDownloadStatuses(clickable).get(101));
        assertEquals(Boolean.TRUE, clickable.get(101));
        assertNotNull(CategoriesDB.getCategoriesDB(app).getSQLiteRec(101));
    }
}
