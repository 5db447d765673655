package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import stubserver.PalmFiles;

@RunWith(RobolectricTestRunner.class)
public class PalmRecordTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void readsAPalmIndexDownToARecordAndItsSections() throws Exception {
        // Files are written before the reset, so the new CategoriesDB is built after they exist.
        writeFieldGuide();
        CategoriesDB.resetInstance();
        IndexManager im = new IndexManager();
        assertTrue(im.read(ctx, "Field Guide", false, PropsLoader.getCreatorId(ctx)));
        assertEquals("Emergencies", im.getIndexNode(0).getName());
        Index tab = im.getIndex(0);
        assertEquals(2, tab.getSize());
        // Row 1 of the Emergencies tab is the Fractures sub-index; no category is passed to read
        // it.
        IndexEntry fractures = tab.getItem(ctx, null, 1);
        assertTrue(fractures.isSubindex());
        IndexEntry wrist = tab.getSubIndex(fractures, 0).getItem(ctx, null, 0);
        assertFalse(wrist.isSubindex());
        assertEquals("7002-0-1", wrist.getUrl());

        // Built straight from its name, since no cats.db row is added for Field Guide.
        ContentCategory guide = (ContentCategory) Category.createCategory(ctx, "Field Guide", 1, 0, 0, 0);
        IndexRecord rec = new IndexRecord(new RecordUrl(wrist.getUrl()), guide);
        assertEquals(Record.LoadResult.load_success, rec.processHTML(ctx));
        assertTrue(rec.getHTML().contains("<div class=\"title\"><div>Wrist fracture</div></div>"));
        assertTrue(rec.getHTML().contains("<a name=\"page1\" id=\"page1\"></a><h2 class=\"h\"><div class=\"d\">Splinting</div>"));
        assertTrue(rec.getHTML().contains("Support the forearm"));
        assertEquals("Non-displaced", rec.getSections(ctx).getSection(2).title);

        // After this call, "Support the forearm" is still in the HTML but "Look for swelling" is
        // not.
        rec.processHTMLForSection(ctx, null);
        assertFalse(rec.getHTML().contains("Look for swelling"));
        assertTrue(rec.getHTML().contains("Support the forearm"));
    }

    /** The Palm files of "Field Guide", as the stand-in sends them: index lists in z_ records 0 to 2, records 7001 and 7002. */
    private void writeFieldGuide() throws IOException {
        // Written into the data dir with the creator id that IndexManager.read above is given.
        PalmFiles.writeCategory("13", new File(UBActivity.getDataDir(ctx)), PropsLoader.getCreatorId(ctx));
    }
}
