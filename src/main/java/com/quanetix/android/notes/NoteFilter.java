/*
 * Describes one choice in the notes filter: everything (ALL), one highlight color (COLOR) or one
 * screen name (SCREENNAME), with a display title and a value. It is parcelled as title, value and
 * then type as a serializable. getFilterButtonColor maps a filter to a button color. Color filters
 * get their note color or white for an unknown value; screen-name filters, and a value of "My Blue
 * Notes", get the individual blue; everything else gets white.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import java.io.Serializable;

public class NoteFilter implements Parcelable, Serializable {

	public static final String TAG = "NOTE_FILTER";
	/**
	 * Matched case-insensitively in getFilterButtonColor.
	 */
	public static final String MY_BLUE_VALUE = "My Blue Notes";
	public static final String INDIVIDUAL_BLUE_PREFIX = " - ";

	public static final Parcelable.Creator<NoteFilter> CREATOR = new Parcelable.Creator<NoteFilter>() {
		public NoteFilter createFromParcel(Parcel in) {
			return new NoteFilter(in);
		}
		public NoteFilter[] newArray(int size) {
			return new NoteFilter[size];
		}
	};

	private String title = "";
	private String value = "";
	/**
	 * Defaults to a color filter when a constructor does not set the type.
	 */
	private Type type = Type.COLOR;

	
	/**
	 * Title, value and type are parcelled. Serializable likewise keeps type.
	 */
	public NoteFilter(Parcel in) {
		// Reads title, value, then type, the same order writeToParcel writes them.
		this.title = in.readString();
		this.value = in.readString();
		this.type = (Type) in.readSerializable();
	}

	public NoteFilter(Type type, String title, String value) {
		this.type = type;
		this.title = title;
		this.value = value;
	}

	public NoteFilter(String title) {
		// The all-notes filter always carries the value "all", whatever title it is given.
		this.type = Type.ALL;
		this.title = title;
		this.value = "all";
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// write your object's data to the passed-in Parcel
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(value);
		out.writeSerializable(type);
	}

	public static int getFilterButtonColor(NoteFilter filter, Activity activity) {
        String type = filter.getType().name();
        String value = filter.getValue();

        int drawableResId;

        // If this button represents a color.
        if(type.equalsIgnoreCase(Type.COLOR.name())) {

            // The switch is case-sensitive, so a value such as "Pink" falls through to white.
            switch(value) {
                case "pink": {
                    drawableResId = activity.getResources().getColor(R.color.notes_pink);
                } break;
                case "green": {
                    drawableResId = activity.getResources().getColor(R.color.notes_green);
                } break;
                case "yellow": {
                    drawableResId = activity.getResources().getColor(R.color.notes_yellow);
                } break;
                case "blue": {
                    drawableResId = activity.getResources().getColor(R.color.notes_blue);
                } break;
                default: {
                        drawableResId = activity.getResources().getColor(R.color.notes_white);
                } break;
            }
        }
        // Screen name or 'My Blue Notes' button.
        else if(type.equalsIgnoreCase(Type.SCREENNAME.name()) || (value.equalsIgnoreCase(MY_BLUE_VALUE))){
            drawableResId = activity.getResources().getColor(R.color.notes_individual_blue);
        }
        // Could be 'all'.
        else {
            // Reached by ALL filters and by any other filter whose value is not "My Blue Notes".
            drawableResId = activity.getResources().getColor(R.color.notes_white);
        }

		return drawableResId;
	}

	public int describeContents() {
		return 0;
	}

	public enum Type {		
		ALL,
		COLOR,
		SCREENNAME
	}
}
