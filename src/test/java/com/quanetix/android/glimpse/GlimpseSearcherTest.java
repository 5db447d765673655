package com.quanetix.android.glimpse;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.AppHost;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.SampleCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlimpseSearcherTest {

    @Test
    public void aPluralFindsItsTopicThroughTheStemmer() throws Exception {
        // A real activity is built because it serves as the Context for install and for the
        // inflater.
        UBActivity activity = Robolectric.buildActivity(AppHost.Screen.class).create().get();
        SampleCategories.install(activity, SampleCategories.HANDBOOK, Category.CatType.content, 2);
        // Resource 30001 of type QLU names the category "Clinical Handbook".
        SampleCategories.addResource(activity, 30001, "QLU", "Clinical Handbook", "1,".getBytes());
        LinearLayout panel = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.glimpse_ll, null);

        new GlimpseSearcher(activity, null, new Handler(Looper.getMainLooper())).search(panel, "pneumonias");
        TextView title = panel.findViewById(R.id.record_list_item_tv);
        // The title shows the query until a result arrives. The plural "pneumonias" must reach the
        // singular topic, so the test waits up to 10 s for the text to change.
        AppHost.idleUntil(() -> !title.getText().toString().equals("pneumonias"), 10000);
        assertEquals("Community-Acquired Pneumonia", title.getText().toString());
    }
}
