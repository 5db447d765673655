package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.SavableContract;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Locale;

/**
 * One MEDLINE article, named by its PMID, as the user views, favorites, tags and annotates it.
 * Links to one read "viewcit://?id=&lt;pmid&gt;&amp;title=&lt;title&gt;"; its page on the server is
 * the MEDLINE base URL plus "ncapi/&lt;pmid&gt;".
 */
public class Citation extends MedlineDBSavable {

    public static final String URL_PREFIX = "viewcit://";

    /** The fields of a citation in the server's JSON and in citation links. */
    public enum FieldName {
        PMID,
        TITLE
    }

    private int pmid = -1;
    private String title = "";
    private String anchor = "";

    public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
        public Citation createFromParcel(Parcel in) {
            return new Citation(in);
        }

        public Citation[] newArray(int size) {
            return new Citation[size];
        }
    };

    public Citation(int pmid, String title) {
        this.pmid = pmid;
        // A null title is stored as "".
        this.title = title == null ? "" : title;
        // date is the save time in ms, set to now on creation.
        this.date = System.currentTimeMillis();
    }

    /** From a citation link: "viewcit://?id=123&title=Some title" (the title runs to the end), or its page ".../ncapi/123". */
    public Citation(String url) throws ParseException {
        int page = url == null ? -1 : url.indexOf("/" + MedlineCategory.MEDLINE_PATH + "ncapi/");
        // The page URL becomes "?id=<digits>" from the first run of digits: ".../ncapi/123?x=1"
        // gives "?id=123". With no digits it gives "?id=", which fails as a bad PMID.
        if (page >= 0)
            url = "?id=" + url.substring(page).replaceFirst("\\D*(\\d*).*", "$1");
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0)
            throw new ParseException("not a citation link: " + url, 0);
        String query = url.substring(q + 1);
        String lower = query.toLowerCase(Locale.ROOT);
        // "title=" is found in any case and runs to the end, so a '&' stays in the title. An id
        // after the title would be taken as part of the title, leaving no PMID.
        int t = lower.indexOf("title=");
        if (t >= 0) {
            title = query.substring(t + "title=".length());
            query = query.substring(0, t);
        }
        // The id key matches in any case and the value is trimmed. A later "id=" overrides an
        // earlier one.
        for (String pair : query.split("&")) {
            if (pair.toLowerCase(Locale.ROOT).startsWith("id=")) {
                try {
                    pmid = Integer.parseInt(pair.substring(3).trim());
                } catch (NumberFormatException e) {
                    throw new ParseException("bad PMID in " + url, q);
                }
            }
        }
        // A negative id such as "id=-5" is also refused here.
        if (pmid < 0)
            throw new ParseException("no PMID in " + url, q);
        date = System.currentTimeMillis();
    }

    /** From the server's JSON: PMID (or code) and TITLE (or title). */
    public Citation(JSONObject obj) throws JSONException {
        // Upper-case keys are preferred, then "code" and "title". With neither PMID nor code
        // present, getInt throws.
        pmid = obj.has(FieldName.PMID.name()) ? obj.getInt(FieldName.PMID.name()) : obj.getInt("code");
        title = obj.optString(FieldName.TITLE.name(), obj.optString("title", ""));
        date = System.currentTimeMillis();
    }

    private Citation(Parcel in) {
        // This order must match writeToParcel.
        pmid = in.readInt();
        title = in.readString();
        anchor = in.readString();
        date = in.readLong();
    }

    /** A citation link, or a citation's page on the server. */
    public static boolean isCitationUrl(String url) {
        // A link by scheme, or a server page by its path anywhere in the URL.
        return url != null && (url.startsWith(URL_PREFIX) || url.contains("/" + MedlineCategory.MEDLINE_PATH + "ncapi/"));
    }

    /** The PMID as text, "" for none. */
    public String getPMID() {
        return pmid < 0 ? "" : Integer.toString(pmid);
    }

    /** The PMID, -1 for none. */
    public int getPMIDInt() {
        return pmid;
    }

    public String getTitle() {
        return title;
    }

    /** Where the page opens (such as "note-12"), "" for the top. */
    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor == null ? "" : anchor;
    }

    /** Sets when the citation was saved (ms). */
    public void setTime(long time) {
        date = time;
    }

    public boolean isFavorited(Context context) {
        return FavoritesDB.getInstance(context).getFavMedRecord(getKeyString()) != null;
    }

    public boolean isTagged(Context context) {
        return !FavoritesDB.getInstance(context).getTagsForSavable(this).isEmpty();
    }

    @Override
    public String getDisplayString() {
        return title;
    }

    @Override
    public SavableContract.SavableType getSavableType() {
        return SavableContract.SavableType.citation;
    }

    @Override
    public SavableContract.SavableTypeCode getSavableTypeCode() {
        return SavableContract.SavableTypeCode.MLU;
    }

    /** The PMID. */
    @Override
    public String getKeyString() {
        // With no PMID the key is "".
        return getPMID();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(pmid);
        out.writeString(title);
        out.writeString(anchor);
        out.writeLong(date);
    }
}
