package com.quanetix.android.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.UBActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import stubserver.CategoryFiles;

@RunWith(RobolectricTestRunner.class)
public class CategoriesDBTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Dropped so each test reads its own category files, not an earlier test's.
        CategoriesDB.resetInstance();
    }

    @Test
    public void homeListLeavesOutHiddenCategoriesAndOpensOnlyInstalledOnes() throws Exception {
        SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.interactions, 0);
        SampleCategories.addRow(ctx, "Staff Rota", 1, 303, Category.CatType.content, 2);
        // Staff Rota gets an HID resource and is the one left out: two of three rows are visible.
        SampleCategories.addResource(ctx, 1201, "HID", "Staff Rota", new byte[]{1});

        ArrayList<Category> cats = new ArrayList<>();
        int visible = CategoriesDB.getCategoriesDB(ctx).collectListModelItems(ctx, cats, true);

        assertEquals(2, visible);
        assertEquals("Clinical Handbook", cats.get(0).getName());
        assertTrue(cats.get(0).getIsClickable());
        assertTrue(cats.get(1) instanceof DrugInteractionsCategory);
        // Drug Interactions was installed with 0, and is listed but does not open.
        assertFalse(cats.get(1).getIsClickable());
        HashMap<Integer, Boolean> current = new HashMap<>();
        assertEquals(Integer.valueOf(0), CategoriesDB.getCategoriesDB(ctx).getCatDownloadStatuses(current).get(602));
        assertEquals(false, current.get(602));
    }

    @Test
    public void downloadedFileMovesInAndTakesItsTypeFromItsProperties() throws Exception {
        SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.content, 1);
        // Category 602's files are written to the loading folder, where moveFromLoadingDir looks.
        CategoryFiles.write(602, new File(UBActivity.getLoadingDir(UBActivity.getDataDir(ctx))));

        assertTrue(CategoriesDB.getCategoriesDB(ctx).moveFromLoadingDir(ctx, "602"));

        // Reset so the category is read afresh from the moved files.
        CategoriesDB.resetInstance();
        ContentCategory cat = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 602);
        // Installed as content, but its type comes from the moved file's properties.
        assertTrue(cat instanceof DrugInteractionsCategory);
        assertTrue(cat.getIsClickable());
        assertTrue(CategoriesDB.getCategoriesDB(ctx).areAllCatsDownloaded());
    }
}
