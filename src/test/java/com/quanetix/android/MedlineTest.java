package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MedlineTest {

    private static final String TIMING = "Timing of anticoagulation after minor ischemic stroke with atrial fibrillation: a cohort analysis";

    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    // a citation opened from the results of a search, from the home list's Citations
    private static Activity citation(AppHost host, String words, String title) throws Exception {
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Citations");
        Activity search = host.startNext(home);
        EditText query = search.findViewById(R.id.medl_search_et);
        query.setText(words);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.idle();
        Activity results = host.startNext(search);
        row(results, results.findViewById(R.id.results_rv), title).performClick();
        AppHost.idle();
        Activity citation = host.startNext(results);
        AppHost.forgetStarted(citation);
        return citation;
    }

    // the row of a list whose title is the given text, once the list shows it
    private static View row(Activity a, RecyclerView rv, String title) throws Exception {
        final View[] found = new View[1];
        AppHost.idleUntil(() -> {
            AppHost.layout(a.getWindow().getDecorView());
            for (int i = 0; i < rv.getChildCount(); i++)
                if (AppHost.texts(rv.getChildAt(i)).contains(title))
                    found[0] = rv.getChildAt(i);
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static List<String> shown(ViewFlipper tabs) {
        AppHost.layout(tabs.getRootView());
        return AppHost.texts(tabs.getCurrentView());
    }

    @Test
    public void aSearchListsItsCitationsAndOneOpensOnItsPage() throws Exception {
        AppHost host = new AppHost();
        Activity citation = citation(host, "antibiotic",
                "Procalcitonin-guided antibiotic stopping in lower respiratory infection: a randomized trial");
        assertEquals(host.base + "medline/ncapi/30100009?ck=sample1", shadowOf((WebView) citation.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = AppHost.MedlineOnlyApp.class)
    public void theMedlineOnlyAppRefusesAWrongPasswordAndSignsInToItsHomeTabs() throws Exception {
        AppHost host = new AppHost();
        Activity medline = host.start(AppHost.startedForResult(host.launch(), 20000).intent);
        host.signInOnMedlinePage(medline, "sample.reader", "reading12");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(refused.getWindow().getDecorView()).contains("The user name or password is not correct."));
        assertNull(PropsLoader.getProperties(medline).getCustomerKey());
        refused.dismiss();

        host.signInOnMedlinePage(medline, "sample.reader", "reading123");
        assertEquals("sample1", PropsLoader.getProperties(medline).getCustomerKey());
        AppHost.layout(medline.getWindow().getDecorView());
        assertTrue(AppHost.texts(medline.getWindow().getDecorView()).containsAll(Arrays.asList("Browse", "For You", "About")));
    }

    @Test
    @Config(shadows = AppHost.MedlineOnlyApp.class)
    public void theMedlineOnlyHomeTabsEachShowTheirContent() throws Exception {
        AppHost host = new AppHost();
        Activity medline = host.start(AppHost.startedForResult(host.launch(), 20000).intent);
        host.signInOnMedlinePage(medline, "sample.reader", "reading123");
        ViewFlipper tabs = medline.findViewById(R.id.medl_vf);
        assertTrue(shown(tabs).containsAll(Arrays.asList("Classic", "Clinical", "Search")));
        medline.findViewById(R.id.medl_browse_button_ll).performClick();
        AppHost.idle();
        assertTrue(shown(tabs).containsAll(Arrays.asList("Favorites", "History", "Journals", "Notes")));
        medline.findViewById(R.id.medl_for_you_button_ll).performClick();
        AppHost.idleUntil(() -> shown(tabs).contains("Stroke prevention in atrial fibrillation: choosing an anticoagulant"), 20000);
        medline.findViewById(R.id.medl_profile_button_ll).performClick();
        AppHost.idle();
        assertTrue(shown(tabs).containsAll(Arrays.asList("Signed in", "Search tips")));
    }

    @Test
    public void aSelectionMadeIntoANoteOnACitationIsSavedAndListedOnTheNotesScreen() throws Exception {
        AppHost host = new AppHost();
        Activity citation = citation(host, "intracranial bleeding", TIMING);
        AppHost.note(citation.findViewById(R.id.wv), "minor ischemic stroke", "Early start looked safe", R.id.bt_notes_green);

        citation.findViewById(R.id.notes_b).performClick();
        AppHost.idle();
        Activity notes = host.start(shadowOf(citation).getNextStartedActivityForResult().intent);
        AppHost.layout(notes.getWindow().getDecorView());
        assertTrue(AppHost.texts(notes.getWindow().getDecorView()).contains("Early start looked safe"));
    }

    @Test
    public void aShareFormatChosenSendsTheServersTextForThatCitation() throws Exception {
        AppHost host = new AppHost();
        ResolveInfo drive = new ResolveInfo();     // an app that takes shared text
        drive.activityInfo = new ActivityInfo();
        drive.activityInfo.packageName = drive.activityInfo.name = "org.example.drive";
        drive.nonLocalizedLabel = "Drive";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), drive);
        Activity citation = citation(host, "intracranial bleeding", TIMING);
        AppHost.idleUntil(() -> shadowOf((View) citation.findViewById(R.id.share_b)).getOnClickListener() != null, 20000);
        citation.findViewById(R.id.share_b).performClick();
        AppHost.idle();
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.tap((ListView) shadowOf(apps).getView(), "Drive");
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != apps, 20000);
        AppHost.tap((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Citation and abstract");

        Intent[] sent = new Intent[1];
        AppHost.idleUntil(() -> sent[0] != null || (sent[0] = shadowOf(citation).getNextStartedActivity()) != null, 20000);
        assertEquals("org.example.drive", sent[0].getPackage());
        String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(TIMING) && text.contains("We followed 1,240 adults who started oral anticoagulation"));
    }

    @Test
    public void aNodeOfTheCitationGraphOpensThatCitation() throws Exception {
        AppHost host = new AppHost();
        Activity graph = host.start(citationIn(host, MedlCitationFrag.UIMode.grapherence_view));
        WebView wv = graph.findViewById(R.id.wv);
        // the web view shows the stand-in's graph; a tap on a node hands its link to the app
        Matcher node = Pattern.compile("href=\"([^\"]*30100002)\"").matcher(PalmHelper.readUrl(null, shadowOf(wv).getLastLoadedUrl()));
        assertTrue(node.find());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, node.group(1));

        Intent opened = AppHost.startedForResult(graph, 10000).intent;
        assertEquals(MedlCitationFrag.UIMode.citation_view.ordinal(), opened.getIntExtra("mode", -1));
        assertEquals(30100002, ((Citation) opened.getParcelableExtra("medline_citation")).getPMIDInt());
    }

    // the screen that opens a citation in the given view, for the sample account
    private static Intent citationIn(AppHost host, MedlCitationFrag.UIMode mode) {
        PropsLoader.getProperties(host.app).setProperty(PropsLoader.Property.customer_key, "sample1");
        return new Intent(host.app, MedlineCitationActivity.class).putExtra("category", new MedlineCategory(host.app))
                .putExtra("medline_citation", new Citation(30100001, TIMING)).putExtra("mode", mode.ordinal());
    }

    // how many fragments of the kind the screen holds once turned (recreated)
    private static long keptWhenTurned(Class<? extends AppCompatActivity> screen, Intent intent, Class<?> kind) {
        AppCompatActivity turned = Robolectric.buildActivity(screen, intent).setup().recreate().get();
        AppHost.idle();
        return turned.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).count();
    }

    @Test
    public void aCitationAndTheJournalsListKeepOneListEachWhenTurned() throws Exception {
        AppHost host = new AppHost();
        Intent citation = citationIn(host, MedlCitationFrag.UIMode.citation_view);
        assertEquals(1, keptWhenTurned(MedlineCitationActivity.class, citation, MedlCitationFrag.class));
        Intent journals = new Intent(host.app, MedlineResultsActivity.class)
                .putExtra("category", new MedlineCategory(host.app)).putExtra("medl_journals", true);
        assertEquals(1, keptWhenTurned(MedlineResultsActivity.class, journals, MedlJournalsFrag.class));
    }

    @Test
    @Config(shadows = AppHost.MedlineOnlyApp.class)
    public void aSelectionMadeIntoANoteInTheCitationGraphIsSaved() throws Exception {
        AppHost host = new AppHost();
        Activity graph = host.start(citationIn(host, MedlCitationFrag.UIMode.grapherence_view));
        AppHost.note(graph.findViewById(R.id.wv), "minor ischemic stroke", "Early start looked safe", R.id.bt_notes_green);
        assertEquals("Early start looked safe", NotesDB.getInstance(host.app).getNotesListByCode(host.app, 30100001).get(0).getNote());
    }

    private static int homeRow(ListView cats, String name) {
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            if (cats.getAdapter().getItem(i) instanceof Category && name.equals(((Category) cats.getAdapter().getItem(i)).getName()))
                return i;
        throw new AssertionError("no " + name + " row");
    }

    private static int badge(ListView cats, int row) {
        return cats.getAdapter().getView(row, null, cats).findViewById(R.id.badge).getVisibility();
    }

    @Test
    public void aSavedSearchWithANewCitationAndTheFollowedJournalsAreBadgedUntilTheirListsAreOpened() throws Exception {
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
        int favs = homeRow(cats, "Favorites");
        AppHost.idleUntil(() -> badge(cats, favs) == View.VISIBLE, 20000);
        // the Favorites screen badges the search; its feed, once open, has the news seen
        AppHost.layout(home.getWindow().getDecorView());
        shadowOf(cats).performItemClick(favs);
        Activity favorites = host.start(AppHost.startedForResult(home, 10000).intent);
        View search = row(favorites, favorites.findViewById(R.id.recycler_favorites), "anticoagulant");
        assertEquals("1", ((TextView) search.findViewById(R.id.badge_feed)).getText().toString());
        search.performClick();
        Activity feed = host.start(AppHost.startedForResult(favorites, 10000).intent);
        row(feed, feed.findViewById(R.id.results_rv), "Stroke prevention in atrial fibrillation: choosing an anticoagulant");
        assertEquals(View.GONE, badge(cats, favs));

        // the followed journals' row is badged for their unseen articles until their list is opened
        int journals = homeRow(cats, "Followed Journals");
        assertEquals(View.VISIBLE, badge(cats, journals));
        AppHost.layout(home.getWindow().getDecorView());
        shadowOf(cats).performItemClick(journals);
        journalsShownAndClosed(host, home);
        AppHost.idleUntil(() -> badge(cats, journals) == View.GONE, 20000);
    }

    // the journals list that a tap on from started, once it shows them, closed back to from
    private static void journalsShownAndClosed(AppHost host, Activity from) throws Exception {
        ShadowActivity.IntentForResult started = AppHost.startedForResult(from, 10000);
        Activity list = host.start(started.intent);
        AppHost.idleUntil(() -> {
            AppHost.layout(list.getWindow().getDecorView());
            return AppHost.texts(list.getWindow().getDecorView()).contains("Bayside Journal of Cardiology");
        }, 20000);
        list.finish();
        AppHost.deliver(list, from, started);
    }

    private static int drawn(ImageView iv) {
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = AppHost.MedlineOnlyApp.class)
    public void theJournalsSquareIsBadgedForUnseenJournalArticlesAloneUntilTheJournalsAreOpened() throws Exception {
        AppHost host = new AppHost();
        host.signInOnMedlinePage(host.start(AppHost.startedForResult(host.launch(), 20000).intent), "sample.reader", "reading123");
        // the next start asks the server what is new: nothing was seen yet, in the journals or the For You feed
        Activity medline = host.start(AppHost.startedForResult(host.launch(), 20000).intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImageView journals = medline.findViewById(R.id.journals_iv);
        AppHost.idleUntil(() -> drawn(journals) == R.drawable.img_prime_browse_journals_badged, 20000);
        // the journals list, once open, has their articles seen; the For You feed keeps its news
        medline.findViewById(R.id.journals_rl).performClick();
        journalsShownAndClosed(host, medline);
        AppHost.idleUntil(() -> drawn(journals) == R.drawable.img_prime_browse_journals, 20000);
        assertEquals(View.VISIBLE, medline.findViewById(R.id.medl_tab_for_you_badge_iv).getVisibility());
    }
}
