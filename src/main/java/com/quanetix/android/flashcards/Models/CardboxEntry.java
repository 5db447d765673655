package com.quanetix.android.flashcards.Models;

/**
 * Where one card of a deck sits in the deck's cardbox: its compartment (0 = new or missed,
 * numCompartments - 1 = learned) and its place in that compartment's queue.
 */
public class CardboxEntry {

    /**
     * compartment runs from 0 to the deck's numCompartments - 1, which CardBox.cleanCardboxes
     * enforces in grasp_db; position orders the cards within that compartment.
     */
    private final int deckId;
    private final int flashcardId;
    private final int compartment;
    private final int position;

    public CardboxEntry(int deckId, int flashcardId, int compartment, int position) {
        this.deckId = deckId;
        this.flashcardId = flashcardId;
        this.compartment = compartment;
        this.position = position;
    }

    public int getDeckId() {
        return deckId;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public int getCompartment() {
        return compartment;
    }

    public int getPosition() {
        return position;
    }
}
