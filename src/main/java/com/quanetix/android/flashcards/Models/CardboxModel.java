package com.quanetix.android.flashcards.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * The cardbox entries of one deck, as stored in grasp_db.
 */
public class CardboxModel {

    private final int deckId;
    /**
     * Kept in the order added, so getCardIds follows that order. Duplicates are not checked.
     */
    private final List<CardboxEntry> entries = new ArrayList<>();

    public CardboxModel(int deckId) {
        this.deckId = deckId;
    }

    public void addEntry(CardboxEntry entry) {
        entries.add(entry);
    }

    // a new list on each call, which the caller may change
    public List<Integer> getCardIds() {
        List<Integer> ids = new ArrayList<>();
        for (CardboxEntry entry : entries)
            ids.add(entry.getFlashcardId());
        return ids;
    }
}
