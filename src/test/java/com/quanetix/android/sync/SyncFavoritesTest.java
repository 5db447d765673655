package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyncFavoritesTest {

    @Test
    public void favoritesAndTagsReachAnotherInstallAndRemovalsFollow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Installs installs = new Installs(ctx);
        FavoritesDB favs = FavoritesDB.getInstance(ctx);
        Citation citation = new Citation(30100001, "Timing of anticoagulation");
        SearchData search = new SearchData("keywords=anticoagulation&st=M");

        installs.use("a");
        favs.addSavable(citation, true);
        favs.addSavable(search, true);
        favs.addTagsToDB(citation, Collections.singletonList("stroke"), true);
        // the content sync forces an initial favorites sync
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(true, h));

        installs.use("b");
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(true, h));
        favs.refresh();
        assertTrue(favs.getList().contains(new FavMedRecord(ctx, citation)));
        assertTrue(favs.getList().contains(new FavMedRecord(ctx, search)));
        assertEquals(Collections.singletonList("stroke"), favs.getTagsForSavable(citation));

        favs.removeSavable(citation);
        favs.removeRecFromAllTags(citation);
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(false, h));

        installs.use("a");
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(false, h));
        favs.refresh();
        assertFalse(favs.getList().contains(new FavMedRecord(ctx, citation)));
        assertTrue(favs.getList().contains(new FavMedRecord(ctx, search)));
    }
}
