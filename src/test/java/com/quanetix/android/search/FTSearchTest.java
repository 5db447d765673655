package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FTSearchTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ContentCategory handbook;

    @Before
    public void install() throws Exception {
        CategoriesDB.resetInstance();
        handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        // Interactions is installed too, but getFTSCategories leaves it out, as the count of 1
        // below shows.
        SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.interactions, 2);
    }

    @Test
    public void ranksTheRecordAboutTheTermFirstAndShowsASnippetOfItsText() {
        ArrayList<ContentCategory> cats = CategoriesDB.getCategoriesDB(ctx).getFTSCategories(ctx);
        assertEquals(1, cats.size());

        ArrayList<SearchResult> results = new FTSearch().multiSearch(ctx, cats, "asthma");

        assertEquals(2, results.size());
        assertEquals(5001, results.get(0).getDocId());
        assertEquals(5002, results.get(1).getDocId());
        // A higher rank means the better match.
        assertTrue(results.get(0).getRank() > results.get(1).getRank());
        // 5002's snippet comes from its text, not its title, and holds the query term.
        assertNotEquals("Community-Acquired Pneumonia", results.get(1).getSnippet());
        assertTrue(results.get(1).getSnippet().toLowerCase().contains("asthma"));
    }

    @Test
    public void aHyphenatedTermFindsTheRecordThatHoldsIt() {
        // The hyphenated term must match as it stands; only 5002 holds it.
        ArrayList<SearchResult> results = new FTSearch().multiSearch(ctx, CategoriesDB.getCategoriesDB(ctx).getFTSCategories(ctx), "community-acquired");
        assertEquals(1, results.size());
        assertEquals(5002, results.get(0).getDocId());
    }

    @Test
    public void aLimitedFullTextCategoryShowsTitlesInsteadOfSnippets() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(handbook.getSQLStyleDBPath(ctx), null, SQLiteDatabase.OPEN_READWRITE);
        // Props values are stored as bytes, hence "true".getBytes(); the category list below is
        // read after this write.
        db.execSQL("INSERT INTO props VALUES ('limitedfts', ?)", new Object[]{"true".getBytes()});
        db.close();

        ArrayList<SearchResult> results = new FTSearch().multiSearch(ctx, CategoriesDB.getCategoriesDB(ctx).getFTSCategories(ctx), "warfarin");

        assertEquals(2, results.size());
        assertEquals(5004, results.get(0).getDocId());
        // With limitedfts set, each snippet is the record's title instead of a piece of its text.
        assertEquals("Warfarin", results.get(0).getSnippet());
        assertEquals("Atrial Fibrillation", results.get(1).getSnippet());
    }
}
