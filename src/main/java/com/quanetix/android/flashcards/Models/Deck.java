package com.quanetix.android.flashcards.Models;

import java.util.HashMap;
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
    /**
     * Never null after construction, but setFlashCards stores whatever map it is given, null
     * included.
     */
    private Map<Integer, FlashCard> flashCards;
    // percent of the deck learned, worked out from the cardbox; not part of the JSON
    private transient int progress;

    /**
     * The deck starts with no cards and a progress of 0.
     */
    public Deck(int id, String deckKey, String name, String description, int numCompartments, String date,
                long time, String creator, boolean createdByMe, int subs, int likes, boolean publicDeck,
                boolean userLikes, int courseId, String courseName) {
        this.id = id;
        this.deckKey = deckKey;
        this.name = name;
        this.description = description;
        this.numCompartments = numCompartments;
        this.date = date;
        this.time = time;
        this.creator = creator;
        this.createdByMe = createdByMe;
        this.subs = subs;
        this.likes = likes;
        this.publicDeck = publicDeck;
        this.userLikes = userLikes;
        this.courseId = courseId;
        this.courseName = courseName;
        this.flashCards = new HashMap<>();
    }

    public int getId() {
        return id;
    }

    public String getDeckKey() {
        return deckKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * CardBox reports progress 0 for any value below 2.
     */
    public int getNumCompartments() {
        return numCompartments;
    }

    // "yyyy-MM-dd"
    public String getDate() {
        return date;
    }

    public long getTime() {
        return time;
    }

    public String getCreator() {
        return creator;
    }

    public boolean getCreatedByMe() {
        return createdByMe;
    }

    public int getSubs() {
        return subs;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isPublicDeck() {
        return publicDeck;
    }

    public boolean doesUserLike() {
        return userLikes;
    }

    /**
     * Changes only the local flag; likes is not adjusted.
     */
    public void setUserLikes(boolean userLikes) {
        this.userLikes = userLikes;
    }

    public int getCourseId() {
        return courseId;
    }

    /**
     * Returns the live map, so changes made through it change this deck.
     */
    public Map<Integer, FlashCard> getFlashCards() {
        return flashCards;
    }

    public void setFlashCards(Map<Integer, FlashCard> flashCards) {
        this.flashCards = flashCards;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
