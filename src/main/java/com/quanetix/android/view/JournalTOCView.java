package com.quanetix.android.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.JournalDB;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.PropsLoader;

/**
 * The table of contents of a journal as a list, shown beside the article on a tablet: one row per
 * article of the journal's file "J<id>_<creator>.pdb". A tap sends the article (a Journal) as obj
 * to the article handler.
 */
public class JournalTOCView {

	private final UBActivity activity;
	private final ListView listView;
	private final TocAdapter adapter = new TocAdapter();
	private Journal journal = null;
	private int numArticles = 0;
	/**
	 * curArticle is 1-based (row 0 is article 1); -1 or 0 means none is highlighted.
	 */
	private int curArticle = -1;
	private Handler articleHandler = null;

	public JournalTOCView(UBActivity activity) {
		this.activity = activity;
		listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (journal == null || articleHandler == null)
					return;
				// Set the highlight before sending the article, so the list redraws with the
				// tapped row selected.
				curArticle = position + 1;
				adapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.obj = journal.getArticle("" + (position + 1));
				articleHandler.sendMessage(msg);
			}
		});
	}

	public View getListView() {
		return listView;
	}

	public void setArticleHandler(Handler handler) {
		articleHandler = handler;
	}

	/**
	 * Lists the articles of the journal that record belongs to; an article of the journal already
	 * listed only moves the highlight. A record that is no journal empties the list.
	 */
	public void setRecord(Record record) {
		if (!(record instanceof Journal)) {
			journal = null;
			numArticles = 0;
			adapter.clear();
			return;
		}
		Journal j = (Journal) record;
		// The highlight moves even when the journal is the one already listed.
		curArticle = articleOf(j);
		// Journals are compared by id. The same journal keeps its count and its cached titles.
		if (journal == null || journal.id != j.id) {
			// Article "0" of the journal is kept, and the rows' articles are asked of it.
			journal = (Journal) j.getArticle("0");
			String creatorId = PropsLoader.getCreatorId(activity);
			DatabaseFile file = new DatabaseFile(JournalDB.getDBName("" + j.id, creatorId), UBActivity.getDataDir(activity),
					creatorId, false, 0, activity.getPackageName());
			// A file that is not OK gives zero rows.
			numArticles = file.isOK() ? file.getNumberOfRecords() : 0;
			adapter.clear();
		}
		adapter.notifyDataSetChanged();
		// An article number of 0 (none in the url) leaves the scroll where it is.
		if (curArticle > 0)
			listView.setSelection(curArticle - 1);
	}

	// the article number of a journal record, from its url "ap:<id>-<article>-0"
	private static int articleOf(Journal j) {
		// For example, "ap:12-3-0" splits into ["ap:12", "3", "0"] and gives 3. A non-numeric part
		// gives 0.
		String[] parts = j.getUrl().split("-");
		try {
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class TocAdapter extends BaseAdapter {
		// article titles, read on first show (each needs its article decoded)
		private final SparseArray<String> titles = new SparseArray<String>();

		void clear() {
			titles.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return journal == null ? 0 : numArticles;
		}

		@Override
		public Object getItem(int position) {
			return journal == null ? null : journal.getArticle("" + (position + 1));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = convertView instanceof TextView ? (TextView) convertView
					: (TextView) activity.getLayoutInflater().inflate(R.layout.journal_toc_item_tv, parent, false);
			// Titles are cached by row and dropped by clear() whenever the journal changes.
			String title = titles.get(position);
			if (title == null) {
				title = ((Record) getItem(position)).getTitle(activity);
				titles.put(position, title);
			}
			tv.setText(title);
			// Rows are 0-based and articles 1-based, so row 2 is highlighted when curArticle is 3.
			boolean selected = position + 1 == curArticle;
			tv.setBackgroundResource(selected ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
			tv.setTextColor(selected ? Color.WHITE : Color.BLACK);
			return tv;
		}
	}
}
