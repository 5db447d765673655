package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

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
        // a forced sync that the server refuses keeps what is saved here
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "nobody");
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(true, h));
        favs.refresh();
        assertTrue(favs.getList().contains(new FavMedRecord(ctx, citation)));
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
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

    @Test
    public void aRecordFavoriteKeepsItsCategoryOnAFreshInstallSoItsRemovalThereReachesTheOthers() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Installs installs = new Installs(ctx);
        FavoritesDB favs = FavoritesDB.getInstance(ctx);
        // the handbook as a fresh install's content sync leaves it: listed, its file still to come
        ContentCategory handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 0);
        FavMedRecord warfarin = new FavMedRecord(ctx, Record.createRecord(ctx, "5004", handbook, "Warfarin"));

        installs.use("a");
        favs.addSavable(warfarin.getRecord(), true);
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(true, h));

        // a fresh install gets the favorite before its category, then the handbook as the content sync lists it
        installs.use("b");
        SampleCategories.remove(ctx, SampleCategories.HANDBOOK);
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(true, h));
        SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 0);
        favs.refresh();
        assertTrue(favs.getList().contains(warfarin));
        favs.removeRecord(warfarin);
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(false, h));

        installs.use("a");
        Installs.await(h -> SyncFavorites.getSyncFavorites(ctx).sync(false, h));
        favs.refresh();
        assertFalse(favs.getList().contains(warfarin));
    }
}
