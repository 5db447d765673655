package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * A web page on the home list, from an "ICL" resource: its extra is the name and its blob the
 * URL, in which "%id%" stands for the customer key.
 */
public class WebCategory extends Category {

	private int resId;
	private String url;

	public static final Parcelable.Creator<WebCategory> CREATOR = new Parcelable.Creator<WebCategory>() {
		public WebCategory createFromParcel(Parcel in) {
			return new WebCategory(in);
		}

		public WebCategory[] newArray(int size) {
			return new WebCategory[size];
		}
	};

	public WebCategory(Context context, int resId, String customerKey) {
		// Starts with an empty name. If the resource is not found, name stays "" and url stays
		// null.
		super("", 0);
		this.resId = resId;
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resId);
		if (rec != null) {
			name = rec.getExtra();
			String blob = rec.getBlobAsString();
			// A missing blob gives an empty URL. A null customer key removes "%id%" rather than
			// leaving it in place.
			url = blob == null ? "" : blob.replace("%id%", customerKey == null ? "" : customerKey);
			version = rec.getVer() == null ? 0 : parseInt(rec.getVer());
		}
	}

	protected WebCategory(Parcel in) {
		super(in);
		resId = in.readInt();
		url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(resId);
		out.writeString(url);
	}

	public String getUrl() {
		return url;
	}

	public int getResId() {
		return resId;
	}

	/**
	 * Surrounding spaces are trimmed; a blank or non-numeric version counts as 0, as a missing one
	 * does.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
