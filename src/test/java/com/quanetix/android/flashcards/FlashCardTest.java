package com.quanetix.android.flashcards;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.utility.GsonPostProcessingEnabler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashCardTest {

    @Test
    public void parsedCardJoinsItsParts() {
        String json = "{\"id\":7,\"deckId\":3,\"title\":\"Asthma\",\"catcode\":101,\"questionId\":70,\"answerId\":71,"
                + "\"questionFcData\":{\"id\":70,\"type\":\"text/plain\",\"data\":[81]},"
                + "\"answerFcData\":{\"id\":71,\"type\":\"text/plain\",\"data\":[65]},"
                + "\"noteFcData\":{\"id\":72,\"type\":\"application/ub-note\",\"data\":[78]}}";
        // Without the post-processing factory, plain Gson would only parse the fields. The parts'
        // JSON carries no flashcard id, so the 7 asserted below comes from the card.
        FlashCard card = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                .create().fromJson(json, FlashCard.class);

        assertEquals(7, card.getQuestion().getFlashcardId());
        assertEquals(7, card.getAnswer().getFlashcardId());
        assertEquals(7, card.getNote().getFlashcardId());
        // 72 comes from noteFcData; the card JSON has no top-level note id.
        assertEquals(72, card.getNoteId());
        assertEquals("Q", new String(card.getQuestion().getData()));
    }
}
