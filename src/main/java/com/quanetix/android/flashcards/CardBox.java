package com.quanetix.android.flashcards;

import android.content.Context;
import android.database.Cursor;

import com.quanetix.android.flashcards.Models.Deck;

/**
 * The Leitner cardbox of the flashcard decks: each card of a deck sits in one of the deck's
 * compartments, from 0 (new or missed) up to numCompartments - 1 (learned). The entries live in
 * grasp_db's cardboxes table; a card with no entry counts as in compartment 0.
 */
public class CardBox {

    private static CardBox instance;

    private final Context context;

    public static synchronized CardBox getInstance(Context context) {
        if (instance == null)
            instance = new CardBox(context.getApplicationContext());
        return instance;
    }

    private CardBox(Context context) {
        this.context = context;
    }

    /**
     * Percent of the deck learned (0 to 100): the mean compartment of its stored cards over the
     * last compartment. Read from grasp_db, so it does not depend on the deck's card map.
     */
    public int getProgress(Deck deck) {
        int last = deck.getNumCompartments() - 1;
        if (last < 1)
            return 0;
        Cursor c = GraspDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT COUNT(f.id), IFNULL(SUM(b.compartment), 0) FROM flashcards f"
                        + " LEFT JOIN cardboxes b ON b.deck_id = f.deck_id AND b.flashcard_id = f.id"
                        + " WHERE f.deck_id = ?",
                new String[] { Integer.toString(deck.getId()) });
        try {
            if (!c.moveToFirst() || c.getInt(0) == 0)
                return 0;
            long percent = Math.round(100.0 * c.getLong(1) / ((long) c.getInt(0) * last));
            return (int) Math.min(100, percent);
        } finally {
            c.close();
        }
    }
}
