package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDBTest {

    @After
    public void reset() {
        // Dropped after each test so the next one opens a fresh instance.
        SearchHistoryDB.resetInstance();
    }

    @Test
    public void keepsEachTermOnceNewestFirst() throws Exception {
        SearchHistoryDB db = SearchHistoryDB.getInstance(RuntimeEnvironment.getApplication());
        // Surrounding spaces are trimmed, so " asthma " and "asthma" count as one term.
        db.addSearchTerm(" asthma ");
        // The sleeps give each term a distinct time for newest-first order.
        Thread.sleep(5);
        db.addSearchTerm("heart failure");
        Thread.sleep(5);
        db.addSearchTerm("asthma");

        assertEquals(2, db.getNumSearchTermsInDB());
        assertEquals(Arrays.asList("asthma", "heart failure"), db.getSearchTerms());

        db.deleteTableContents();
        assertEquals(0, db.getSearchTerms().size());
    }
}
