package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsViewedItemsNewestFirstUntilCleared() throws Exception {
        HistoryDB history = HistoryDB.getInstance(ctx);
        Citation first = new Citation(30100001, "First");
        Citation second = new Citation(30100002, "Second");
        history.addSavable(first, false);
        // The 5 ms sleeps give each add a distinct time, and the newest-first order depends on
        // that.
        Thread.sleep(5);
        history.addSavable(second, false);
        Thread.sleep(5);
        // Adding first again moves it to the front rather than adding a second entry.
        history.addSavable(first, false);
        // getList reflects the stored rows only after refresh.
        history.refresh();
        assertEquals(Arrays.asList(new FavMedRecord(ctx, first), new FavMedRecord(ctx, second)), history.getList());

        history.removeAll();
        history.refresh();
        assertTrue(history.getList().isEmpty());
    }

    @Test
    public void savedSearchKeepsItsQuery() throws Exception {
        SearchData search = new SearchData(new String[]{"keywords", "st", "language"},
                new String[]{"heart failure", "M", "english"}, 0);
        search.setTitle("Heart failure");
        FavoritesDB favs = FavoritesDB.getInstance(ctx);
        favs.addSavable(search, true);
        favs.refresh();

        SearchData saved = (SearchData) favs.getFavMedRecord(search.getKeyString()).getMedlineSavable();
        // Same base and key on both sides, so any difference in the URL comes from the stored
        // query.
        assertEquals(search.getURL("app/", "sample1"), saved.getURL("app/", "sample1"));
        assertEquals("Heart failure", saved.getDisplayString());
    }
}
