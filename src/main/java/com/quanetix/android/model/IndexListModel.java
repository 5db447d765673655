package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The entries of one list of a category's index (a tab or a sub-index): a sub-index row shows the
 * expand icon, a record row the file icon, with the parent's name under search-like paths and, in
 * an exams category, the study and test progress. The record on screen (setCurUrl) is highlighted.
 * The list's jump sections (Index.getSectionData) serve the fast scroller.
 */
public class IndexListModel extends ListModel implements SectionIndexer {

	private static final String TAG = "UB_IndexListModel";

	private final Activity activity;
	private final ContentCategory category;
	private Index index = null;
	private String curUrl = null;
	private HashMap<Integer, ExamProg> examProg = null;
	private ArrayList<IndexSection> sections = new ArrayList<IndexSection>();

	/** The list of the category's first tab. */
	public IndexListModel(Activity activity, ContentCategory category) {
		this.activity = activity;
		this.category = category;
		if (category != null) {
			IndexManager manager = new IndexManager();
			manager.read(activity, category.getName(), category instanceof com.quanetix.android.category.DrugInteractionsCategory,
					PropsLoader.getCreatorId(activity));
			// The first tab is index 0.
			setIndex(manager.getIndex(0));
		}
	}

	public IndexListModel(Activity activity, ContentCategory category, Index index) {
		this.activity = activity;
		this.category = category;
		setIndex(index);
	}

	public void setIndex(Index index) {
		this.index = index;
		// Sections and exam progress are rebuilt for each index so nothing of the old list shows.
		sections = new ArrayList<IndexSection>();
		examProg = null;
		if (index != null) {
			index.getSectionData(sections);
			if (category != null)
				examProg = index.getExamProgMap(activity, category, true);
		}
		notifyDataSetChanged();
	}

	public Index getIndex() {
		return index;
	}

	public ContentCategory getCategory() {
		return category;
	}

	/** Highlights the entry of the record with this url ("code-toc-page", "ap:code-..."). */
	public void setCurUrl(String url) {
		curUrl = url;
		notifyDataSetChanged();
	}

	/** Re-reads the exams' progress and redraws. */
	public void refresh() {
		if (index != null && category != null)
			examProg = index.getExamProgMap(activity, category, true);
		notifyDataSetChanged();
	}

	public boolean hasSections() {
		return sections.size() > 0;
	}

	@Override
	public int getCount() {
		// A negative size counts as an empty list.
		return index == null ? 0 : Math.max(0, index.getSize());
	}

