package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.SQLStyleJS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of an SQL-style category: the row of table ct(name, title, content) whose name is the
 * record code. content is JSON {"h":[section, ...]}, a section being {"t": title, "p": page,
 * "b": body HTML, "h": [subsections]}; page n is the section's anchor "page<n>" in the HTML.
 */
public class SQLStyleRecord {

	private static final String TAG = "UB_SQLStyleRecord";

	private final ContentCategory category;
	private final int id;
	private String title;
	private JSONObject content;
	private final StringBuilder head = new StringBuilder();
	private final StringBuilder body = new StringBuilder();
	private String html = null;

	public SQLStyleRecord(ContentCategory category, int id) {
		this.category = category;
		this.id = id;
	}

	/** Reads the ct row; false when the category has no such record. */
	public boolean load(Context context) {
		SQLiteDatabase db = null;
		boolean found = false;
		try {
			db = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// The record code is matched as text against name.
			Cursor c = db.rawQuery("SELECT title, content FROM ct WHERE name=?", new String[]{"" + id});
			// Only the first matching row is read.
			if (c.moveToFirst()) {
				title = c.getString(0);
				String json = c.getString(1);
				// Null or empty content becomes an empty object, which renders no sections.
				content = json == null || json.length() == 0 ? new JSONObject() : new JSONObject(json);
				found = true;
			}
			c.close();
		} catch (SQLiteException | JSONException e) {
			Log.e(TAG, "load " + id + ": " + e);
		} finally {
			if (db != null)
				db.close();
		}
		return found;
	}

	public String getTitle() {
		return title;
	}

	public void appendToHTMLHead(String s) {
		head.append(s);
	}

	public void appendToHTMLBody(String s) {
		body.append(s);
	}

	/** The record's sections as a tree (titles and pages). */
	public IndexRecordSection getHeadings() {
		return new IndexRecordSection(content);
	}

	/** Renders the title, each section under an anchor "page<n>", then what was appended. */
	public Record.LoadResult processHTML(Context context) {
		// The title is HTML-encoded, but each section body ("b") goes in as it is, since it is
		// already HTML.
		StringBuilder src = new StringBuilder();
		src.append("<div class=\"title\"><div>").append(TextUtils.htmlEncode(title == null ? "" : title)).append("</div></div>");
		// Top-level sections start at h2; a null content renders the title alone.
		appendSections(src, content == null ? null : content.optJSONArray("h"), 2);
		String script = SQLStyleJS.getScriptUrl(context, category);
		// head and body are read only here, so appendToHTMLHead and appendToHTMLBody must come
		// before processHTML; html stays null until it runs.
		html = "<html><head><meta charset=\"utf-8\">"
				+ "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">"
				+ "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>"
				+ "<script src='file:///android_asset/notes.js' type='text/javascript'></script>"
				+ "<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>"
				+ (script == null ? "" : "<script src='" + script + "' type='text/javascript'></script>")
				+ head
				+ "</head><body><div class=\"s\">" + src + body + "</div></body></html>";
		// Every call reports success, whatever the content held.
		return Record.LoadResult.load_success;
	}

	private void appendSections(StringBuilder src, JSONArray sections, int level) {
		if (sections == null)
			return;
		for (int i = 0; i < sections.length(); i++) {
			// Entries that are not objects are skipped.
			JSONObject s = sections.optJSONObject(i);
			if (s == null)
				continue;
			// optString gives "" for a missing "p", and then no anchor is written.
			String page = s.optString("p");
			src.append("<div class=\"p\">");
			if (page.length() > 0)
				src.append("<a name=\"page").append(page).append("\" id=\"page").append(page).append("\"></a>");
			// Levels deeper than 6 stay at h6: level 8 renders as h6.
			String h = "h" + Math.min(level, 6);
			src.append("<").append(h).append(" class=\"h\"><div class=\"d\">").append(TextUtils.htmlEncode(s.optString("t")))
					.append("</div></").append(h).append(">");
			src.append("<div class=\"pb\">").append(s.optString("b")).append("</div>");
			// Subsections go inside the parent's div, so their anchors lie within the parent
			// section.
			appendSections(src, s.optJSONArray("h"), level + 1);
			src.append("</div>");
		}
	}

	public String getHTML() {
		return html;
	}
}
