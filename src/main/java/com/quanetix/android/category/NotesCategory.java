package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The user's notes as an entry of the home list.
 */
public class NotesCategory extends Category {

	public static final Parcelable.Creator<NotesCategory> CREATOR = new Parcelable.Creator<NotesCategory>() {
		public NotesCategory createFromParcel(Parcel in) {
			return new NotesCategory(in);
		}

		public NotesCategory[] newArray(int size) {
			return new NotesCategory[size];
		}
	};

	public NotesCategory(Context context) {
		// Named by the category_notes string. Nothing else is kept, so the parcel holds only what
		// Category writes.
		super(context.getString(R.string.category_notes), 0);
	}

	protected NotesCategory(Parcel in) {
		super(in);
	}
}
