package com.quanetix.android.flashcards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.flashcards.Models.Deck;

/**
 * The Leitner cardbox of the flashcard decks: each card of a deck sits in one of the deck's
 * compartments, from 0 (new or missed) up to numCompartments - 1 (learned). The entries live in
 * grasp_db's cardboxes table; a card with no entry counts as in compartment 0.
 */
public class CardBox {

    private static CardBox instance;

    private final Context context;

    /**
     * One instance per process, built on the application context so it holds no activity.
     */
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
        // With fewer than two compartments there is no scale to measure on, and the division below
        // would be by zero.
        int last = deck.getNumCompartments() - 1;
        if (last < 1)
            return 0;
        // The LEFT JOIN keeps cards that have no entry: COUNT includes them, and they add nothing
        // to the SUM, so they count as compartment 0.
        Cursor c = GraspDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT COUNT(f.id), IFNULL(SUM(b.compartment), 0) FROM flashcards f"
                        + " LEFT JOIN cardboxes b ON b.deck_id = f.deck_id AND b.flashcard_id = f.id"
                        + " WHERE f.deck_id = ?",
                new String[] { Integer.toString(deck.getId()) });
        try {
            if (!c.moveToFirst() || c.getInt(0) == 0)
                return 0;
            // For example, 3 cards and 5 compartments (last = 4) with entries 4 and 2 and one card
            // missing gives 100 * 6 / (3 * 4) = 50. The long cast keeps count * last from
            // overflowing an int.
            long percent = Math.round(100.0 * c.getLong(1) / ((long) c.getInt(0) * last));
            return (int) Math.min(100, percent);
        } finally {
            c.close();
        }
    }

    /**
     * Percent learned (0 to 100) of a deck of the downloaded decks file: the mean compartment of
     * its cards, a card with no entry counting as compartment 0, over the last compartment.
     */
    public int getProgress(DeckOld deck) {
        int last = deck.getNumCompartments() - 1;
        // The SUM covers every entry stored under the deck id, while numCards comes from the decks
        // file. Math.min keeps the result at 100 at most.
        if (last < 1 || deck.getNumCards() == 0)
            return 0;
        Cursor c = GraspDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(compartment), 0) FROM cardboxes WHERE deck_id = ?",
                new String[] { Integer.toString(deck.getID()) });
        try {
            if (!c.moveToFirst())
                return 0;
            long percent = Math.round(100.0 * c.getLong(0) / ((long) deck.getNumCards() * last));
            return (int) Math.min(100, percent);
        } finally {
            c.close();
        }
    }

    /**
     * Tidies the cardbox against the decks in grasp_db: drops the entries of cards that a deck no
     * longer has and brings entries above a deck's last compartment down to it. The entries of
     * decks that grasp_db does not hold are left alone; a sync resets those of decks that went away.
     */
    public void cleanCardboxes() {
        SQLiteDatabase db = GraspDatabaseHelper.getInstance(context).getWritableDatabase();
        // One transaction, so both statements apply together or neither does.
        db.beginTransaction();
        try {
            // Only decks present in grasp_db are touched, since for the others an empty flashcards
            // lookup would wipe every entry.
            db.execSQL("DELETE FROM cardboxes WHERE deck_id IN (SELECT id FROM decks) AND NOT EXISTS"
                    + " (SELECT 1 FROM flashcards f WHERE f.deck_id = cardboxes.deck_id AND f.id = cardboxes.flashcard_id)");
            // For a deck missing from decks, the subquery is NULL and compartment > NULL is not
            // true, so its rows stay as they are. MAX(..., 0) keeps a deck with no compartments
            // from pushing entries below 0.
            db.execSQL("UPDATE cardboxes SET compartment = (SELECT MAX(d.num_compartments - 1, 0) FROM decks d WHERE d.id = cardboxes.deck_id)"
                    + " WHERE compartment > (SELECT MAX(d.num_compartments - 1, 0) FROM decks d WHERE d.id = cardboxes.deck_id)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
