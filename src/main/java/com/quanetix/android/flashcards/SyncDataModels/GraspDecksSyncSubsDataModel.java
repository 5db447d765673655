package com.quanetix.android.flashcards.SyncDataModels;

import com.quanetix.android.flashcards.Models.Deck;

import java.util.List;

/**
 * The decks a user subscribed to and unsubscribed from, as the deck API sends them. Field names
 * are the JSON keys.
 */
public class GraspDecksSyncSubsDataModel {

    /**
     * Nothing here sets these lists, so each stays null unless the JSON fills it; callers must
     * allow for null.
     */
    List<UserDeckSubscription> subsList;
    List<UserDeckSubscription> unsubsList;

    public List<UserDeckSubscription> getSubsList() {
        return subsList;
    }

    public List<UserDeckSubscription> getUnsubsList() {
        return unsubsList;
    }

    public static class UserDeckSubscription {

        Deck deck;
        String deckKey;

        public Deck getDeck() {
            return deck;
        }

        public String getDeckKey() {
            return deckKey;
        }
    }
}
