/*
 * A deck card that is filled by Gson through its @Expose fields and passed between Android
 * components as a Parcelable. After Gson fills a card, gsonPostProcess stamps the card's id onto
 * its question, answer and note data, and takes noteId from the note. A private no-argument
 * constructor builds a sentinel card flagged as the deck's end, which getLastCard hands to session
 * logic. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 * Equality compares ids only.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetix.android.utility.GsonPostProcessable;

public class FlashCard implements GsonPostProcessable, Parcelable {

    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_APP_LINK = "application/ub-link";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_NOTE = "application/ub-note";

	@Expose
	private int id;
	@Expose
	private int deckId;
	@Expose
	private String title;
	@Expose
	private int catcode;
	@Expose
	private int questionId;
	@Expose
	private int answerId;
	/**
	 * Stays -1 unless a constructor, the Parcel or gsonPostProcess sets it from an attached note.
	 */
	@Expose
	private int noteId = -1;
	@Expose
	@SerializedName("questionFcData")
	private FlashcardData question;
	@Expose
	@SerializedName("answerFcData")
	private FlashcardData answer;
	@Expose
	@SerializedName("noteFcData")
	private FlashcardData note = null;
	@Expose
	private String catName = "";
	private String questionViewable;
	private String answerViewable;
    /**
     * Not exposed to Gson, so it is true only for the sentinel or for a card unparcelled from one.
     */
    private boolean isLastCard = false;


	// reserved for the "special" last card instance
	private FlashCard() {
        // Every other field keeps its default: id 0, null title and data, noteId -1 and catName
        // "".
        isLastCard = true; // this is the special last card!
    }

	public FlashCard(int id, int deckId, String title, int catcode,
			int questionId, int answerId, int noteId) {
		this.id = id;
		this.deckId = deckId;
		this.title = title;
		this.catcode = catcode;
		this.questionId = questionId;
		this.answerId = answerId;
		this.noteId = noteId;
	}
	
	/**
	 * Must read in the same sequence writeToParcel writes; reordering one side without the other
	 * shifts every later value.
	 */
	public  FlashCard(Parcel in){
		id = in.readInt();
		deckId  = in.readInt();
		title = in.readString();
		catcode = in.readInt();
		questionId = in.readInt();
		answerId = in.readInt();
		noteId = in.readInt();
		
		// readParcelable gives null where writeParcelable wrote null, so a card without a note, or
		// the sentinel, survives the round trip.
		question = in.readParcelable(FlashcardData.class.getClassLoader());
		answer = in.readParcelable(FlashcardData.class.getClassLoader());
		note = in.readParcelable(FlashcardData.class.getClassLoader());

        catName = in.readString();

        // The flag travels as an int, 1 for true and 0 for false.
        isLastCard = in.readInt() == 1;
	}


	public int getId() {
		return id;
	}


	public int getDeckId() {
		return deckId;
	}


	public String getTitle() {
		return title;
	}
	
	public int getQuestionId() {
		return questionId;
	}

	public int getAnswerId() {
		return answerId;
	}

	public int getNoteId() {return noteId;}


	public FlashcardData getQuestion() {
		return question;
	}


	public FlashcardData getAnswer() {
		return answer;
	}


	public String getQuestionViewable() {
		return questionViewable;
	}


	public void setQuestionViewable(String questionViewable) {
		this.questionViewable = questionViewable;
	}


	public String getAnswerViewable() {
		return answerViewable;
	}


	public void setAnswerViewable(String answerViewable) {
		this.answerViewable = answerViewable;
	}

    public FlashcardData getNote() {
        return note;
    }

	public int getCatcode() {
		return catcode;
	}


	public String getCatName() {
		return catName;
	}
	
	public void setQuestion(FlashcardData question) {
		this.question = question;
	}


	public void setAnswer(FlashcardData answer) {
		this.answer = answer;
	}

	public void setNote(FlashcardData note) { this.note = note; }


	public void setCatName(String catName) {
		this.catName = catName;
	}

	/**
	 * Returns the "special" FlashCard instance that represents the last card of a deck.
	 * 
	 * @return	a FlashCard object, represented the "last card in the deck". This is
	 * to indicate to session logic, that the end of the deck has been reached.
	 */
	public static FlashCard getLastCard() {
		// Each call builds a new instance, so callers must test isLastCard() rather than compare
		// references.
		return new FlashCard();
	}


    public boolean isLastCard() {
        return isLastCard;
    }


	/**
	 * Question and answer only receive this card's id; questionId and answerId are left as Gson
	 * set them. When a note is present, noteId is overwritten with the note's own id; otherwise it
	 * keeps its current value.
	 */
	public void gsonPostProcess() {
        if (question != null) {
            question.setFlashcardId(id);
        }

        if (answer != null) {
            answer.setFlashcardId(id);
        }

		if (note != null) {
			noteId = note.getId();
			note.setFlashcardId(id);
		}

	}
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(id);
    	out.writeInt(deckId);
    	out.writeString(title);
    	out.writeInt(catcode);
    	out.writeInt(questionId);
    	out.writeInt(answerId);
		out.writeInt(noteId);
    	out.writeParcelable(question, 0);
    	out.writeParcelable(answer, 0);
		out.writeParcelable(note, 0);
        out.writeString(catName);
        // Written last, so the Parcel constructor reads it last.
        out.writeInt(isLastCard ? 1 : 0);
    }
    
    public static final Parcelable.Creator<FlashCard> CREATOR
            = new Parcelable.Creator<FlashCard>() {
        public FlashCard createFromParcel(Parcel source) {
            return new FlashCard(source);
        }

        public FlashCard[] newArray(int size) {
            return new FlashCard[size];
        }
    };

    @Override
    public boolean equals(Object object)
    {
        boolean isEqual= false;

        // A card with id 5 equals any other FlashCard with id 5, whatever its title or data.
        if (object != null && object instanceof FlashCard)
        {
            isEqual = (this.getId() == ((FlashCard) object).getId());
        }

        return isEqual;
    }
}
