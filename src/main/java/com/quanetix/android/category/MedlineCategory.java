package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MEDLINE search, present when res.db holds an "MLC" resource (its extra is the display name)
 * and always in the MEDLINE-only app, which syncs no resources.
 * Its server calls go under getBaseUrl(), the app server's base URL plus "medline/".
 */
public class MedlineCategory extends ContentCategory {

	public static final int MEDLINE_CATCODE = 364;
	public static final String MEDLINE_PATH = "medline/";
	/** Citation links name their PMID as "id=<pmid>" or, in the citation graph, "pmid=<pmid>". */
	public static final String PMID_PREFIX = "id=";
	public static final String PMID_PREFIX_2 = "pmid=";
	private static final Pattern PMID_PATTERN = Pattern.compile("(?:^|[?&/])(?:id|pmid)=(\\d+)");

	public enum IconType { medline, favs_citation, favs_search, notes_citation }

	private boolean medlineEnabled;
	private String baseUrl;
	private IconType iconType = IconType.medline;

	public static final Parcelable.Creator<MedlineCategory> CREATOR = new Parcelable.Creator<MedlineCategory>() {
		public MedlineCategory createFromParcel(Parcel in) {
			return new MedlineCategory(in);
		}

		public MedlineCategory[] newArray(int size) {
			return new MedlineCategory[size];
		}
	};

	public MedlineCategory(Context context) {
		this(context, ResourceDB.getResourceDB(context).getResourceByType(context, "MLC"));
	}

	private MedlineCategory(Context context, ResourceRec mlc) {
		// A missing "MLC" resource, or one with a null or empty extra, still names the category
		// "MEDLINE".
		super(context, mlc != null && mlc.getExtra() != null && mlc.getExtra().length() > 0 ? mlc.getExtra() : "MEDLINE",
				0, MEDLINE_CATCODE, 0);
		// Enabled by the resource, or always in the MEDLINE-only app, which has none.
		medlineEnabled = mlc != null || UBActivity.isMedlApp(context);
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + MEDLINE_PATH;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: enabled flag, base URL, icon
	 * ordinal.
	 */
	protected MedlineCategory(Parcel in) {
		super(in);
		medlineEnabled = in.readInt() == 1;
		baseUrl = in.readString();
		iconType = IconType.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(medlineEnabled ? 1 : 0);
		out.writeString(baseUrl);
		// The icon is written as its ordinal, so the writer and the reader must share one IconType
		// order.
		out.writeInt(iconType.ordinal());
	}

	@Override
	public boolean getIsClickable() {
		return true;
	}

	public boolean getMedlineEnabled() {
		return medlineEnabled;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public IconType getIconType() {
		return iconType;
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	/** Links that the MEDLINE screens handle: viewcit://, viewdb:// and searchdb://medline. */
	public static boolean isMedlineUrl(String url) {
		return url != null && (url.startsWith("viewcit://") || url.startsWith("viewdb://") || url.startsWith("searchdb://medline"));
	}

	/** The PMID a link names ("id=<pmid>" or "pmid=<pmid>"), or null. */
	public static String getPMIDFromUrl(String url) {
		if (url == null)
			return null;
		Matcher m = PMID_PATTERN.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	/** "viewdb://<path>?<query>" as a page of the MEDLINE server: base + "medline/<path>?<query>". */
	public static String convertViewDBUrlToHttp(String base, String url) {
		return base + MEDLINE_PATH + url.substring("viewdb://".length());
	}

	/** "viewdb://<path>?<query>" as a page of the app servlet: base + "<servlet>/viewdb/<path>?<query>". */
	public static String convertViewDBUrlToHttpNew(String base, String url) {
		// Takes the same input as convertViewDBUrlToHttp, but places the path under the servlet's
		// "viewdb/" path instead of "medline/".
		return base + UBActivity.getMainServletName() + "/viewdb/" + url.substring("viewdb://".length());
	}
}
