package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The user's favorites as an entry of the home list.
 */
public class FavoritesCategory extends Category {

	public static final Parcelable.Creator<FavoritesCategory> CREATOR = new Parcelable.Creator<FavoritesCategory>() {
		public FavoritesCategory createFromParcel(Parcel in) {
			return new FavoritesCategory(in);
		}

		public FavoritesCategory[] newArray(int size) {
			return new FavoritesCategory[size];
		}
	};

	public FavoritesCategory(Context context) {
		// The name is the localised string at construction time and is parcelled as text. The
		// version is always 0.
		super(context.getString(R.string.category_favorites), 0);
	}

	/**
	 * No fields beyond name and version.
	 */
	protected FavoritesCategory(Parcel in) {
		super(in);
	}
}
