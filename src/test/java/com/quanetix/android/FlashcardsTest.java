package com.quanetix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    @Test
    public void answeringADecksCardsGivesTheSummaryAndTheLearnedShare() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.tap(home.findViewById(R.id.cats_lv), "Flashcards");
        Activity decks = host.startNext(host.startNext(home));
        // the sample deck that the content sync brought, opened as the decks list opens a deck
        Activity study = host.start(new Intent(decks.getIntent()).putExtra(UBActivity.IntentExtraField.deck_id.name(), 501));
        for (int card = 0; card < 6; card++) {
            study.findViewById(R.id.grasp_study_show_b).performClick();
            study.findViewById(card % 2 == 0 ? R.id.grasp_study_knew_b : R.id.grasp_study_missed_b).performClick();
            AppHost.idle();
        }
        assertEquals("You knew 3 of 6 cards. The deck is 13% learned.",
                ((TextView) study.findViewById(R.id.grasp_study_message_tv)).getText().toString());
    }
}
