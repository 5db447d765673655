package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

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
}
