package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of a flashcard (question, answer or note): its MIME-like type and its bytes.
 */
public class FlashcardData implements Parcelable {

    private int id;
    private int flashcardId;
    private String type;
    private byte[] data;

    public FlashcardData(int id, int flashcardId, String type, byte[] data) {
        this.id = id;
        this.flashcardId = flashcardId;
        this.type = type;
        this.data = data;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a change to either method must be
     * mirrored in the other.
     */
    private FlashcardData(Parcel in) {
        id = in.readInt();
        flashcardId = in.readInt();
        type = in.readString();
        // A null array written by writeByteArray comes back as null.
        data = in.createByteArray();
    }

    public int getId() {
        return id;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so changes to it change this part.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(flashcardId);
        out.writeString(type);
        out.writeByteArray(data);
    }

    public static final Parcelable.Creator<FlashcardData> CREATOR = new Parcelable.Creator<FlashcardData>() {
        public FlashcardData createFromParcel(Parcel source) {
            return new FlashcardData(source);
        }

        public FlashcardData[] newArray(int size) {
            return new FlashcardData[size];
        }
    };
}
