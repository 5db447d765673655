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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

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
        RecyclerView list = results.findViewById(R.id.results_rv);
        AppHost.idleUntil(() -> {
            AppHost.layout(results.getWindow().getDecorView());
            return AppHost.texts(list).contains(title);
        }, 20000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.texts(list.getChildAt(i)).contains(title))
                list.getChildAt(i).performClick();
        AppHost.idle();
        Activity citation = host.startNext(results);
        AppHost.forgetStarted(citation);
        return citation;
    }

    private static List<String> shown(ViewFlipper tabs) {
        AppHost.layout(tabs.getRootView());
        return AppHost.texts(tabs.getCurrentView());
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
}
