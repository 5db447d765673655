package com.quanetix.android.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class IndexManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ContentCategory handbook;

    @Before
    public void install() throws Exception {
        // Reset so install reads categories through a new instance.
        CategoriesDB.resetInstance();
        handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
    }

    @Test
    public void walksFromATabIntoASubIndexToARecord() {
        IndexManager im = new IndexManager();
        assertTrue(im.read(ctx, "Clinical Handbook", false, PropsLoader.getCreatorId(ctx)));
        assertEquals(2, im.getNumberOfTabs());
        assertEquals("Topics", im.getIndexNode(0).getName());

        Index topics = im.getIndex(0);
        ArrayList<IndexSection> sections = new ArrayList<>();
        // Pairs of letter and starting row, as in "C,0,R,1,": C starts at row 0 and R at row 1,
        // the row read next as Respiratory.
        assertEquals("C,0,R,1,", topics.getSectionData(sections));
        IndexEntry respiratory = topics.getItem(ctx, handbook, 1);
        assertEquals("Respiratory", respiratory.getName());
        assertTrue(respiratory.isSubindex());

        // Sub-index 0 of the Respiratory entry holds 3 entries.
        Index sub = topics.getSubIndex(respiratory, 0);
        assertEquals(3, sub.getSize());
        IndexEntry acute = sub.getItem(ctx, handbook, 1);
        assertFalse(acute.isSubindex());
        // The URL names record 5001, section 3 (getSectionNum below) and the anchor page3.
        assertEquals("5001-0-3#page3", acute.getUrl());

        IndexRecord rec = new IndexRecord(new RecordUrl(acute.getUrl()), handbook);
        assertEquals("Asthma", rec.getTitle(ctx));
        assertEquals(3, rec.getSectionNum());
    }

    @Test
    public void interactionCategoryTakesItsTabsFromTheIdTable() throws Exception {
        // Adds a second category alongside the handbook installed in setUp.
        SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.interactions, 2);
        IndexManager im = new IndexManager();
        im.read(ctx, "Drug Interactions", true, PropsLoader.getCreatorId(ctx));
        assertEquals(1, im.getNumberOfTabs());
        assertEquals("All drugs", im.getIndexNode(0).getName());
        // Row 3 of the All drugs tab is Warfarin; no content category is needed to read it.
        assertEquals("Warfarin", im.getIndex(0).getItem(ctx, null, 3).getName());
    }

    @Test
    public void indexSearchListsEntriesStartingWithTheQueryFirst() {
        HashMap<String, CategorySearchItem> items = new HashMap<>();
        CategoriesDB.getCategoriesDB(ctx).collectCategorySearchItems(ctx, items, "asth");
        // The 20 is the result limit. Both entries start with "asth", and the parent name is the
        // sub-index entry the match sits under.
        ArrayList<IndexEntry> found = items.get("Clinical Handbook").search(ctx, 20);
        assertEquals(2, found.size());
        assertEquals("Asthma", found.get(0).getName());
        assertEquals("Asthma: acute attack", found.get(1).getName());
        assertEquals("Respiratory", found.get(1).getParentName());
    }
}
