package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The search panel (layout search_view_ll) with three tabs: index search (the categories' index
 * entries matching the typed text, as it is typed), full-text search (the records whose text
 * matches, ranked, with a snippet; run on the search key, shown only when a category has
 * full text) and the search history. A picked result goes to the launch handler as obj = an
 * IndexEntry (its url names the record; its search string is the query). Voice input is started
 * with request code VOICE_REQUEST_CODE; the screen puts the result into the text field.
 */
public class SearchView extends LinearLayout {

	public static final int VOICE_REQUEST_CODE = 15589;
	public static final int TAB_INDEX = 0, TAB_FULLTEXT = 1, TAB_HISTORY = 2;
	private static final int MAX_INDEX_RESULTS = 50;
	private static final int MAX_FULLTEXT_RESULTS = 100;

	private final UBActivity activity;
	private final ContentCategory onlyCategory;
	private final Handler recLaunchHandler;
	private final EditText searchET;
	private final ListView resultsLV;
	private final ProgressBar progress;
	private final TextView msgTV;
	private final Button[] tabButtons;
	private final ResultsAdapter adapter = new ResultsAdapter();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private int curTab = TAB_INDEX;
	private int generation = 0;
	private boolean settingText = false;

	/**
	 * layout: the inflated search_view_ll, placed in this view. onlyCategory: search that category
	 * alone (null: all categories).
	 */
	public SearchView(UBActivity activity, LinearLayout layout, ContentCategory onlyCategory, Handler recLaunchHandler) {
		super(activity);
		this.activity = activity;
		this.onlyCategory = onlyCategory;
		this.recLaunchHandler = recLaunchHandler;
		setOrientation(VERTICAL);
		addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		searchET = (EditText) layout.findViewById(R.id.search_et);
		resultsLV = (ListView) layout.findViewById(R.id.search_results_lv);
		progress = (ProgressBar) layout.findViewById(R.id.search_progress_pb);
		msgTV = (TextView) layout.findViewById(R.id.search_msg_tv);
		tabButtons = new Button[]{(Button) layout.findViewById(R.id.search_tab_index_b),
				(Button) layout.findViewById(R.id.search_tab_fts_b), (Button) layout.findViewById(R.id.search_tab_history_b)};
		tabButtons[TAB_FULLTEXT].setVisibility(UBActivity.hasFulltextSearch() ? View.VISIBLE : View.GONE);
		for (int i = 0; i < tabButtons.length; i++) {
			final int tab = i;
			tabButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(tab, true);
				}
			});
		}
		resultsLV.setAdapter(adapter);
		resultsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onResultTapped(adapter.rows.get(position));
			}
		});

		searchET.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (settingText)
					return;
				if (curTab != TAB_INDEX)
					selectTab(TAB_INDEX, false);
				startSearchThread(s.toString());
			}
		});
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (UBActivity.hasFulltextSearch()) {
						if (getETText().length() > 0)
							SearchHistoryDB.getInstance(SearchView.this.activity).addSearchTerm(getETText());
						selectTab(TAB_FULLTEXT, true);
					} else {
						startSearchThread(getETText());
					}
					return true;
				}
				return false;
			}
		});
		layout.findViewById(R.id.search_clear_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearEditText();
			}
		});
		View voiceB = layout.findViewById(R.id.search_voice_b);
		boolean canListen = !activity.getPackageManager()
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
		voiceB.setVisibility(canListen ? View.VISIBLE : View.GONE);
		voiceB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, SearchView.this.activity.getString(R.string.search_voice_prompt));
				SearchView.this.activity.startActivityForResult(intent, VOICE_REQUEST_CODE);
			}
		});
		selectTab(TAB_INDEX, false);
	}

	// ==== the text field ====

	public String getETText() {
		return searchET.getText().toString().trim();
	}

	public void clearEditText() {
		setETText("");
		++generation;
		progress.setVisibility(View.GONE);
		adapter.setRows(new ArrayList<Row>());
		showMessage(null);
		searchET.requestFocus();
	}

	private void setETText(String text) {
		settingText = true;
		searchET.setText(text == null ? "" : text);
		searchET.setSelection(searchET.getText().length());
		settingText = false;
	}

	/** Searches text at once: in the full text (when there is any) with fullText, else in the index. */
	public void search(UBActivity act, String text, boolean fullText) {
		setETText(text);
		selectTab(fullText && UBActivity.hasFulltextSearch() ? TAB_FULLTEXT : TAB_INDEX, true);
	}

	/** A full-text search for the field's text (a selection handed over from a record). */
	public void fulltextSearchFromRecord(UBActivity act) {
		selectTab(UBActivity.hasFulltextSearch() ? TAB_FULLTEXT : TAB_INDEX, true);
	}

	// ==== tabs ====

	public int getCurTabIndex() {
		return curTab;
	}

	/** Shows tab (after a restart) with text in the field, and runs it. */
	public void setCurTabIndex(UBActivity act, int tab, String text) {
		setETText(text);
		selectTab(tab < 0 || tab >= tabButtons.length ? TAB_INDEX : tab, true);
	}

	private void selectTab(int tab, boolean run) {
		if (tab == TAB_FULLTEXT && !UBActivity.hasFulltextSearch())
			tab = TAB_INDEX;
		curTab = tab;
		for (int i = 0; i < tabButtons.length; i++)
			tabButtons[i].setSelected(i == tab);
		if (!run)
			return;
		switch (tab) {
		case TAB_FULLTEXT:
			startFulltextThread(getETText());
			break;
		case TAB_HISTORY:
			showHistory();
			break;
		default:
			startSearchThread(getETText());
		}
	}

	// ==== searches ====

	/** The index search for text, run off the main thread; an older search still running is dropped. */
	public void startSearchThread(final String text) {
		final int gen = ++generation;
		final String query = text == null ? "" : text.trim();
		if (query.length() == 0) {
			adapter.setRows(new ArrayList<Row>());
			showMessage(null);
			progress.setVisibility(View.GONE);
			return;
		}
		progress.setVisibility(View.VISIBLE);
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, CategorySearchItem> items = new HashMap<String, CategorySearchItem>();
				CategoriesDB.getCategoriesDB(context).collectCategorySearchItems(context, items, query);
				List<String> names = new ArrayList<String>(items.keySet());
				Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
				final ArrayList<Row> rows = new ArrayList<Row>();
				for (String name : names) {
					CategorySearchItem item = items.get(name);
					if (onlyCategory != null && item.getCatCode() != onlyCategory.getCatCode())
						continue;
					ArrayList<IndexEntry> found = item.search(context, MAX_INDEX_RESULTS);
					if (found.isEmpty())
						continue;
					rows.add(Row.header(name));
					for (IndexEntry e : found)
						rows.add(Row.entry(e, e.getParentName()));
				}
				post(gen, rows, query);
			}
		}).start();
	}

	private void startFulltextThread(final String text) {
		final int gen = ++generation;
		final String query = text == null ? "" : text.trim();
		if (query.length() == 0) {
			adapter.setRows(new ArrayList<Row>());
			showMessage(activity.getString(R.string.search_fulltext_hint));
			return;
		}
		progress.setVisibility(View.VISIBLE);
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
				ArrayList<ContentCategory> cats = new ArrayList<ContentCategory>();
				for (ContentCategory c : catsDB.getFTSCategories(context))
					if (onlyCategory == null || c.getCatCode() == onlyCategory.getCatCode())
						cats.add(c);
				ArrayList<SearchResult> results = new FTSearch().multiSearch(context, cats, query);
				final ArrayList<Row> rows = new ArrayList<Row>();
				for (int i = 0; i < results.size() && i < MAX_FULLTEXT_RESULTS; i++) {
					SearchResult sr = results.get(i);
					IndexEntry e = new IndexEntry(sr.getTitle(), sr.getDocId(), 0, sr.getCatCode(), null);
					e.setSearchString(query);
					String catName = catsDB.getCatName(sr.getCatCode());
					String snippet = sr.getSnippet() == null ? "" : sr.getSnippet();
					rows.add(Row.entry(e, Html.fromHtml((catName == null ? "" : "<b>" + Html.escapeHtml(catName) + "</b> ") + snippet)));
				}
				post(gen, rows, query);
			}
		}).start();
	}

	private void post(final int gen, final ArrayList<Row> rows, final String query) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (gen != generation)
					return;
				progress.setVisibility(View.GONE);
				adapter.setRows(rows);
				showMessage(rows.isEmpty() ? activity.getString(R.string.search_no_results, query) : null);
			}
		});
	}

	private void showHistory() {
		++generation;
		progress.setVisibility(View.GONE);
		ArrayList<Row> rows = new ArrayList<Row>();
		for (String term : SearchHistoryDB.getInstance(activity).getSearchTerms())
			rows.add(Row.term(term));
		adapter.setRows(rows);
		showMessage(rows.isEmpty() ? activity.getString(R.string.search_no_history) : null);
	}

	private void showMessage(String msg) {
		msgTV.setText(msg);
		msgTV.setVisibility(msg == null ? View.GONE : View.VISIBLE);
	}

	private void onResultTapped(Row row) {
		if (row.term != null) {
			search(activity, row.term, true);
			return;
		}
		if (row.entry == null || recLaunchHandler == null)
			return;
		if (curTab == TAB_INDEX && getETText().length() > 0)
			SearchHistoryDB.getInstance(activity).addSearchTerm(getETText());
		Message msg = new Message();
		msg.obj = row.entry;
		recLaunchHandler.sendMessage(msg);
	}

	// ==== results list ====

	private static class Row {
		String header;
		IndexEntry entry;
		CharSequence sub;
		String term;

		static Row header(String h) {
			Row r = new Row();
			r.header = h;
			return r;
		}

		static Row entry(IndexEntry e, CharSequence sub) {
			Row r = new Row();
			r.entry = e;
			r.sub = sub;
			return r;
		}

		static Row term(String t) {
			Row r = new Row();
			r.term = t;
			return r;
		}
	}

	private class ResultsAdapter extends BaseAdapter {
		ArrayList<Row> rows = new ArrayList<Row>();

		void setRows(ArrayList<Row> rows) {
			this.rows = rows;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			Row r = rows.get(position);
			return r.entry != null ? r.entry : r.term;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return rows.get(position).header == null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: activity.getLayoutInflater().inflate(R.layout.search_result_item_rl, parent, false);
			Row r = rows.get(position);
			TextView headerTV = (TextView) v.findViewById(R.id.search_result_header_tv);
			TextView titleTV = (TextView) v.findViewById(R.id.search_result_title_tv);
			TextView subTV = (TextView) v.findViewById(R.id.search_result_sub_tv);
			headerTV.setVisibility(r.header != null ? View.VISIBLE : View.GONE);
			headerTV.setText(r.header);
			titleTV.setVisibility(r.header == null ? View.VISIBLE : View.GONE);
			titleTV.setText(r.entry != null ? r.entry.getName() : r.term);
			subTV.setVisibility(r.sub != null && r.sub.length() > 0 ? View.VISIBLE : View.GONE);
			subTV.setText(r.sub);
			return v;
		}
	}
}
