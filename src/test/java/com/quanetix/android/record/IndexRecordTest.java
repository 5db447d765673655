package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.quanetix.android.R;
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
public class IndexRecordTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ContentCategory handbook;

    @Before
    public void install() throws Exception {
        CategoriesDB.resetInstance();
        handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.interactions, 2);
    }

    @Test
    public void rendersSectionsAndACrosslinkToTheSameTitleInAnotherCategory() {
        IndexRecord rec = new IndexRecord(new RecordUrl("ap:5004"), handbook);
        assertEquals(Record.LoadResult.load_success, rec.processHTML(ctx));

        String html = rec.getHTML();
        assertTrue(html.contains("<div class=\"title\"><div>Warfarin</div></div>"));
        assertTrue(html.contains("<a name=\"page1\" id=\"page1\"></a><h2 class=\"h\"><div class=\"d\">Monitoring</div>"));
        ArrayList<String> titles = new ArrayList<>();
        for (IndexRecordSection s : rec.getSections(ctx).flatten())
            titles.add(s.title + "@" + s.page);
        assertEquals("[Overview@0, Monitoring@1, Interactions@2]", titles.toString());
        // the sections go into saved state, which is refused if any of them reports a file descriptor
        ArrayList<IndexRecordSection> sections = new ArrayList<>();
        for (String code : new String[]{"5001", "5002", "5003", "5004"})
            sections.addAll(new IndexRecord(new RecordUrl("ap:" + code), handbook).getSections(ctx).flatten());
        Bundle state = new Bundle();
        state.putParcelableArrayList("sections", sections);
        assertFalse(sections.size() + " sections", state.hasFileDescriptors());

        assertTrue(rec.getHasCrosslinks(ctx));
        assertEquals(602, rec.getCrosslinks().get(0).getCatCode());
        assertTrue(html.contains("<a href='ap:6101'>Warfarin</a>"));
    }

    @Test
    public void aRecordFoundByCodeAloneOpensInItsCategory() {
        Record rec = Record.createRecord(ctx, "5003-0-1", null, null);
        rec.processHTML(ctx);
        assertEquals(101, rec.getCatCode());
        assertEquals("Atrial Fibrillation", rec.getTitle(ctx));
        assertTrue(rec.getHTML().contains("<a href=\"ap:5004\">Warfarin</a>"));
    }

    @Test
    public void aMissingRecordShowsTheNoInfoPageAndMarksTheCategoryForDownload() {
        IndexRecord rec = new IndexRecord(new RecordUrl("ap:5999"), handbook);
        assertEquals(Record.LoadResult.load_failure, rec.processHTML(ctx));
        assertTrue(rec.getHTML().contains(ctx.getString(R.string.no_info_msg_1)));
        CategoriesDB.resetInstance();
        assertEquals(-1, CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101).getVersion());
    }
}
