package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The user's history as an entry of the home list.
 */
public class HistoryCategory extends Category {

	public static final Parcelable.Creator<HistoryCategory> CREATOR = new Parcelable.Creator<HistoryCategory>() {
		public HistoryCategory createFromParcel(Parcel in) {
			return new HistoryCategory(in);
		}

		public HistoryCategory[] newArray(int size) {
			return new HistoryCategory[size];
		}
	};

	public HistoryCategory(Context context) {
		// The name is the localised string at construction time and is parcelled as text. The
		// version is always 0.
		super(context.getString(R.string.category_history), 0);
	}

	/**
	 * No fields beyond name and version.
	 */
	protected HistoryCategory(Parcel in) {
		super(in);
	}
}
