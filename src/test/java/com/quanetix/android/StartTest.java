package com.quanetix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.quanetix.android.category.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallSignsInSyncsAndShowsTheAccountsCategories() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.launch();
        ShadowActivity.IntentForResult toSync = AppHost.startedForResult(home, 20000);
        assertEquals(SyncActivity.class.getName(), toSync.intent.getComponent().getClassName());

        host.signInAndSync(home, toSync);
        ListView list = home.findViewById(R.id.cats_lv);
        // Favorites and Notes first, then the SRT resource's order, the rest by name, History last
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Category)
                rows.add(((Category) list.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("Favorites", "Notes", "Clinical Handbook", "Drug Interactions", "Journal Digest",
                "Citations", "Flashcards", "Practice Exams", "History"), rows);
    }
}
