package com.quanetix.android.category;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * The MEDLINE "for you" entries of the home list: the feed of saved searches ("FRU" resource) and
 * the followed journals ("JNL" resource).
 */
public class ForuCategory extends MedlineCategory {

	public enum ForuCatType { foru_feed, foru_journals }

	private ForuCatType foruType;

	public static final Parcelable.Creator<ForuCategory> CREATOR = new Parcelable.Creator<ForuCategory>() {
		public ForuCategory createFromParcel(Parcel in) {
			return new ForuCategory(in);
		}

		public ForuCategory[] newArray(int size) {
			return new ForuCategory[size];
		}
	};

	public ForuCategory(Activity activity, ResourceRec rec, ForuCatType type) {
		super(activity);
		foruType = type;
		String extra = rec == null ? null : rec.getExtra();
		// rec may be null. A missing or empty extra keeps the name MedlineCategory set.
		if (extra != null && extra.length() > 0)
			name = extra;
	}

	protected ForuCategory(Parcel in) {
		super(in);
		// Reads in writeToParcel's order: MedlineCategory's fields, then foruType's ordinal.
		foruType = ForuCatType.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(foruType.ordinal());
	}

	public ForuCatType getForuType() {
		return foruType;
	}

	/** The account's feed: the MEDLINE base URL plus "foru?ck=<customer key>". */
	public static String getFeedUrl(UBActivity activity, MedlineCategory mc) {
		// "foru" is appended directly, so getBaseUrl must end with "/".
		return mc.getBaseUrl() + "foru?ck=" + PropsLoader.getProperties(activity).getCustomerKey();
	}
}
