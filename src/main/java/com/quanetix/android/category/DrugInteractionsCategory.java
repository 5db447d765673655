package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drug-interaction category (cattype interactions). Its "<catCode>.db" lists its tabs in table
 * id(drugid, name), each tab's drugs as catind rows whose parent_id is that drugid (code = the
 * drug's monograph in ct), and its interactions in
 * interactions(druga, drugb, signif, severity, code): druga and drugb are drug codes, signif the
 * significance level (1 most severe), severity a letter ("N" none) and code the interaction
 * monograph in ct.
 */
public class DrugInteractionsCategory extends ContentCategory {

	/**
	 * Own CREATOR so unparcelling gives this class, not a plain ContentCategory.
	 */
	public static final Parcelable.Creator<DrugInteractionsCategory> CREATOR = new Parcelable.Creator<DrugInteractionsCategory>() {
		public DrugInteractionsCategory createFromParcel(Parcel in) {
			return new DrugInteractionsCategory(in);
		}

		public DrugInteractionsCategory[] newArray(int size) {
			return new DrugInteractionsCategory[size];
		}
	};

	/**
	 * Only createCategory picks this class, for rows whose cattype is interactions.
	 */
	public DrugInteractionsCategory(Context context, String name, int version, int catCode, int metaId) {
		super(context, name, version, catCode, metaId);
	}

	/**
	 * No fields of its own, so the parcel layout is ContentCategory's.
	 */
	protected DrugInteractionsCategory(Parcel in) {
		super(in);
	}
}
