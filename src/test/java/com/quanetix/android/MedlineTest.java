package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MedlineTest {

    private static AppHost signedIn() throws Exception {
        AppHost host = new AppHost();
        PropsLoader.getProperties(host.app).setProperty(PropsLoader.Property.customer_key, "sample1");
        return host;
    }

    private static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        AppHost.idle();
    }

    // the row of a list whose title is the given text, once the list shows it
    private static View row(Activity a, RecyclerView rv, String title) throws Exception {
        final View[] found = new View[1];
        AppHost.idleUntil(() -> {
            layout(a);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (AppHost.texts(rv.getChildAt(i)).contains(title))
                    found[0] = rv.getChildAt(i);
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    @Test
    public void aSearchListsItsCitationsAndOneOpensOnItsPage() throws Exception {
        AppHost host = signedIn();
        Activity medl = host.start(new Intent(host.app, MedlineActivity.class)
                .putExtra("category", new MedlineCategory(host.app)));
        layout(medl);
        EditText words = medl.findViewById(R.id.medl_search_et);
        words.setText("antibiotic");
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity results = host.start(AppHost.startedForResult(medl, 10000).intent);

        row(results, results.findViewById(R.id.results_rv), "Procalcitonin-guided antibiotic stopping in lower respiratory infection: a randomized trial")
                .performClick();
        Activity citation = host.start(AppHost.startedForResult(results, 10000).intent);
        WebView page = citation.findViewById(R.id.wv);
        assertEquals(host.base + "medline/ncapi/30100009?ck=sample1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aNodeOfTheCitationGraphOpensThatCitation() throws Exception {
        AppHost host = signedIn();
        Activity graph = host.start(new Intent(host.app, MedlineCitationActivity.class)
                .putExtra("category", new MedlineCategory(host.app))
                .putExtra("medline_citation", new Citation(30100001, "Timing of anticoagulation after minor ischemic stroke"))
                .putExtra("mode", MedlCitationFrag.UIMode.grapherence_view.ordinal()));
        WebView wv = graph.findViewById(R.id.wv);
        // the web view shows the stand-in's graph; a tap on a node hands its link to the app
        Matcher node = Pattern.compile("href=\"([^\"]*30100002)\"").matcher(PalmHelper.readUrl(null, shadowOf(wv).getLastLoadedUrl()));
        assertTrue(node.find());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, node.group(1));

        Intent opened = AppHost.startedForResult(graph, 10000).intent;
        assertEquals(MedlCitationFrag.UIMode.citation_view.ordinal(), opened.getIntExtra("mode", -1));
        assertEquals(30100002, ((Citation) opened.getParcelableExtra("medline_citation")).getPMIDInt());
    }

    private static int favoritesRow(ListView cats) {
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            if (cats.getAdapter().getItem(i) instanceof Category && "Favorites".equals(((Category) cats.getAdapter().getItem(i)).getName()))
                return i;
        throw new AssertionError("no Favorites row");
    }

    private static int badge(ListView cats, int row) {
        return cats.getAdapter().getView(row, null, cats).findViewById(R.id.badge).getVisibility();
    }

    @Test
    public void aSavedSearchWithANewCitationIsBadgedUntilItsFeedIsOpened() throws Exception {
        AppHost host = new AppHost();
        // another device of the account saved a search in June 2021; one citation of 2023 matches it
        HttpURLConnection c = (HttpURLConnection) new URL(host.base + "app").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("cmd=favapi&ck=sample1&clid=other-device&subcmd=sync&fav="
                    + URLEncoder.encode("MLS-364-keywords=anticoagulant&st=M|2021-06-01 00:00:00|anticoagulant|", "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        Activity first = host.launch();
        host.signInAndSync(first, AppHost.startedForResult(first, 20000));

        // the next start, after its splash, asks the server what is new since
        first.finish();
        Activity home = host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView cats = home.findViewById(R.id.cats_lv);
        int favs = favoritesRow(cats);
        AppHost.idleUntil(() -> badge(cats, favs) == View.VISIBLE, 20000);
        // the Favorites screen badges the search; its feed, once open, has the news seen
        layout(home);
        shadowOf(cats).performItemClick(favs);
        Activity favorites = host.start(AppHost.startedForResult(home, 10000).intent);
        View search = row(favorites, favorites.findViewById(R.id.recycler_favorites), "anticoagulant");
        assertEquals("1", ((TextView) search.findViewById(R.id.badge_feed)).getText().toString());
        search.performClick();
        Activity feed = host.start(AppHost.startedForResult(favorites, 10000).intent);
        row(feed, feed.findViewById(R.id.results_rv), "Stroke prevention in atrial fibrillation: choosing an anticoagulant");
        assertEquals(View.GONE, badge(cats, favs));
    }
}
