package com.quanetix.android.flashcards.Models;

import java.util.Map;

/**
 * A flashcard deck with its cards keyed by card id. Field names are the deck API's JSON keys.
 */
public class Deck {

    private int id;
    private String deckKey;
    private String name;
    private String description;
    private int numCompartments;
    private String date;
    private long time;
    private String creator;
    private boolean createdByMe;
    private int subs;
    private int likes;
    private boolean publicDeck;
    private boolean userLikes;
    private int courseId;
    private String courseName;
    private Map<Integer, FlashCard> flashCards;
}
