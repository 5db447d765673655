package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseAndReadTest {

    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    static String page(Activity record) {
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void anIndexLeadsThroughItsTabsToARecordThatOpens() throws Exception {
        // an installed account: its key and the handbook's file
        PropsLoader.getProperties(RuntimeEnvironment.getApplication()).setProperty(PropsLoader.Property.customer_key, "sample1");
        ContentCategory handbook = SampleCategories.install(RuntimeEnvironment.getApplication(),
                SampleCategories.HANDBOOK, Category.CatType.content, 2);
        Activity index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("category", handbook)).setup().get();
        AppHost.idle();
        ListView list = index.findViewById(R.id.index_lv);
        list.layout(0, 0, 1080, 1920);
        for (int row : new int[]{1, 1, 0}) {     // the Topics tab, Respiratory, Asthma
            shadowOf(list).performItemClick(row);
            AppHost.idle();
        }
        Intent read = shadowOf(index).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("Asthma", ((Record) read.getParcelableExtra("record")).getTitle(index));

        Activity record = Robolectric.buildActivity(RecordActivity.class, read).setup().get();
        AppHost.idle();
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Asthma"));
    }

    @Test
    public void journalDigestListsItsJournalsAndAJournalsContentsPageListsItsArticles() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Journal Digest");
        Activity index = host.startNext(home);
        ListView journals = index.findViewById(R.id.journals_lv);
        AppHost.layout(journals);
        List<String> rows = AppHost.texts(journals);
        assertTrue(rows.toString(), rows.contains("Journal of Ward Practice") && rows.contains("Review of Community Nursing"));
        AppHost.tap(journals, "Journal of Ward Practice");

        String contents = page(host.startNext(index));
        assertTrue(contents, contents.contains(">Early mobilisation after hip surgery: a ward audit</a>")
                && contents.contains(">Night-time observations and sleep on medical wards</a>"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi")
    public void onATabletACategoryOpensItsIndexBesideARecordAndAnIndexPickLoadsThere() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        RecyclerView tiles = home.findViewById(R.id.main_rv);
        tiles.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 4000, 600);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (AppHost.texts(tiles.getChildAt(i)).contains("Clinical Handbook"))
                tiles.getChildAt(i).performClick();
        AppHost.idle();
        Activity both = host.startNext(home);
        assertTrue(page(both).contains("Asthma"));     // the first record, beside the index
        for (String row : new String[]{"Topics", "Cardiovascular", "Atrial Fibrillation"})
            AppHost.tap(both.findViewById(R.id.index_lv), row);
        assertNull(shadowOf(both).getNextStartedActivity());
        assertTrue(page(both).contains("Atrial Fibrillation"));
    }
}
