package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.category.Category;
import com.quanetix.android.flashcards.DeckOld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

// Each test is a fresh install from the launcher: a sandbox of its own (an instrumentedPackages
// name of its own) keeps the app's singletons of other tests out.
@RunWith(RobolectricTestRunner.class)
public class FlashcardsAndExamsTest {

    @Test
    @Config(instrumentedPackages = "install.decks")
    public void theDecksListShowsTheAccountsDecksAfterTheSync() throws Exception {
        AppHost host = new AppHost();
        Activity home = signedIn(host);
        Activity decks = host.start(shadowOf(host.start(openHomeRow(home, "Flashcards"))).getNextStartedActivity());
        ListView list = decks.findViewById(R.id.decks_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anticoagulant basics", ((DeckOld) list.getAdapter().getItem(0)).getName());
        assertEquals(View.VISIBLE, decks.findViewById(R.id.add_remove_b).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "install.exams")
    public void anExamAnsweredInEachModeShowsItsProgress() throws Exception {
        AppHost host = new AppHost();
        Activity home = signedIn(host);
        AppHost.idleUntil(() -> !AppHost.texts(home.getWindow().getDecorView()).contains("UPDATING"), 60000);
        Activity index = host.start(openHomeRow(home, "Practice Exams"));
        ListView list = index.findViewById(R.id.index_lv);
        list.layout(0, 0, 1080, 1920);
        for (int row : new int[]{1, 0}) {     // the Exams tab, Heart rhythm
            shadowOf(list).performItemClick(row);
            AppHost.idle();
        }
        ShadowActivity.IntentForResult toExam = shadowOf(index).getNextStartedActivityForResult();
        Activity exam = host.start(toExam.intent);

        // the page's questions report answers through its "exam" bridge
        Object page = shadowOf((WebView) exam.findViewById(R.id.exam_wv)).getJavascriptInterface("exam");
        Method answer = page.getClass().getMethod("answer", int.class, String.class);
        answer.setAccessible(true);
        answer.invoke(page, 1, "b");
        answer.invoke(page, 2, "a");
        exam.findViewById(R.id.exam_test_b).performClick();
        answer.invoke(page, 1, "a");
        AppHost.idle();
        assertEquals("Answered: study 2, test 1, of 3 questions",
                ((TextView) exam.findViewById(R.id.exam_progress_tv)).getText().toString());

        exam.finish();
        AppHost.deliver(exam, index, toExam);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Study 67% · Test 33%", ((TextView) row.findViewById(R.id.index_list_item_prog_tv)).getText().toString());
    }

    private static Activity signedIn(AppHost host) throws Exception {
        Activity home = host.launch();
        return host.signInAndSync(home, AppHost.startedForResult(home, 20000));
    }

    // taps the home list's row of that category; the screen it opens
    private static Intent openHomeRow(Activity home, String name) {
        ListView list = home.findViewById(R.id.cats_lv);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Category && name.equals(((Category) list.getAdapter().getItem(i)).getName()))
                shadowOf(list).performItemClick(i);
        AppHost.idle();
        return shadowOf(home).getNextStartedActivity();
    }
}
