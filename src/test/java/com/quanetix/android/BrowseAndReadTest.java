package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubserver.PalmFiles;

@RunWith(RobolectricTestRunner.class)
public class BrowseAndReadTest {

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
    public void aRecordUnderAMergedTabOpensFromTheMergedCategory() throws Exception {
        // the handbook, and the Palm field guide that an MIR resource merges into its index
        Context ctx = RuntimeEnvironment.getApplication();
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        ContentCategory handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        PalmFiles.writeCategory("13", new File(UBActivity.getDataDir(ctx)), PropsLoader.getCreatorId(ctx));
        SampleCategories.addResource(ctx, 1012, "MIR", "Clinical Handbook", "Field Guide".getBytes());
        Activity index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(ctx, IndexActivity.class).putExtra("category", handbook)).setup().get();
        AppHost.idle();
        ListView list = index.findViewById(R.id.index_lv);
        list.layout(0, 0, 1080, 1920);
        for (int row : new int[]{3, 1, 0}) {     // the merged Emergencies tab, Fractures, Wrist fracture
            shadowOf(list).performItemClick(row);
            AppHost.idle();
        }
        Activity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        AppHost.idle();
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"title\"><div>Wrist fracture</div></div>"));
        CategoriesDB.resetInstance();
        assertEquals(3, CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, SampleCategories.HANDBOOK).getVersion());
    }

    @Test
    public void aJournalArticleIsHeadedByItsTitle() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.launch();
        host.signInAndSync(home, AppHost.startedForResult(home, 20000));
        Activity journals = host.start(new Intent(home, IndexActivity.class)
                .putExtra("category", CategoriesDB.getCategoriesDB(home).getCategory(home, 201)));
        ListView list = journals.findViewById(R.id.journals_lv);
        list.layout(0, 0, 1080, 1920);
        shadowOf(list).performItemClick(1);     // Journal of Ward Practice: its contents
        AppHost.idle();
        Activity record = host.start(shadowOf(journals).getNextStartedActivity());
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ap:7001-1-0");   // its first article
        AppHost.idle();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<td>Early mobilisation after hip surgery: a ward audit</td>"));
    }

    @Test
    public void aSearchStartedFromARecordReturnsThePickToIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        ContentCategory handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        Activity record = Robolectric.buildActivity(RecordActivity.class, new Intent(ctx, RecordActivity.class)
                .putExtra("record", Record.createRecord(ctx, "ap:5001", handbook, null))).setup().get();
        shadowOf(record).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult toSearch = shadowOf(record).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(SearchActivity.class, toSearch.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_et)).setText("warfarin");
        ListView results = search.findViewById(R.id.search_results_lv);
        AppHost.idleUntil(() -> results.getAdapter().getCount() > 1, 20000);
        results.layout(0, 0, 1080, 1920);
        shadowOf(results).performItemClick(1);     // Warfarin, under the handbook's heading row
        AppHost.idle();
        assertTrue(search.isFinishing());
        AppHost.deliver(search, record, toSearch);
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"title\"><div>Warfarin</div></div>"));
    }
}