	@Override
	public Object getItem(int pos) {
		return index == null ? null : index.getItem(activity, category, pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_list_item_rl);
		TextView tv = (TextView) rl.findViewById(R.id.index_list_item_tv);
		TextView parentTV = (TextView) rl.findViewById(R.id.index_list_item_parent_tv);
		TextView progTV = (TextView) rl.findViewById(R.id.index_list_item_prog_tv);
		ImageView iv = (ImageView) rl.findViewById(R.id.index_list_item_iv);

		IndexEntry e = (IndexEntry) getItem(position);
		// An empty row is cleared field by field because a recycled row may still hold another
		// entry.
		if (e == null) {
			tv.setText("");
			parentTV.setVisibility(View.GONE);
			progTV.setVisibility(View.GONE);
			iv.setImageDrawable(null);
			return rl;
		}
		tv.setText(e.getName());
		iv.setImageResource(e.isSubindex() ? R.drawable.index_expand : R.drawable.index_file);
		String parentName = e.getParentName();
		parentTV.setVisibility(parentName != null ? View.VISIBLE : View.GONE);
		parentTV.setText(parentName);

		// Progress is looked up by entry id and never shown for sub-index rows.
		ExamProg prog = examProg == null || e.isSubindex() ? null : examProg.get(e.getId());
		progTV.setVisibility(prog != null ? View.VISIBLE : View.GONE);
		if (prog != null)
			progTV.setText(activity.getString(R.string.exam_progress, Math.round(prog.getStudyProgress()), Math.round(prog.getTestProgress())));

		// Only record rows can be current. Color and background are set on every row because rows
		// are recycled.
		boolean current = !e.isSubindex() && isCurrent(e);
		rl.setBackgroundResource(current ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
		tv.setTextColor(current ? Color.WHITE : Color.BLACK);
		return rl;
	}

	private boolean isCurrent(IndexEntry e) {
		if (curUrl == null)
			return false;
		// The leading digits after an optional "ap:" are the record's id. E.g. "ap:123-4-5" and
		// "123-4-5" both match entry 123, but "1234-5" does not.
		String u = curUrl.startsWith("ap:") ? curUrl.substring(3) : curUrl;
		int end = 0;
		while (end < u.length() && Character.isDigit(u.charAt(end)))
			end++;
		// The ids are compared as strings, so "0123" does not match 123. A url with no leading
		// digit marks nothing.
		return end > 0 && u.substring(0, end).equals("" + e.getId());
	}

	// ---- SectionIndexer: the jump sections of the list ----

	@Override
	public Object[] getSections() {
		String[] labels = new String[sections.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = sections.get(i).name;
		return labels;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if (sections.size() == 0)
			return 0;
		// Out-of-range section indexes are clamped to the first or last section.
		int i = Math.max(0, Math.min(sectionIndex, sections.size() - 1));
		return sections.get(i).index;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Sections are taken in ascending start order, and the last section starting at or before
		// the position wins. Positions before the first section give 0.
		int found = 0;
		for (int i = 0; i < sections.size(); i++)
			if (sections.get(i).index <= position)
				found = i;
		return found;
	}

	// ---- drug interactions ----

	/**
	 * The interactions among the drugs (entries whose id is a drug code), most significant first:
	 * the list's own answer when it has one, else the rows of the category's table
	 * interactions(druga, drugb, signif, severity, code) whose two drugs are both chosen.
	 */
	public Vector<DrugInteraction> runInteractionsNoHTML(HashSet<IndexEntry> drugs) {
		// With fewer than two drugs there is no pair to check.
		if (drugs == null || drugs.size() < 2)
			return new Vector<DrugInteraction>();
		if (index != null) {
			// The index's own answer wins; null means use the table.
			Vector<DrugInteraction> r = index.runInteractions(drugs);
			if (r != null)
				return r;
		}
		Vector<DrugInteraction> result = new Vector<DrugInteraction>();
		if (category == null)
			return result;
		String path = category.getSQLStyleDBPath(activity);
		if (!new File(path).exists())
			return result;

		// Entries are keyed by id, so the same drug code counts once, with the last name seen.
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		for (IndexEntry e : drugs)
			names.put(e.getId(), e.getName());
		String[] codes = new String[names.size()];
		int n = 0;
		for (Integer code : names.keySet())
			codes[n++] = "" + code;
		String in = RecordDB.makePlaceholders(codes.length);
		// The codes are passed twice, once for the druga placeholders and once for the drugb
		// placeholders, in the order they appear in the query.
		String[] args = new String[codes.length * 2];
		System.arraycopy(codes, 0, args, 0, codes.length);
		System.arraycopy(codes, 0, args, codes.length, codes.length);

		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// Both columns are tested against the whole set, so a pair matches whichever way round
			// it is stored.
			Cursor c = db.rawQuery("SELECT druga, drugb, signif, code FROM interactions WHERE druga IN (" + in
					+ ") AND drugb IN (" + in + ") ORDER BY signif, code", args);
			while (c.moveToNext())
				result.add(new DrugInteraction(c.getInt(3), names.get(c.getInt(0)), names.get(c.getInt(1)), c.getInt(2)));
			c.close();
		} catch (SQLiteException e) {
			// On a database error the interactions read so far are returned.
			Log.e(TAG, "runInteractionsNoHTML: " + e);
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}
}
