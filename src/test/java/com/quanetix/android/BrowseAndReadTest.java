package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import stubserver.PalmFiles;

/**
 * Every test here builds its screens under Robolectric; AppHost.forgetInstances runs after each
 * one, so what it clears does not carry into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndReadTest {

    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    /**
     * The record screen holds its WebView as the first child of record_wv_fl. This returns the
     * HTML last passed to loadDataWithBaseURL, and throws a NullPointerException if the page was
     * never loaded that way.
     */
    static String page(Activity record) {
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void anIndexLeadsThroughItsTabsToARecordThatOpens() throws Exception {
        // an installed account: its key and the handbook's file
        PropsLoader.getProperties(RuntimeEnvironment.getApplication()).setProperty(PropsLoader.Property.customer_key, "sample1");
        // The handbook is installed at version 2 with the account key sample1 already set.
        ContentCategory handbook = SampleCategories.install(RuntimeEnvironment.getApplication(),
                SampleCategories.HANDBOOK, Category.CatType.content, 2);
        Activity index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("category", handbook)).setup().get();
        AppHost.idle();
        ListView list = index.findViewById(R.id.index_lv);
        // Lays the list out at a phone size, 1080x1920, so its rows exist as child views before
        // they are clicked.
        list.layout(0, 0, 1080, 1920);
        // Each position counts rows in the list as it stands after the previous click. Idling
        // between clicks lets each refresh land, so row 1 names a different row each time.
        for (int row : new int[]{1, 1, 0}) {     // the Topics tab, Respiratory, Asthma
            shadowOf(list).performItemClick(row);
            AppHost.idle();
        }
        // Robolectric records a started activity but never launches it, so the Intent is taken
        // here and the record screen is built from it below.
        Intent read = shadowOf(index).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("Asthma", ((Record) read.getParcelableExtra("record")).getTitle(index));

        Activity record = Robolectric.buildActivity(RecordActivity.class, read).setup().get();
        AppHost.idle();
        WebView page = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The HTML is the failure message, so a failing run shows what the page held.
        assertTrue(html, html.contains("Asthma"));
    }

    @Test
    public void journalDigestListsItsJournalsAndAnArticleOpensHeadedByItsTitle() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Journal Digest");
        Activity index = host.startNext(home);
        ListView journals = index.findViewById(R.id.journals_lv);
        AppHost.layout(journals);
        List<String> rows = AppHost.texts(journals);
        assertTrue(rows.toString(), rows.contains("Journal of Ward Practice") && rows.contains("Review of Community Nursing"));
        AppHost.tap(journals, "Journal of Ward Practice");

        Activity record = host.startNext(index);
        String contents = page(record);
        // On a journal's page, article titles appear as link text.
        assertTrue(contents, contents.contains(">Early mobilisation after hip surgery: a ward audit</a>")
                && contents.contains(">Night-time observations and sleep on medical wards</a>"));
        WebView wv = (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
        // Robolectric's WebView follows no links, so the tap is made by handing the URL to the
        // page's WebViewClient, as the WebView would.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ap:7001-1-0");   // its first article
        AppHost.idle();
        String article = page(record);
        // The article loads into the same record screen, so page() now returns the article rather
        // than the contents list.
        assertTrue(article, article.contains("<td>Early mobilisation after hip surgery: a ward audit</td>"));
    }

    /**
     * These qualifiers make a large landscape tablet, which gives the layout with the index and
     * the record side by side.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi")
    public void onATabletACategoryOpensItsIndexBesideARecordAndAnIndexPickLoadsThere() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        RecyclerView tiles = home.findViewById(R.id.main_rv);
        // RecyclerView only creates views for positions that fit. A wide, exact 4000x600 size
        // keeps every tile, including Clinical Handbook, as a child that can be clicked.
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
        // No new activity on the tablet means each index pick loaded into the same screen.
        assertNull(shadowOf(both).getNextStartedActivity());
        assertTrue(page(both).contains("Atrial Fibrillation"));
    }

    @Test
    public void aRecordUnderAMergedTabOpensFromTheMergedCategory() throws Exception {
        // the handbook, and the Palm field guide that an MIR resource merges into its index
        Context ctx = RuntimeEnvironment.getApplication();
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        // Installed at version 2; the check further down expects 3 once the category is read back.
        ContentCategory handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        PalmFiles.writeCategory("13", new File(UBActivity.getDataDir(ctx)), PropsLoader.getCreatorId(ctx));
        SampleCategories.addResource(ctx, 1012, "MIR", "Clinical Handbook", "Field Guide".getBytes());
        Activity index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(ctx, IndexActivity.class).putExtra("category", handbook)).setup().get();
        AppHost.idle();
        ListView list = index.findViewById(R.id.index_lv);
        list.layout(0, 0, 1080, 1920);
        // The row numbers assume the merged tab sits at position 3 of the handbook's index.
        for (int row : new int[]{3, 1, 0}) {     // the merged Emergencies tab, Fractures, Wrist fracture
            shadowOf(list).performItemClick(row);
            AppHost.idle();
        }
        Activity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        AppHost.idle();
        String html = page(record);
        assertTrue(html, html.contains("<div class=\"title\"><div>Wrist fracture</div></div>"));
        // made a favorite, it keeps the handbook's code in its key, which the sync sends
        record.findViewById(R.id.favorite_b).performClick();
        assertEquals("FTD-101-7002", FavoritesDB.getInstance(ctx).getList().get(0).getRecord().getKeyString());
        // Resetting makes CategoriesDB reread its stored state, so the version check sees what was
        // saved rather than an instance held in memory.
        CategoriesDB.resetInstance();
        assertEquals(3, CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, SampleCategories.HANDBOOK).getVersion());
        // and listed on the saved items, opened as the home list's Favorites opens them
        UBActivity.openFavoritesActivity(record, false, false);
        Activity saved = Robolectric.buildActivity(SavedItemActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        RecyclerView favorites = saved.findViewById(R.id.recycler_favorites);
        // Laying out the root gives the RecyclerView its size, so it creates rows whose text can
        // be read.
        AppHost.layout(favorites.getRootView());
        assertTrue(AppHost.texts(favorites).contains("Wrist fracture"));
    }

    @Test
    public void aSearchStartedFromARecordReturnsThePickToIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        ContentCategory handbook = SampleCategories.install(ctx, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        // The record opens straight from an Intent, with no index before it, so the search's
        // result can only come back to this screen.
        Activity record = Robolectric.buildActivity(RecordActivity.class, new Intent(ctx, RecordActivity.class)
                .putExtra("record", Record.createRecord(ctx, "ap:5001", handbook, null))).setup().get();
        shadowOf(record).clickMenuItem(R.id.action_search);
        // The search is started for a result because the pick has to come back to the record.
        ShadowActivity.IntentForResult toSearch = shadowOf(record).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(SearchActivity.class, toSearch.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_et)).setText("warfarin");
        ListView results = search.findViewById(R.id.search_results_lv);
        // Results arrive asynchronously. More than one row is needed because row 0 is a heading,
        // so the wait ends only once a real result is listed.
        AppHost.idleUntil(() -> results.getAdapter().getCount() > 1, 20000);
        results.layout(0, 0, 1080, 1920);
        shadowOf(results).performItemClick(1);     // Warfarin, under the handbook's heading row
        AppHost.idle();
        // Picking a result finishes the search screen instead of opening a record itself.
        assertTrue(search.isFinishing());
        // Robolectric returns no activity results by itself, so the search's result is handed to
        // the record here.
        AppHost.deliver(search, record, toSearch);
        String html = page(record);
        assertTrue(html, html.contains("<div class=\"title\"><div>Warfarin</div></div>"));
    }
}
