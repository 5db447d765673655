package com.quanetix.android.flashcards;

/**
 * A deck of the account's decks file (the whole SQLite file that sync.SyncGrasp downloads, see
 * sync.SQLiteDB): a row of its decks table with the number of its cards, and how much of it the
 * user has learned (from the cardbox, 0 to 100). Its id is the deck's id in grasp_db too.
 */
public class DeckOld {

	/**
	 * Also the deck's id in grasp_db; CardBox.getProgress(DeckOld) queries the cardbox with it.
	 */
	private final int id;
	private final String deckKey;
	private final String name;
	private final String description;
	private final String creator;
	private final int numCompartments;
	private final String course;
	private final String date;
	private final int numCards;
	/**
	 * Stays 0 until a caller sets it from the cardbox.
	 */
	private int progress = 0;

	public DeckOld(int id, String deckKey, String name, String description, String creator, int numCompartments,
				   String course, String date, int numCards) {
		this.id = id;
		this.deckKey = deckKey;
		// Null text fields become empty strings, so these getters never return null; deckKey is
		// kept as given and may be null.
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
		this.creator = creator == null ? "" : creator;
		this.numCompartments = numCompartments;
		this.course = course == null ? "" : course;
		this.date = date == null ? "" : date;
		this.numCards = numCards;
	}

	public int getID() {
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

	public String getCreator() {
		return creator;
	}

	public int getNumCompartments() {
		return numCompartments;
	}

	public String getCourse() {
		return course;
	}

	public String getDate() {
		return date;
	}

	public int getNumCards() {
		return numCards;
	}

	/** Percent learned, 0 to 100. */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
