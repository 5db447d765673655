package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the home list: a content category from cats.db, or one of the pseudo categories
 * (web, MEDLINE, flashcards, favorites, notes, history). Categories travel between screens as
 * Parcelables, so each concrete class has its own CREATOR.
 */
public abstract class Category implements Parcelable {

	/** The ordinal is stored in cats.db's cattype column. */
	public enum CatType { content, interactions, journals }

	protected String name;
	protected int version;

	protected Category(String name, int version) {
		this.name = name;
		this.version = version;
	}

	protected Category(Parcel in) {
		// Must read in writeToParcel's order, name then version; subclasses read their own fields
		// after these.
		name = in.readString();
		version = in.readInt();
	}

	/**
	 * Builds the category of a cats.db row; catType is the row's cattype column. An unknown
	 * ordinal gives a plain content category.
	 */
	public static Category createCategory(Context context, String name, int version, int catCode, int metaId, int catType) {
		// The ordinal is what cats.db stores, so reordering or inserting CatType constants changes
		// how existing rows are read.
		if (catType == CatType.interactions.ordinal())
			return new DrugInteractionsCategory(context, name, version, catCode, metaId);
		if (catType == CatType.journals.ordinal())
			return new JournalCategory(context, name, version, catCode, metaId);
		return new ContentCategory(context, name, version, catCode, metaId);
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	/** Whether the home list lets the user open it; content categories only once installed. */
	public boolean getIsClickable() {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Subclasses append their fields after these two, in the order their Parcel constructors
		// read them.
		out.writeString(name);
		out.writeInt(version);
	}

	@Override
	public String toString() {
		return name;
	}
}
