package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;

import java.util.ArrayList;

/**
 * The sections of a record as a flat list (IndexRecordSection.flatten), indented by level. A
 * section's own colours (bc, fc) win; else the category's style for its level
 * (ContentCategory.getSectionLevelStyle, after initSectionsIndexLevelStyles); else the plain look.
 * The section on screen (setSelectedPage) is highlighted.
 */
public class SectionsIndexAdapter extends BaseAdapter {

	private static final int INDENT_DP = 16;

	private final Context context;
	private final ContentCategory category;
	private ArrayList<IndexRecordSection> sections;
	private String selectedPage = null;

	public SectionsIndexAdapter(Context context, ArrayList<IndexRecordSection> sections, ContentCategory category) {
		this.context = context;
		this.category = category;
		this.sections = sections == null ? new ArrayList<IndexRecordSection>() : sections;
	}

	/** Lists another record's sections. */
	public void refreshData(ArrayList<IndexRecordSection> sections) {
		this.sections = sections == null ? new ArrayList<IndexRecordSection>() : sections;
		// A new record's sections start with nothing selected.
		selectedPage = null;
		notifyDataSetChanged();
	}

	/** Highlights the section whose page is page ("3" or "page3"); null highlights none. */
	public void setSelectedPage(String page) {
		// Every "page" in the string is removed, so "page3" and "3" both match a section whose
		// page is "3".
		selectedPage = page == null ? null : page.replace("page", "");
		notifyDataSetChanged();
	}

	/** The position of the section with page page ("3" or "page3"), or -1. */
	public int getPositionOfPage(String page) {
		if (page == null)
			return -1;
		String p = page.replace("page", "");
		for (int i = 0; i < sections.size(); i++)
			if (p.equals(sections.get(i).page))
				return i;
		return -1;
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.section_index_item_rl, parent, false);
		IndexRecordSection irs = sections.get(position);
		TextView tv = (TextView) row.findViewById(R.id.section_tv);
		tv.setText(irs.title);
		float density = context.getResources().getDisplayMetrics().density;
		// Indent is 16 dp per level plus one: level 0 at density 2 is 16*2*1 = 32 px, and level 2
		// is 96 px. Negative levels indent like level 0.
		tv.setPadding((int) (INDENT_DP * density * (1 + Math.max(0, irs.level))), tv.getPaddingTop(),
				tv.getPaddingRight(), tv.getPaddingBottom());

		// Every colour starts from its default on each call, because a recycled row still carries
		// the last section's colours.
		int bg = Color.TRANSPARENT;
		int fg = context.getResources().getColor(R.color.section_text);
		// A style holds the background at [0] and the text colour at [1].
		String[] style = category == null ? null : category.getSectionLevelStyle(irs.level);
		// A section's own colours win only when both are non-empty. One alone is ignored, and the
		// category's style or the default stays.
		if (irs.bc != null && irs.bc.length() > 0 && irs.fc != null && irs.fc.length() > 0)
			style = new String[]{irs.bc, irs.fc};
		if (style != null) {
			bg = parseColor(style[0], bg);
			fg = parseColor(style[1], fg);
		}
		// The selected section's look overrides both the section's colours and the style.
		if (selectedPage != null && selectedPage.equals(irs.page)) {
			bg = context.getResources().getColor(R.color.section_selected_bg);
			fg = Color.WHITE;
		}
		row.setBackgroundColor(bg);
		tv.setTextColor(fg);
		return row;
	}

	private static int parseColor(String hex, int def) {
		try {
			// "ff0000" gets a leading "#". A string Color.parseColor rejects keeps the default
			// colour.
			return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}
}
