package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import com.quanetix.android.R;

/**
 * The sections of the record on screen, shown in the tablet's index panel in place of the
 * category's index. It lives only on screen, so its adapter is not parcelled.
 */
public class SectionsIndexCategory extends Category {

	/**
	 * Never parcelled, so a copy made from a parcel has a null adapter.
	 */
	private ListAdapter sectionsAdapter;

	public static final Parcelable.Creator<SectionsIndexCategory> CREATOR = new Parcelable.Creator<SectionsIndexCategory>() {
		public SectionsIndexCategory createFromParcel(Parcel in) {
			return new SectionsIndexCategory(in);
		}

		public SectionsIndexCategory[] newArray(int size) {
			return new SectionsIndexCategory[size];
		}
	};

	public SectionsIndexCategory(Context context, ListAdapter sectionsAdapter) {
		super(context.getString(R.string.category_sections), 0);
		this.sectionsAdapter = sectionsAdapter;
	}

	protected SectionsIndexCategory(Parcel in) {
		// Leaves sectionsAdapter null: only the Category part survives parcelling, and callers
		// must expect null.
		super(in);
	}

	public ListAdapter getSectionsAdapter() {
		return sectionsAdapter;
	}
}
