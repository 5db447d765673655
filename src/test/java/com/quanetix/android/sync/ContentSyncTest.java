package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    private Context ctx;
    private String base;
    private String dataDir;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        base = StubServer.start().baseUrl();
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.base_url, base);
        dataDir = UBActivity.getDataDir(ctx);
    }

    private Profile profile(String key) {
        Profile p = new Profile(ctx, key);
        p.getProfileDataFromWeb(ctx, base);
        return p;
    }

    @Test
    public void profileGivesTheAccountsCategoriesAndBadges() {
        assertEquals(Profile.Result.BAD_KEY, profile("nobody").getResult());

        Profile p = profile("sample1");
        assertEquals(Profile.Result.OK, p.getResult());
        CatsSyncDB cats = new CatsSyncDB(ctx, dataDir, PropsLoader.getCreatorId(ctx), ctx.getPackageName());
        Profile.setCatsAndJournals(ctx, p.getProfileString(), cats);

        HashMap<Integer, Boolean> current = new HashMap<>();
        HashMap<Integer, Integer> statuses = CategoriesDB.getCategoriesDB(ctx).getCatDownloadStatuses(current);
        assertEquals(4, CategoriesDB.getCategoriesDB(ctx).getNumCats());
        assertEquals(Integer.valueOf(0), statuses.get(101));   // to download
        assertEquals(Boolean.FALSE, current.get(101));          // not clickable before its download
        assertEquals("NONE", BadgePropsLoader.getProperties(ctx).getProperty("101"));
    }

    @Test
    public void protectedResourceOpensOnlyForItsDeviceAndKey() {
        ShadowBuild.setModel("Pixel 7 Pro"); // the user name that the request carries, spaces and all
        String profile = profile("sample1").getProfileString();
        ResSyncDB res = new ResSyncDB(RuntimeEnvironment.getApplication(), dataDir, base, "sample1",
                PropsLoader.getCreatorId(ctx), UBActivity.getPartnerId(ctx), false);
        assertTrue(res.syncResources(new SyncStatus(), profile));

        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        ResourceDB db = ResourceDB.getResourceDB(ctx);
        assertEquals("Clinical Handbook^Drug Interactions^Journal Digest",
                db.getResourceByType(ctx, "SRT").getExtra());
        // a resource of the EXR container is read from the container file
        assertTrue(db.getResourceByID(ctx, 1011).getBlobAsString().contains("Tap a category"));
        String clear = db.getResourceByID(ctx, 20001).getBlobAsString();
        assertTrue(clear, clear.contains("<"));

        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertNotEquals(clear, db.getResourceByID(ctx, 20001).getBlobAsString());
    }

    @Test
    public void journalIssueIsDownloadedAndItsCitationDecoded() throws Exception {
        String creator = PropsLoader.getCreatorId(ctx);
        CatsSyncDB cats = new CatsSyncDB(ctx, dataDir, creator, ctx.getPackageName());
        Profile.setCatsAndJournals(ctx, profile("sample1").getProfileString(), cats);
        assertTrue(cats.load(new SyncStatus(), base, "sample1"));

        DatabaseFile index = new DatabaseFile(SyncCat.getDBNAME("Journal Digest", creator), dataDir, creator, false, 0, "");
        assertEquals(2, index.getNumberOfRecords());
        JournalDB journal = new JournalDB(index.get(0).getRecordBytes(), dataDir, creator, false);
        assertEquals(7001, journal.getJournalID());
        CitationRecord cit = journal.getRecord(ctx, 0, new DeCompressor(), creator, "sample1");
        assertEquals("Early mobilisation after hip surgery: a ward audit", cit.getTitle());
        assertTrue(cit.getPage(ctx, "7001", "", 0, new DeCompressor(), cit.getTitle()).contains("Median stay"));
        // a journal category is installed once its journals are in
        assertEquals(Integer.valueOf(2),
                CategoriesDB.getCategoriesDB(ctx).getCatDownloadStatuses(new HashMap<>()).get(201));
    }
}
