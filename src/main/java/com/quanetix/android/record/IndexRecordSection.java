/*
 * Represents a tree of section headings, where each node carries a title, a page reference,
 * optional background and foreground colors, a depth level and child nodes. IndexRecord builds a
 * one-level list with initSections and add, the JSON constructor builds nested trees from "h"
 * arrays, and the parcel methods carry the tree across recursively. flatten turns a tree into a
 * depth-first list with levels filled in for display.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexRecordSection implements Parcelable {


    private static String TAG = "IndexRecordSection";
    public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
        @Override
        public IndexRecordSection createFromParcel(Parcel in) {
            return new IndexRecordSection(in);
        }

        @Override
        public IndexRecordSection[] newArray(int size) {
            return new IndexRecordSection[size];
        }
    };

	public String title = null;
	public String page = null;
	/**
	 * bc and fc are set from JSON only when both are hex colors, and otherwise both stay null.
	 */
	public String bc = null;
	public String fc = null;
	/**
	 * Only meaningful on nodes returned by flatten.
	 */
	public int level = 0;

    /**
     * Null until initSections, process or parcel reading sets it; add silently ignores nodes
     * before then.
     */
    private ArrayList<IndexRecordSection> sections = null;

	public IndexRecordSection () {
	}
	public IndexRecordSection (String t, String p) {
		this.title = t;
		this.page = p;
	}
    /**
     * Accepts "h" either as an array or as an object that wraps an array under "h"; if neither is
     * found the error is logged and sections stays null.
     */
    public IndexRecordSection(JSONObject obj){
        if(obj != null) {
            JSONArray arr = obj.optJSONArray("h");
            if(arr == null){
                try {
                    JSONObject nextLevel = obj.getJSONObject("h");
                    arr = nextLevel.optJSONArray("h");
                } catch (JSONException e) {
                    Log.e(TAG,"IndexRecordSection.jSON-> "+e.getMessage());
                }
            }
            process(arr);
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them. Because an array is always written, a
     * node that had no list comes back with an empty one, and null colors come back as "".
     */
    public IndexRecordSection (Parcel in) {
        this.title = in.readString();
        this.page = in.readString();

        final Parcelable[] sec = in.readParcelableArray(IndexRecordSection.class.getClassLoader());
        if (sec != null) {
            this.sections = new ArrayList<>();
            for (final Parcelable p : sec) {
                this.sections.add((IndexRecordSection) p);
            }
        }

        this.bc = in.readString();
        this.fc = in.readString();
        this.level = in.readInt();
    }

    /**
     * Replaces this node's list, and each child fills its own list recursively. Missing "t" or "p"
     * becomes "" through optString. On a JSONException the entries added so far are kept. It
     * returns this.sections, which stays null for a null array on a fresh node.
     */
    private ArrayList<IndexRecordSection> process(JSONArray arr) {
        if (arr != null) {
            try {
                sections = new ArrayList<>();
                for (int i = 0, n = arr.length(); i < n; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    IndexRecordSection irs = new IndexRecordSection();
                    irs.title = obj.optString("t");
                    irs.page = obj.optString("p");
                    irs.sections = irs.process(obj.optJSONArray("h"));
                    String bcColor = obj.optString("bc") ;
                    String fcColor = obj.optString("fc");
                    if (SectionLevelStyle.isHex(bcColor) && SectionLevelStyle.isHex(fcColor)) {
                        irs.bc = bcColor;
                        irs.fc = fcColor;
                    }
                    sections.add(irs);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return sections;
    }
	public ArrayList<IndexRecordSection> flatten () {
		return this.flatten(-1);
	}
	/**
	 * Pre-order walk that starts the root at -1, so its children get level 0. A node with an empty
	 * or "null" title is left out, but its children still appear. For example, an untitled root
	 * with child A, where A has child A1, gives A at level 0 and A1 at level 1. The copies carry
	 * no children.
	 */
	private ArrayList<IndexRecordSection> flatten (int level) {
		ArrayList<IndexRecordSection> myflatlist = new ArrayList<IndexRecordSection>();

		if (this.title != null && this.title.length() > 0 && !this.title.equals("null")) {
			IndexRecordSection irs = new IndexRecordSection();
			irs.title = this.title;
			irs.page = this.page;
			irs.level = level;
            irs.bc = this.bc;
            irs.fc = this.fc;
			myflatlist.add(irs);
		}

		if (this.sections != null) {
            for (IndexRecordSection irs : this.sections) {
				myflatlist.addAll(irs.flatten(level + 1));
			}
		}
		
		return myflatlist;
	}

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(page);
        IndexRecordSection[] arraySections = new IndexRecordSection[0];
        if (sections != null) {
            arraySections = new IndexRecordSection[sections.size()];
            for (int i = 0, n = sections.size(); i < n; i++) {
                arraySections[i] = sections.get(i);
            }
        }

        out.writeParcelableArray(arraySections, 0);

        out.writeString((bc != null ? bc : ""));
        out.writeString((fc != null ? fc : ""));
        out.writeInt(level);
    }

	public void initSections () {
		this.sections = new ArrayList<IndexRecordSection>();
	}
	public void add (IndexRecordSection irs) {
		if (sections != null) {
			this.sections.add(irs);
		}
	}
	public int getNumSections () {
		if (sections != null) {
			return this.sections.size();
		}
		return 0;
	}
	/**
	 * Returns null only when no list exists; an out-of-range index on an existing list throws
	 * IndexOutOfBoundsException.
	 */
	public IndexRecordSection getSection (int i) {
		if (sections != null) {
			return this.sections.get(i);
		}
		return null;
	}
}
