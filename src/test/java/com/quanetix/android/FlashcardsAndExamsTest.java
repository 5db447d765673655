package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.flashcards.DeckOld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsAndExamsTest {

    /**
     * Runs after every test, so what AppHost.forgetInstances clears does not leak between tests.
     */
    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    // the decks list, from the home list's Flashcards of a fresh install signed in and synced
    private static Activity decks(AppHost host) throws Exception {
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Flashcards");
        // The Flashcards row opens one screen, which in turn starts the decks list, hence two
        // steps.
        return host.startNext(host.startNext(home));
    }

    @Test
    public void theDecksListShowsTheAccountsDecksAfterTheSync() throws Exception {
        Activity decks = decks(new AppHost());
        ListView list = decks.findViewById(R.id.decks_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anticoagulant basics", ((DeckOld) list.getAdapter().getItem(0)).getName());
        assertEquals(View.VISIBLE, decks.findViewById(R.id.add_remove_b).getVisibility());
    }

    @Test
    public void answeringADecksCardsGivesTheSummaryAndTheLearnedShare() throws Exception {
        AppHost host = new AppHost();
        Activity decks = decks(host);
        AppHost.tap(decks.findViewById(R.id.decks_lv), "Anticoagulant basics");
        Activity study = host.startNext(decks);
        // Even cards are marked knew and odd ones missed, so six cards give 3 knew, matching the
        // message below.
        for (int card = 0; card < 6; card++) {
            // The answer buttons follow showing the card, so show is clicked first each time.
            study.findViewById(R.id.grasp_study_show_b).performClick();
            study.findViewById(card % 2 == 0 ? R.id.grasp_study_knew_b : R.id.grasp_study_missed_b).performClick();
            AppHost.idle();
        }
        assertEquals("You knew 3 of 6 cards. The deck is 13% learned.",
                ((TextView) study.findViewById(R.id.grasp_study_message_tv)).getText().toString());
    }

    @Test
    public void anExamAnsweredInEachModeShowsItsProgress() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Practice Exams");
        Activity index = host.startNext(home);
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
        // The test sees the bridge only as an Object, so answer is found by reflection;
        // setAccessible lets the call work even if its class is not public.
        Method answer = page.getClass().getMethod("answer", int.class, String.class);
        answer.setAccessible(true);
        answer.invoke(page, 1, "b");
        answer.invoke(page, 2, "a");
        // Two answers are given in study mode, then one in test mode after this switch.
        exam.findViewById(R.id.exam_test_b).performClick();
        answer.invoke(page, 1, "a");
        AppHost.idle();
        // Study 2 and test 1 out of 3 questions.
        assertEquals("Answered: study 2, test 1, of 3 questions",
                ((TextView) exam.findViewById(R.id.exam_progress_tv)).getText().toString());

        exam.finish();
        // The index learns of the progress only through the exam's result, so the result is
        // delivered before the row is read.
        AppHost.deliver(exam, index, toExam);
        // The row is built fresh from the adapter, so it shows current progress rather than the
        // view drawn before the exam.
        View row = list.getAdapter().getView(0, null, list);
        // 2 of 3 is 67% and 1 of 3 is 33%, rounded to whole percents.
        assertEquals("Study 67% · Test 33%", ((TextView) row.findViewById(R.id.index_list_item_prog_tv)).getText().toString());
    }
}
