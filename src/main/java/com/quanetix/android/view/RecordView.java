package com.quanetix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows records in a WebView inside a record screen's layout (record_view_rl on a phone,
 * record_view_ll_tab on a tablet), with the record's title, its buttons (favorite, tags, sections,
 * crosslinks, notes, find in page, flashcard, calculators, index, home), a back and forward
 * history, and find in page in the action bar.
 *
 * It reports to its screen through ten handlers, given in this order:
 * <ul>
 * <li>navigation: links the screen acts on, as data with BundleKey values (media, images, web,
 * mail and phone links, MEDLINE links, buy actions, OPEN_INDEX with arg1 = catCode and arg2 =
 * index node, FAVORITE_ADDED or FAVORITE_REMOVED with the record's title); after each record it
 * shows, a message with obj = that record and no keys;</li>
 * <li>dataLoaded: the record's sections (SECTIONS_ARRAY, an IndexRecordSection) when its sections
 * button is tapped, its crosslinks (CROSSLINKS_ARRAY, a list of IndexRecords) when that one is;</li>
 * <li>updateActionBar: obj = the title for the bar (the record's category name);</li>
 * <li>updateNotes: the record's notes changed;</li>
 * <li>updateSectionsIndex: a link moved to a section, obj = its anchor ("page3");</li>
 * <li>updateSectionsIndexNewRecord: obj = the IndexRecord just shown;</li>
 * <li>fulltextSearch, showGlimpseDialog, medlSearch: obj = the text selected for that action;</li>
 * <li>graspDialog: the flashcard button was tapped.</li>
 * </ul>
 * Record pages link to an index node as "index:&lt;catCode&gt;-&lt;node&gt;".
 */
public class RecordView {

	private static final String TAG = "UB_RecordView";

	/** The keys of the data of the navigation and dataLoaded messages. */
	public enum BundleKey {
		AUDIO_MEDIA_URL, VIDEO_MEDIA_URL, IMAGE_LINK_INFO, MEDLINE_LINK, BUY_ACTION, OPEN_INDEX, WEB_LINK,
		INTERNAL_WEB_LINK, MAILTO, PHONE, FAVORITE_ADDED, FAVORITE_REMOVED, SEARCH_LINK, GLIMPSE_LINK,
		SECTIONS_ARRAY, CROSSLINKS_ARRAY, NOTE_ID
	}

	public static final String INDEX_LINK_PREFIX = "index:";
	/** The category of the calculators; its index opens from the calculators button. */
	public static final int CALCULATORS_CATCODE = 384;

	protected UBActivity activity;
	protected ViewGroup recordViewVG;
	protected FrameLayout wvFL = null;
	protected FrameLayout journalTOCViewFL = null;
	protected JournalTOCView journalTOCView = null;
	protected WebView wv = null;
	protected Record r = null;

	protected TextView catTV, recordTV;
	protected RelativeLayout recordTitleRL;
	protected LinearLayout bottomRecButtonsLL;
	protected CheckBox favB;
	protected Button sectionsB, notesB, findInPageB, graspInPageB, crosslinksB, calculatorsB, tagB;
	protected FavoritesDB favoritesModel;

	protected View.OnClickListener notesOCL, findInPageOCL, graspInPageOCL, crosslinksOCL, calculatorOCL,
			favoritesOCL, sectionsOCL, tagOCL, indexOCL, homeOCL;

	private final Handler navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler,
			updateSectionsIndexHandler, updateSectionsIndexNewRecordHandler, fulltextSearchHandler,
			showGlimpseDialogHandler, medlSearchHandler, graspDialogHandler;

	/**
	 * The last element of each stack is the record nearest the current one. Neither stack has a
	 * size cap.
	 */
	private final ArrayList<Record> backStack = new ArrayList<Record>();
	private final ArrayList<Record> forwardStack = new ArrayList<Record>();
	private RecordViewClient client;
	private boolean showingFind = false;
	private View findBar = null;

	public RecordView(UBActivity activity, ViewGroup recordViewVG, Handler navigationHandler, Handler dataLoadedHandler,
			Handler updateActionBarHandler, Handler updateNotesHandler, Handler updateSectionsIndexHandler,
			Handler updateSectionsIndexNewRecordHandler, Handler fulltextSearchHandler, Handler showGlimpseDialogHandler,
			Handler medlSearchHandler, Handler graspDialogHandler) {
		this.activity = activity;
		this.navigationHandler = navigationHandler;
		this.dataLoadedHandler = dataLoadedHandler;
		this.updateActionBarHandler = updateActionBarHandler;
		this.updateNotesHandler = updateNotesHandler;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.updateSectionsIndexNewRecordHandler = updateSectionsIndexNewRecordHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
		this.showGlimpseDialogHandler = showGlimpseDialogHandler;
		this.medlSearchHandler = medlSearchHandler;
		this.graspDialogHandler = graspDialogHandler;
		this.favoritesModel = FavoritesDB.getInstance(activity);
		createListeners();
		setNewRecordViewGroup(recordViewVG);
	}

	// ==== layout ====

	/** Places the web view (and the journal list) in a new layout and finds its title and buttons. */
	public void setNewRecordViewGroup(ViewGroup newRecordViewGroup) {
		recordViewVG = newRecordViewGroup;
		// The web view and the list are detached from the old frame and from any parent, because a
		// View with a parent cannot be added elsewhere.
		if (journalTOCViewFL != null)
			journalTOCViewFL.removeAllViews();
		journalTOCViewFL = (FrameLayout) recordViewVG.findViewById(R.id.journal_toc_lv_fl);
		if (journalTOCView == null)
			journalTOCView = new JournalTOCView(activity);
		if (journalTOCViewFL != null) {
			journalTOCViewFL.removeAllViews();
			detach(journalTOCView.getListView());
			journalTOCViewFL.addView(journalTOCView.getListView(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (wvFL != null)
			wvFL.removeAllViews();
		wvFL = (FrameLayout) recordViewVG.findViewById(R.id.record_wv_fl);
		if (wv == null)
			wv = new WebView(activity);
		detach(wv);
		wvFL.addView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The new layout's buttons are found and wired again, then refilled for the current
		// record.
		setUpWVAndButtons();
		if (r != null)
			updateViews();
	}

	private static void detach(View v) {
		if (v != null && v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
	}

	/** Sets up the web view (settings, link and alert handling) and finds the layout's views. */
	protected void setUpWVAndButtons() {
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setMediaPlaybackRequiresUserGesture(false);

		HashMap<RecordViewClient.CallbackType, Handler> callbacks = new HashMap<RecordViewClient.CallbackType, Handler>();
		callbacks.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		callbacks.put(RecordViewClient.CallbackType.new_rec, newRecHandler);
		callbacks.put(RecordViewClient.CallbackType.new_section, newSectionHandler);
		callbacks.put(RecordViewClient.CallbackType.note_edit, noteEditHandler);
		callbacks.put(RecordViewClient.CallbackType.loading_finished, loadingFinishedHandler);
		client = new RecordLinkClient(activity, callbacks);
		// The client is recreated for each layout and needs the current record before the next
		// show call.
		client.setCurrentRecord(r);
		wv.setWebViewClient(client);
		wv.setWebChromeClient(new RecordWebChromeClient(activity, showGlimpseDialogHandler, sectionShownHandler,
				notesHandler, null, fulltextSearchHandler, medlSearchHandler));
		wv.addJavascriptInterface(new PageBridge(), "android");

		catTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
		recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
		recordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
		bottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
		favB = (CheckBox) recordViewVG.findViewById(R.id.favorite_b);
		sectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
		notesB = (Button) recordViewVG.findViewById(R.id.notes_b);
		findInPageB = (Button) recordViewVG.findViewById(R.id.find_in_page_b);
		graspInPageB = (Button) recordViewVG.findViewById(R.id.grasp_in_page_b);
		crosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
		calculatorsB = (Button) recordViewVG.findViewById(R.id.calculators_b);
		tagB = (Button) recordViewVG.findViewById(R.id.tag_b);

		setListener(favB, favoritesOCL);
		setListener(sectionsB, sectionsOCL);
		setListener(notesB, notesOCL);
		setListener(findInPageB, findInPageOCL);
		setListener(graspInPageB, graspInPageOCL);
		setListener(crosslinksB, crosslinksOCL);
		setListener(calculatorsB, calculatorOCL);
		setListener(tagB, tagOCL);
		setListener(recordViewVG.findViewById(R.id.index_b), indexOCL);
		setListener(recordViewVG.findViewById(R.id.home_b), homeOCL);

		if (journalTOCView != null)
			journalTOCView.setArticleHandler(newRecHandler);
	}

	private static void setListener(View v, View.OnClickListener l) {
		if (v != null)
			v.setOnClickListener(l);
	}

	public View findChildViewById(int id) {
		return recordViewVG == null ? null : recordViewVG.findViewById(id);
	}

	public WebView getWV() {
		return wv;
	}

	/** Lets the screen's context menu open on the record (links and images held down). */
	public void registerWebViewForContextMenu(Activity act) {
		if (wv != null)
			act.registerForContextMenu(wv);
	}

	// ==== records and history ====

	public Record getRecord() {
		return r;
	}

	public int getRecordCode() {
		return r == null ? -1 : r.id;
	}

	/**
	 * Shows rec (null: nothing changes). The record shown before goes on the back history unless
	 * rec is the same record, and the forward history is dropped.
	 */
	public void setRecord(Record rec) {
		if (rec == null)
			return;
		// Showing the same record again, for example at another section, neither pushes it nor
		// drops the forward history.
		if (r != null && !r.isSameAs(rec)) {
			backStack.add(r);
			forwardStack.clear();
		}
		show(rec);
	}

	public boolean canGoBack() {
		return !backStack.isEmpty();
	}

	public boolean canGoForward() {
		return !forwardStack.isEmpty();
	}

	public void goBack() {
		if (backStack.isEmpty())
			return;
		// The current record goes onto the opposite stack, so goBack then goForward returns to it.
		if (r != null)
			forwardStack.add(r);
		show(backStack.remove(backStack.size() - 1));
	}

	public void goForward() {
		if (forwardStack.isEmpty())
			return;
		if (r != null)
			backStack.add(r);
		show(forwardStack.remove(forwardStack.size() - 1));
	}

	/** Renders rec into the web view and tells the screen. */
	private void show(Record rec) {
		r = rec;
		if (client != null)
			client.setCurrentRecord(rec);
		Record.LoadResult result = rec.processHTML(activity);
		String html = rec.getHTML();
		if (html == null)
			html = "<html><body></body></html>";
		String base = rec instanceof IndexRecord ? ((IndexRecord) rec).getUrlForWebView() : rec.getUrl();
		wv.loadDataWithBaseURL(base, addPageInit(html, rec), "text/html", "utf-8", null);

		// History and the record count take only index records that loaded, and the count needs a
		// category code above 0.
		if (result == Record.LoadResult.load_success && rec instanceof IndexRecord) {
			HistoryDB.getInstance(activity).addSavable(rec, false);
			if (rec.getCatCode() > 0)
				new Statistics().incrementRecCount(activity, rec.getCatCode(), rec.id);
		}
		if (journalTOCView != null)
			journalTOCView.setRecord(rec);
		updateViews();
		activity.invalidateOptionsMenu();

		// The sections index hears of the new record before navigation does.
		if (rec instanceof IndexRecord)
			send(updateSectionsIndexNewRecordHandler, rec, null);
		// The empty Bundle marks the "record shown" message: obj is the record and there are no
		// keys, so getPopupViewType gives none for it.
		send(navigationHandler, rec, new Bundle());
	}

	/**
	 * The page with its start-up call: ubInitPage (sections_index.js) moves to the record's anchor
	 * or section, marks the words it was searched by, and draws its notes.
	 */
	private String addPageInit(String html, Record rec) {
		String anchor = rec.getAnchor();
		// With no anchor, an index record's section becomes the place: section "3" gives "page3".
		if ((anchor == null || anchor.length() == 0) && rec instanceof IndexRecord && ((IndexRecord) rec).getSection().length() > 0)
			anchor = "page" + ((IndexRecord) rec).getSection();
		// JSONObject.quote turns anchor and search text into quoted, escaped script strings; the
		// notes go in as a bare JSON array. The window.ubInitPage check skips pages without that
		// script.
		String script = "<script type='text/javascript'>if (window.ubInitPage) ubInitPage("
				+ JSONObject.quote(anchor == null ? "" : anchor) + ", "
				+ JSONObject.quote(rec.getSearchString() == null ? "" : rec.getSearchString()) + ", "
				+ getNotesJSON(rec).toString() + ");</script>";
		int end = html.lastIndexOf("</body>");
		return end >= 0 ? html.substring(0, end) + script + html.substring(end) : html + script;
	}

	/** Shows the current record's title, category and buttons. */
	protected void updateViews() {
		if (r == null)
			return;
		ContentCategory cat = r.getCategory(activity);
		String catName = cat == null ? "" : cat.getName();
		setTitleText(catTV, catName);
		setTitleText(recordTV, r.getTitle(activity));
		ImageView catIV = (ImageView) recordViewVG.findViewById(R.id.category_iv);
		if (catIV != null && cat != null)
			CatImageCache.getCatImageCache().getCatIcon(activity, cat, catIV, false);

		boolean isJournal = r instanceof Journal;
		if (journalTOCViewFL != null)
			journalTOCViewFL.setVisibility(isJournal && UBActivity.getTabMode() ? View.VISIBLE : View.GONE);
		wvFL.setVisibility(View.VISIBLE);
		View buttonsLL = recordViewVG.findViewById(R.id.buttons_ll);
		if (buttonsLL != null)
			buttonsLL.setVisibility(View.VISIBLE);

		boolean loaded = r.getLoadResult() == Record.LoadResult.load_success;
		IndexRecord ir = r instanceof IndexRecord && loaded ? (IndexRecord) r : null;
		IndexRecordSection secs = ir == null ? null : ir.getSections(activity);
		// The sections button appears only when the flattened sections list is not empty.
		setVisible(sectionsB, secs != null && secs.flatten().size() > 0);
		setVisible(crosslinksB, ir != null && ir.getHasCrosslinks(activity));
		setVisible(graspInPageB, ir != null && ResourceDB.getResourceDB(activity).getResourceByType(activity, "FCD") != null);
		// The calculators button is hidden on the calculators' own records and when the categories
		// database has no name for that category.
		setVisible(calculatorsB, ir != null && ir.getCatCode() != CALCULATORS_CATCODE
				&& CategoriesDB.getCategoriesDB(activity).getCatName(CALCULATORS_CATCODE) != null);
		setVisible(findInPageB, loaded);
		setVisible(favB, ir != null);
		if (ir != null)
			updateTagB(activity, ir, favoritesModel, tagB, favB);
		else
			setVisible(tagB, false);
		updateNotesButton();

		// An empty category name is sent as null.
		send(updateActionBarHandler, catName.length() > 0 ? catName : null, null);
	}

	private static void setVisible(View v, boolean visible) {
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private static void setTitleText(TextView tv, String text) {
		if (tv == null)
			return;
		if (tv instanceof TopTitleView)
			((TopTitleView) tv).setTitle(text);
		else
			tv.setText(text);
	}

	/** The favorite button shows whether rec is a favorite; tags can be set on favorites only. */
	protected void updateTagB(UBActivity act, IndexRecord rec, FavoritesDB favorites, Button tagButton, CheckBox favButton) {
		// The tag button is shown and enabled only for a favorite.
		boolean favorited = rec != null && favorites.containsRecordCode(rec.id);
		if (favButton != null) {
			favButton.setChecked(favorited);
			favButton.setBackgroundResource(favorited ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
		}
		if (tagButton != null) {
			tagButton.setVisibility(favorited ? View.VISIBLE : View.GONE);
			tagButton.setEnabled(favorited);
		}
	}

	// ==== sections ====

	/**
	 * Moves to a place in the record: an anchor ("page3", "#page3", "#dose") or a section number
	 * ("3").
	 */
	public void setSection(String section) {
		if (section == null || wv == null)
			return;
		// Examples: "#page3" and "3" give "page3", "#dose" gives "dose", and "#" gives "", which
		// is ignored.
		String anchor = section.startsWith("#") ? section.substring(1) : section;
		if (anchor.matches("\\d+"))
			anchor = "page" + anchor;
		if (anchor.length() == 0)
			return;
		if (r != null)
			r.setAnchor(anchor);
		wv.loadUrl("javascript: scrollToAnchor(" + JSONObject.quote(anchor) + ")");
	}

	// ==== find in page ====

	public boolean getShowingFind() {
		return showingFind;
	}

	/** Shows the find bar in the action bar; typed text is marked in the record. */
	public void showFindDialog() {
		ActionBar bar = activity.getSupportActionBar();
		if (bar == null || wv == null)
			return;
		if (findBar == null)
			findBar = createFindBar();
		bar.setCustomView(findBar);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		showingFind = true;
		EditText et = (EditText) findBar.findViewById(R.id.find_et);
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		activity.invalidateOptionsMenu();
	}

	private View createFindBar() {
		View bar = activity.getLayoutInflater().inflate(R.layout.find_in_page_ll, null);
		final EditText et = (EditText) bar.findViewById(R.id.find_et);
		final TextView countTV = (TextView) bar.findViewById(R.id.find_count_tv);
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Empty text clears the marks and the count instead of searching.
				if (s.length() == 0) {
					wv.clearMatches();
					countTV.setText("");
				} else {
					wv.findAllAsync(s.toString());
				}
			}
		});
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					wv.findNext(true);
					return true;
				}
				return false;
			}
		});
		wv.setFindListener(new WebView.FindListener() {
			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
				// activeMatchOrdinal starts at 0, so the first of 4 matches shows as 1 of 4.
				if (isDoneCounting)
					countTV.setText(numberOfMatches == 0 ? activity.getString(R.string.find_no_matches)
							: activity.getString(R.string.find_count, activeMatchOrdinal + 1, numberOfMatches));
			}
		});
		bar.findViewById(R.id.find_next_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.findNext(true);
			}
		});
		bar.findViewById(R.id.find_prev_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.findNext(false);
			}
		});
		bar.findViewById(R.id.find_close_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshActionBar();
			}
		});
		return bar;
	}

	/** Closes the find bar (its marks go) and gives the action bar its title back. */
	public void refreshActionBar() {
		showingFind = false;
		if (wv != null)
			wv.clearMatches();
		ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			// The custom view is removed only while it is still the find bar, so another custom
			// view stays.
			if (findBar != null && bar.getCustomView() == findBar) {
				bar.setDisplayShowCustomEnabled(false);
				bar.setCustomView(null);
			}
			bar.setDisplayShowTitleEnabled(true);
		}
		if (findBar != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(findBar.getWindowToken(), 0);
			((EditText) findBar.findViewById(R.id.find_et)).setText("");
		}
		ContentCategory cat = r == null ? null : r.getCategory(activity);
		send(updateActionBarHandler, cat == null ? null : cat.getName(), null);
		activity.invalidateOptionsMenu();
	}

	/** Closes the find bar if it is showing (a new record is on screen). */
	public void resetActionBarFindDialog() {
		if (showingFind)
			refreshActionBar();
	}

	// ==== favorites and tags ====

	/** Takes rec off the favorites. */
	public void removeFavorite(Record rec) {
		if (rec == null)
			return;
		favoritesModel.removeSavable(rec);
		if (r instanceof IndexRecord && r.isSameAs(rec))
			updateTagB(activity, (IndexRecord) r, favoritesModel, tagB, favB);
		Bundle b = new Bundle();
		b.putString(BundleKey.FAVORITE_REMOVED.name(), rec.getTitle(activity));
		send(navigationHandler, null, b);
	}

	/** Takes every item off the favorites. */
	public void removeAllFavorites() {
		favoritesModel.removeAll();
		if (r instanceof IndexRecord)
			updateTagB(activity, (IndexRecord) r, favoritesModel, tagB, favB);
	}

	private void showTagDialog() {
		if (!(r instanceof IndexRecord))
			return;
		final Record rec = r;
		final List<String> oldTags = favoritesModel.getTagsForSavable(rec);
		final EditText et = new EditText(activity);
		et.setHint(R.string.tags_hint);
		et.setText(android.text.TextUtils.join(", ", oldTags));
		new AlertDialog.Builder(activity)
				.setTitle(R.string.tags_title)
				.setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> newTags = new ArrayList<String>();
						// Tags are split on commas, trimmed, and empty or repeated ones dropped: "
						// a, b,,a " gives [a, b].
						for (String t : et.getText().toString().split(",")) {
							String tag = t.trim();
							if (tag.length() > 0 && !newTags.contains(tag))
								newTags.add(tag);
						}
						ArrayList<String> removed = new ArrayList<String>(oldTags);
						removed.removeAll(newTags);
						ArrayList<String> added = new ArrayList<String>(newTags);
						added.removeAll(oldTags);
						// Only the difference from the old tags is written: tags removed first,
						// then tags added.
						if (!removed.isEmpty())
							favoritesModel.removeRecFromSpecificTags(rec, removed, true);
						if (!added.isEmpty())
							favoritesModel.addTagsToDB(rec, added, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	// ==== notes ====

	/** The notes on record rec, in the order they were made. */
	private ArrayList<Note> getNotes(Record rec) {
		ArrayList<Note> notes = new ArrayList<Note>();
		// Without the notes resource the list is empty, so the notes button stays hidden and the
		// page draws none.
		if (rec == null || !UBActivity.hasNotesResource(activity))
			return notes;
		int catCode = rec.getCatCode();
		// A note belongs to the record only when both its code and its catcode match.
		for (Note n : NotesDB.getInstance(activity).getAllNotes(activity, false))
			if (n.getCode() == rec.id && n.getCatcode() == catCode)
				notes.add(n);
		return notes;
	}

	private JSONArray getNotesJSON(Record rec) {
		JSONArray arr = new JSONArray();
		for (Note n : getNotes(rec))
			arr.put(n.toJSON());
		return arr;
	}

	/** Draws the record's notes again (after they changed elsewhere). */
	public void updateNotes() {
		if (wv != null && r != null)
			wv.loadUrl("javascript: unHighlightAllNotes(); listNotes(" + JSONObject.quote(getNotesJSON(r).toString()) + ")");
		updateNotesButton();
	}

	private void updateNotesButton() {
		setVisible(notesB, r != null && getNotes(r).size() > 0);
	}

	private void showNotesList() {
		final ArrayList<Note> notes = getNotes(r);
		if (notes.isEmpty())
			return;
		String[] items = new String[notes.size()];
		for (int i = 0; i < items.length; i++) {
			String text = notes.get(i).getNote();
			items[i] = text == null || text.trim().length() == 0 ? activity.getString(R.string.note_highlight_only) : text;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.notes_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Note note = notes.get(which);
						wv.loadUrl("javascript: scrollToNote(" + note.getDBID() + ")");
						NotesView nv = new NotesView(activity, notesHandler, note);
						nv.showNotesDialog(nv);
					}
				})
				.show();
	}

	/** The note editor's answer: what 1 = save, 2 = delete, obj = the Note. */
	private final Handler notesHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Note note = (Note) msg.obj;
			if (note == null || r == null)
				return false;
			NotesDB ndb = NotesDB.getInstance(activity);
			switch (msg.what) {
			case NotesView.ACTION_SAVE:
				// A DBID of -1 marks a new note. It is bound to the current record, and the page
				// highlight uses the id that addNote returns.
				if (note.getDBID() == -1) {
					note.setType(Note.Type.FTD);
					note.setCatcode(r.getCatCode());
					note.setCode(r.id);
					note.setTitle(r.getTitle(activity));
					int id = ndb.addNote(note);
					wv.loadUrl("javascript: androidHighlight(" + id + ", " + JSONObject.quote(note.getStartLocation()) + ", "
							+ note.getLength() + ", " + JSONObject.quote(note.getColor().name()) + ")");
				} else {
					ndb.updateNote(note);
					wv.loadUrl("javascript: androidChangeColor(" + note.getDBID() + ", " + JSONObject.quote(note.getColor().name()) + ")");
				}
				break;
			case NotesView.ACTION_DELETE:
				// The highlight is removed by DBID before the note leaves the database.
				wv.loadUrl("javascript: androidUnHighlight(" + note.getDBID() + ")");
				ndb.removeNote(note);
				break;
			default:
				return false;
			}
			updateNotesButton();
			send(updateNotesHandler, note, null);
			return true;
		}
	});

	/** A note link in the page ("note://?noteid=N", obj = N) opens that note in the editor. */
	private final Handler noteEditHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				// String.valueOf accepts an Integer or a String in obj; anything else that is not
				// a number is only logged.
				int id = Integer.parseInt(String.valueOf(msg.obj).trim());
				Note note = NotesDB.getInstance(activity).getNoteById(activity, id);
				if (note != null) {
					NotesView nv = new NotesView(activity, notesHandler, note);
					nv.showNotesDialog(nv);
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "note link: " + msg.obj);
			}
			return false;
		}
	});

	// ==== link handling ====

	/** A record link in the page (obj = the Record). */
	private final Handler newRecHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof Record) {
				setRecord((Record) msg.obj);
				// A new record from a link closes the find bar.
				resetActionBarFindDialog();
			}
			return false;
		}
	});

	/** A link to a place in the record (obj = "#page3", "#anchor" or a section number). */
	private final Handler newSectionHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String link = (String) msg.obj;
			if (link == null)
				return false;
			setSection(link);
			// This repeats setSection's normalization so the sections index gets the same anchor;
			// keep both in step.
			String anchor = link.startsWith("#") ? link.substring(1) : link;
			if (anchor.matches("\\d+"))
				anchor = "page" + anchor;
			send(updateSectionsIndexHandler, anchor, null);
			return false;
		}
	});

	/** The page told which section is on screen (obj = its anchor); it is kept as the record's place. */
	private final Handler sectionShownHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (r != null && msg.obj instanceof String)
				r.setAnchor((String) msg.obj);
			return false;
		}
	});

	private final Handler loadingFinishedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	/** The record links of RecordViewClient, plus links to an index node ("index:<catCode>-<node>"). */
	private class RecordLinkClient extends RecordViewClient {
		RecordLinkClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {
			super(activity, handlers);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every "ubandroidlink:" is stripped, not only a leading one.
			// "ubandroidlink:index:384-12" opens node 12 of category 384, and "index:384" opens
			// node -1.
			String u = url.replaceAll("ubandroidlink:", "");
			if (u.startsWith(INDEX_LINK_PREFIX)) {
				String[] parts = u.substring(INDEX_LINK_PREFIX.length()).split("-");
				try {
					int catCode = Integer.parseInt(parts[0].trim());
					int node = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
					sendOpenIndex(catCode, node);
				} catch (NumberFormatException e) {
					Log.e(TAG, "index link: " + url);
				}
				// An index link is always consumed, even one that fails to parse, so the web view
				// never tries to load it.
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private void sendOpenIndex(int catCode, int node) {
		// Category codes of 0 or below are never sent.
		if (navigationHandler == null || catCode <= 0)
			return;
		Message msg = new Message();
		msg.arg1 = catCode;
		msg.arg2 = node;
		Bundle b = new Bundle();
		b.putBoolean(BundleKey.OPEN_INDEX.name(), true);
		msg.setData(b);
		navigationHandler.sendMessage(msg);
	}

	/**
	 * The page's bridge ("android"): onData("ubjs:" + link) follows a link that a script of the
	 * page worked out (RecordViewClient turns "ubjs:fn" links into that call).
	 */
	private class PageBridge {
		@JavascriptInterface
		public void onData(final String data) {
			// Bridge calls arrive on a WebView background thread, so the link is followed on the
			// UI thread; the strings "undefined" and "null" are what a script yields for a missing
			// value.
			if (data == null || !data.startsWith(RecordViewClient.UBJS_PREFIX))
				return;
			final String link = data.substring(RecordViewClient.UBJS_PREFIX.length()).trim();
			if (link.length() == 0 || link.equals("undefined") || link.equals("null"))
				return;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// client and wv are checked when the Runnable runs, as a layout change may
					// have replaced the client meanwhile.
					if (client != null && wv != null)
						client.shouldOverrideUrlLoading(wv, link);
				}
			});
		}
	}

	private static void send(Handler handler, Object obj, Bundle data) {
		if (handler == null)
			return;
		// Each send uses a new Message, because a Message cannot be sent twice.
		Message msg = new Message();
		msg.obj = obj;
		if (data != null)
			msg.setData(data);
		handler.sendMessage(msg);
	}

	// ==== buttons ====

	private void createListeners() {
		favoritesOCL = new View.OnClickListener() {
			public void onClick(View v) {
				if (!(r instanceof IndexRecord))
					return;
				// The toggle follows the favorites database, not the checkbox's own state.
				boolean add = !favoritesModel.containsRecordCode(r.id);
				Bundle b = new Bundle();
				if (add) {
					favoritesModel.addSavable(r, true);
					b.putString(BundleKey.FAVORITE_ADDED.name(), r.getTitle(activity));
				} else {
					favoritesModel.removeSavable(r);
					b.putString(BundleKey.FAVORITE_REMOVED.name(), r.getTitle(activity));
				}
				updateTagB(activity, (IndexRecord) r, favoritesModel, tagB, favB);
				send(navigationHandler, null, b);
			}
		};
		tagOCL = new View.OnClickListener() {
			public void onClick(View v) {
				showTagDialog();
			}
		};
		sectionsOCL = new View.OnClickListener() {
			public void onClick(View v) {
				if (!(r instanceof IndexRecord))
					return;
				IndexRecordSection secs = ((IndexRecord) r).getSections(activity);
				if (secs == null)
					return;
				Bundle b = new Bundle();
				b.putParcelable(BundleKey.SECTIONS_ARRAY.name(), secs);
				send(dataLoadedHandler, null, b);
			}
		};
		crosslinksOCL = new View.OnClickListener() {
			public void onClick(View v) {
				if (!(r instanceof IndexRecord))
					return;
				IndexRecord ir = (IndexRecord) r;
				if (!ir.getHasCrosslinks(activity))
					return;
				// loadCrosslinks must run before getCrosslinks; null means none loaded, and
				// nothing is sent.
				ir.loadCrosslinks(activity);
				if (ir.getCrosslinks() == null)
					return;
				Bundle b = new Bundle();
				// The list is copied because putParcelableArrayList takes an ArrayList of
				// Parcelable.
				b.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), new ArrayList<Parcelable>(ir.getCrosslinks()));
				send(dataLoadedHandler, null, b);
			}
		};
		notesOCL = new View.OnClickListener() {
			public void onClick(View v) {
				showNotesList();
			}
		};
		findInPageOCL = new View.OnClickListener() {
			public void onClick(View v) {
				showFindDialog();
			}
		};
		graspInPageOCL = new View.OnClickListener() {
			public void onClick(View v) {
				send(graspDialogHandler, r, null);
			}
		};
		calculatorOCL = new View.OnClickListener() {
			public void onClick(View v) {
				sendOpenIndex(CALCULATORS_CATCODE, -1);
			}
		};
		indexOCL = new View.OnClickListener() {
			public void onClick(View v) {
				if (r != null)
					sendOpenIndex(r.getCatCode(), -1);
			}
		};
		homeOCL = new View.OnClickListener() {
			public void onClick(View v) {
				UBActivity.goHome(activity);
			}
		};
	}
}
