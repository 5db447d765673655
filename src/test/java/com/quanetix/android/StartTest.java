package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.category.Category;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    @Test
    public void freshInstallSignsInSyncsAndShowsTheAccountsCategories() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.launch();
        // A fresh install has no key, so home starts sync for a result; this waits up to 20 s for
        // it.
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
                "Citations", "Flashcards", "Followed Journals", "For You", "Practice Exams", "History"), rows);
    }

    @Test
    public void aWrongPasswordOnTheOnboardingPageShowsTheServersMessageAndStoresNoKey() throws Exception {
        AppHost host = new AppHost();
        // The sync screen is started directly from the intent the launch asked for.
        Activity sync = host.start(AppHost.startedForResult(host.launch(), 20000).intent);
        // The onboarding page is a dialog, shown once the sync screen has loaded.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        // The password differs by one digit from "reading123", the one that signs in later.
        host.signInOnOnboardingPage(ShadowDialog.getLatestDialog(), "sample.reader", "reading124");
        AppHost.idle();
        assertEquals("The user name or password is not correct.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(PropsLoader.getProperties(sync).getCustomerKey());
        // A refused sign-in leaves the sync screen in place: no next screen is asked for.
        assertNull(shadowOf(sync).getNextStartedActivityForResult());
    }

    @Test
    public void theDrawerUpdatesTheContentInPlaceAndSignsOutToAFreshStart() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        // Kept before the update, so the wait below can see it change.
        String lastSync = PropsLoader.getProperties(home).getProperty(PropsLoader.Property.lastsync, null);
        AppHost.tap(home.findViewById(R.id.left_drawer), "Update content");
        // the sync ends by reading the properties afresh
        AppHost.idleUntil(() -> !lastSync.equals(PropsLoader.getProperties(home).getProperty(PropsLoader.Property.lastsync, null)), 60000);
        // Updating stays on the home screen and starts no new one.
        assertNull(shadowOf(home).getNextStartedActivity());

        AppHost.tap(home.findViewById(R.id.left_drawer), "Sign out");
        // Sign-out asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(home.isFinishing());
        assertNull(PropsLoader.getProperties(home).getCustomerKey());
        // Running what sign-out started lands on sync again, as a fresh install does.
        Activity again = host.start(shadowOf(home).getNextStartedActivity());
        assertEquals(SyncActivity.class.getName(), AppHost.startedForResult(again, 20000).intent.getComponent().getClassName());
    }

    @Test
    public void theAboutPageAndTheLinksOfPushMessagesAndAlertsOpenWhatTheyName() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.left_drawer), "About this app");
        WebView about = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        assertEquals("file:///android_asset/en-about.html", shadowOf(about).getLastLoadedUrl());

        // a link to a server page, as a push message or an alert carries it
        String page = host.base + "app/account?ck=sample1";
        // The page is encoded so its own "?" and "=" stay inside the url parameter.
        Activity link = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ubapp://web?url=" + Uri.encode(page)))
                .setClass(home, NotifActivity.class));
        Activity web = host.startNext(link);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());

        // an alert of the home slideshow that links a citation's page opens it, under the title the server gives
        ViewGroup slideshow = home.findViewById(R.id.alerts_slideshow_rl);
        ViewPager slides = (ViewPager) slideshow.getChildAt(0);
        // Jumps to the last slide without animation so the citation alert's page is built.
        slides.setCurrentItem(slides.getAdapter().getCount() - 1, false);
        AppHost.layout(home.getWindow().getDecorView());
        // Drops earlier starts, so the next read is the one the alert's click made.
        AppHost.forgetStarted(home);
        alert(slideshow, "Citation of the week").performClick();
        Intent citation = AppHost.startedForResult(home, 10000).intent;
        assertEquals("Stroke prevention in atrial fibrillation: choosing an anticoagulant",
                ((Citation) citation.getParcelableExtra("medline_citation")).getTitle());
    }

    /**
     * Depth-first search for an alert_rl view whose texts hold the title; returns the first in
     * child order, or null.
     */
    private static View alert(View v, String title) {
        if (v.getId() == R.id.alert_rl && AppHost.texts(v).contains(title))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = alert(((ViewGroup) v).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void anInactiveKeyIsActivatedOnceOnTheAccountPage() throws Exception {
        AppHost host = new AppHost();
        // Finished so the next launch starts afresh with the key set below.
        host.signedInHome().finish();
        // a preview key that the store's purchase service marked inactive
        PropsLoader props = PropsLoader.getProperties(host.app);
        props.setProperty(PropsLoader.Property.is_key_active.name(), "false");
        props.setCustomerKey(host.app, "preview7");
        // Counted so the wait below sees only dialogs this launch shows.
        int shown = ShadowDialog.getShownDialogs().size();
        host.launch();
        // Idles 3 s past the splash before waiting on the account page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));     // the splash
        AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown, 20000);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        assertEquals(host.base + "app/account?ck=preview7", shadowOf(page).getLastLoadedUrl());
        ((FunctionCallInterceptor) shadowOf(page).getJavascriptInterface("appInterface"))
                .processHTML(PalmHelper.readUrl(null, host.base + "app/signin?user=sample.reader&password=reading123"));
        AppHost.idle();
        assertEquals("sample1", PropsLoader.getProperties(host.app).getCustomerKey());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Activity next = host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.idleUntil(() -> next.findViewById(R.id.cats_lv) != null, 20000);
        // The second launch adds no dialog: the key is activated once.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
