package com.quanetix.android.category;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceRec;

/**
 * The flashcard decks, from the "FCD" resource: its extra is "<deck database name>^<display
 * name>", and its blob, when it is a web address, the page where decks are added or removed.
 */
public class GraspCategory extends Category {

	private String moreDecksUrl = "";

	public static final Parcelable.Creator<GraspCategory> CREATOR = new Parcelable.Creator<GraspCategory>() {
		public GraspCategory createFromParcel(Parcel in) {
			return new GraspCategory(in);
		}

		public GraspCategory[] newArray(int size) {
			return new GraspCategory[size];
		}
	};

	public GraspCategory(Activity activity, ResourceRec rec) {
		super("", 0);
		// rec must not be null. A null extra is read as "".
		String extra = rec.getExtra() == null ? "" : rec.getExtra();
		int caret = extra.indexOf('^');
		// Text after the first '^' is the name, so "cards^My Decks" gives "My Decks". Without a
		// caret the whole extra is the name.
		name = caret >= 0 ? extra.substring(caret + 1) : extra;
		String blob = rec.getBlob() == null ? "" : rec.getBlobAsString();
		// A blob not starting with "http" leaves moreDecksUrl "", never null.
		if (blob.startsWith("http"))
			moreDecksUrl = blob;
	}

	protected GraspCategory(Parcel in) {
		super(in);
		// Reads after Category's fields, matching writeToParcel.
		moreDecksUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(moreDecksUrl);
	}

	public String getMoreDecksUrl() {
		return moreDecksUrl;
	}
}
