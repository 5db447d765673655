package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecordSection;

import java.util.ArrayList;

/**
 * The left panel of the tablet's record screen: a category's index (IndexView), its journals
 * (JournalsView), its drug finder (InteractionsView), or the saved favorites, history or notes;
 * over it, while the record on screen has sections, that record's sections
 * (SectionsIndexCategory). In landscape it stands beside the record; in portrait it is the drawer
 * of the layout's DrawerLayout (locked, so only the screen opens it), and a dark cover
 * (recordBlack) lies on the record while it is open.
 *
 * Handlers: index items (obj = record url, arg1 = type), journals (arg1 = id, obj = name), a saved
 * record (obj = Record), a saved MEDLINE item (obj = MedlineDBSavable), a favorite to take off
 * (obj = FavMedRecord), decks (unused here), the action bar (obj = title), deck progress.
 */
public class IndexPanel extends RelativeLayout {

	private UBActivity activity;
	private Category category = null;
	private final Handler indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler,
			unfavoriteHandler, deckItemHandler, actionBarHandler, progChangedHandler;
	private FavsAndHistoryView.ViewAllClickType savedMode = null;

	private View contentView = null;
	private IndexView indexView = null;
	private InteractionsView interactionsView = null;
	private SavedAdapter savedAdapter = null;
	private ListView sectionsLV = null;
	private SectionsIndexAdapter sectionsAdapter = null;
	private boolean showingSections = false;

	private RelativeLayout recordBlack;
	private DrawerLayout drawerLayout = null;
	private boolean animating = false;

	public IndexPanel(Category category, UBActivity activity, Handler indexItemHandler, Handler journalItemHandler,
			Handler favRecClickHandler, Handler medlineClickHandler, Handler unfavoriteHandler, Handler deckItemHandler,
			FavsAndHistoryView.ViewAllClickType favsAndHistMode, RelativeLayout recordBlack, Handler actionBarHandler,
			Handler progChangedHandler) {
		super(activity);
		this.activity = activity;
		this.indexItemHandler = indexItemHandler;
		this.journalItemHandler = journalItemHandler;
		this.favRecClickHandler = favRecClickHandler;
		this.medlineClickHandler = medlineClickHandler;
		this.unfavoriteHandler = unfavoriteHandler;
		this.deckItemHandler = deckItemHandler;
		this.actionBarHandler = actionBarHandler;
		this.progChangedHandler = progChangedHandler;
		this.savedMode = favsAndHistMode;
		setBackgroundResource(R.color.index_panel_bg);
		setRecordBlack(recordBlack);
		// With no category the panel stays empty until setContent is called.
		if (category != null)
			setContent(category, favsAndHistMode, null);
	}

	// ==== content ====

	/**
	 * Shows cat: a SectionsIndexCategory lays the record's sections over the current content
	 * (a tap sends sectionHandler obj = "page<n>"); any other category replaces the content unless
	 * it is the one shown. null keeps everything. True when a new view was made (the screen then
	 * places the panel again).
	 */
	public boolean setContent(Category cat, FavsAndHistoryView.ViewAllClickType viewAllType, Handler sectionHandler) {
		if (cat == null)
			return false;
		// Sections are checked before isShown, so they always go over the content and return true;
		// category and contentView stay as they were.
		if (cat instanceof SectionsIndexCategory) {
			showSections(((SectionsIndexCategory) cat).getSectionsAdapter(), sectionHandler);
			return true;
		}
		// The same category keeps its existing view, and a new viewAllType is then ignored.
		if (isShown(cat))
			return false;
		category = cat;
		if (viewAllType != null)
			savedMode = viewAllType;
		// Cleared so back steps and reloads never go to the views of the old content.
		indexView = null;
		interactionsView = null;
		savedAdapter = null;
		View v;
		if (cat instanceof JournalCategory) {
			v = new JournalsView(activity, (JournalCategory) cat, journalItemHandler, null);
		} else if (cat instanceof DrugInteractionsCategory) {
			v = interactionsView = new InteractionsView(activity, (DrugInteractionsCategory) cat, indexItemHandler);
		} else if (cat instanceof FavoritesCategory || cat instanceof HistoryCategory || cat instanceof NotesCategory) {
			// History and notes categories fix the mode; a FavoritesCategory keeps savedMode as
			// given, or else as it was before.
			if (cat instanceof HistoryCategory)
				savedMode = FavsAndHistoryView.ViewAllClickType.history;
			else if (cat instanceof NotesCategory)
				savedMode = FavsAndHistoryView.ViewAllClickType.notes;
			v = createSavedList(cat);
		} else if (cat instanceof ContentCategory && !(cat instanceof com.quanetix.android.category.MedlineCategory)) {
			v = indexView = new IndexView(activity, (ContentCategory) cat, indexItemHandler, actionBarHandler);
		} else {
			TextView tv = (TextView) activity.getLayoutInflater().inflate(R.layout.index_panel_message_tv, this, false);
			tv.setText(cat.getName());
			v = tv;
		}
		// Set before the content goes in, so goBack works again.
		showingSections = false;
		setContentView(v);
		return true;
	}

	private boolean isShown(Category cat) {
		// The classes must match. Content categories are then compared by catcode, others by name,
		// and a null name never matches.
		if (category == null || cat.getClass() != category.getClass())
			return false;
		if (cat instanceof ContentCategory && category instanceof ContentCategory)
			return ((ContentCategory) cat).getCatCode() == ((ContentCategory) category).getCatCode();
		return cat.getName() != null && cat.getName().equals(category.getName());
	}

	private void setContentView(View v) {
		contentView = v;
		removeAllViews();
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void showSections(ListAdapter adapter, final Handler sectionHandler) {
		// Only a SectionsIndexAdapter can highlight the section on screen; other adapters are
		// shown without a highlight.
		sectionsAdapter = adapter instanceof SectionsIndexAdapter ? (SectionsIndexAdapter) adapter : null;
		// The same list is reused each time sections are shown.
		if (sectionsLV == null)
			sectionsLV = new ListView(activity);
		sectionsLV.setAdapter(adapter);
		sectionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);
				if (!(item instanceof IndexRecordSection) || sectionHandler == null)
					return;
				Message msg = new Message();
				msg.obj = "page" + ((IndexRecordSection) item).page;
				sectionHandler.sendMessage(msg);
				// The highlight follows the tap at once, without waiting for the record to report
				// it.
				updateSection((String) msg.obj);
			}
		});
		showingSections = true;
		// contentView is left as it was, so removeSectionsView can bring it back.
		removeAllViews();
		addView(sectionsLV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Leaves the sections and shows the content under them again. */
	public void removeSectionsView() {
		if (!showingSections)
			return;
		showingSections = false;
		sectionsAdapter = null;
		removeAllViews();
		if (contentView != null)
			addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Highlights the section on screen (anchor "page<n>"). */
	public void updateSection(String anchor) {
		if (sectionsAdapter == null || anchor == null)
			return;
		sectionsAdapter.setSelectedPage(anchor);
		int pos = sectionsAdapter.getPositionOfPage(anchor);
		if (pos >= 0 && sectionsLV != null)
			sectionsLV.setSelection(pos);
	}

	/** The category whose content is shown (under any sections). */
	public Category getCategory() {
		return category;
	}

	public IndexView getIndexView() {
		return indexView;
	}

	public EditText getJumpToET() {
		return indexView == null ? null : indexView.getJumpToET();
	}

	public boolean canGoBack() {
		return (indexView != null && indexView.canGoBack()) || (interactionsView != null && interactionsView.canGoBack());
	}

	/** One step back in the index; false when there was none to take. */
	public boolean goBack() {
		// No back step is taken while sections are shown.
		if (showingSections)
			return false;
		if (indexView != null && indexView.canGoBack()) {
			indexView.goBack();
			return true;
		}
		if (interactionsView != null && interactionsView.canGoBack()) {
			interactionsView.goBack();
			return true;
		}
		return false;
	}

	public void notifyListModelChange() {
		if (indexView != null)
			indexView.notifyListModelChange();
		initFAHFV();
	}

	/** Reads the favorites, history or notes list again (when that is shown). */
	public void initFAHFV() {
		if (savedAdapter != null)
			savedAdapter.reload();
	}

	public void updateNotes() {
		initFAHFV();
	}

	/** A deck's progress changed: the lists are drawn again. */
	public void updateDeck(int deckId) {
		notifyListModelChange();
		// Not sent when the deck and progress handlers are the same object.
		if (progChangedHandler != null && progChangedHandler != deckItemHandler) {
			Message msg = new Message();
			msg.arg1 = deckId;
			progChangedHandler.sendMessage(msg);
		}
	}

	// ==== favorites, history, notes ====

	private View createSavedList(Category cat) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.saved_list_ll, this, false);
		((TextView) ll.findViewById(R.id.saved_list_title_tv)).setText(cat.getName());
		ListView lv = (ListView) ll.findViewById(R.id.saved_list_lv);
		TextView emptyTV = (TextView) ll.findViewById(R.id.saved_list_empty_tv);
		lv.setEmptyView(emptyTV);
		savedAdapter = new SavedAdapter();
		lv.setAdapter(savedAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every item in the saved list is a FavMedRecord, notes included.
				FavMedRecord f = (FavMedRecord) savedAdapter.getItem(position);
				Message msg = new Message();
				// A record wins; when the matching handler is null nothing is sent.
				if (f.getRecord() != null && favRecClickHandler != null) {
					msg.obj = f.getRecord();
					favRecClickHandler.sendMessage(msg);
				} else if (f.getMedlineSavable() != null && medlineClickHandler != null) {
					msg.obj = f.getMedlineSavable();
					medlineClickHandler.sendMessage(msg);
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the favorites list, with savedMode set, offers to remove an item.
				if (savedMode != null && savedMode != FavsAndHistoryView.ViewAllClickType.history
						&& savedMode != FavsAndHistoryView.ViewAllClickType.notes) {
					confirmUnfavorite((FavMedRecord) savedAdapter.getItem(position));
					return true;
				}
				return false;
			}
		});
		return ll;
	}

	private void confirmUnfavorite(final FavMedRecord f) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.remove_favorite_question, f.getTitle()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (unfavoriteHandler != null) {
							Message msg = new Message();
							msg.obj = f;
							unfavoriteHandler.sendMessage(msg);
						}
						// a record's favorite is taken off by the record view; reload after it
						post(new Runnable() {
							public void run() {
								initFAHFV();
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private class SavedAdapter extends BaseAdapter {
		private ArrayList<FavMedRecord> items = new ArrayList<FavMedRecord>();

		SavedAdapter() {
			reload();
		}

		void reload() {
			ArrayList<FavMedRecord> list = new ArrayList<FavMedRecord>();
			if (savedMode == FavsAndHistoryView.ViewAllClickType.history) {
				list.addAll(HistoryDB.getInstance(activity).getList());
			} else if (savedMode == FavsAndHistoryView.ViewAllClickType.notes) {
				for (Note n : NotesDB.getInstance(activity).getAllNotes(activity, true)) {
					FavMedRecord f = n.toFavMedRec(activity);
					// Only a note on a record gets an anchor; MEDLINE notes are added without one.
					if (f != null && f.getRecord() != null)
						f.setAnchor("note-" + n.getDBID());
					if (f != null)
						list.add(f);
				}
			} else {
				list.addAll(FavoritesDB.getInstance(activity).getList());
			}
			// The whole list is swapped before the change is reported, so the list never sees it
			// half built.
			items = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: activity.getLayoutInflater().inflate(R.layout.record_list_item_rl, parent, false);
			FavMedRecord f = items.get(position);
			((TextView) v.findViewById(R.id.record_list_item_tv)).setText(f.getTitle());
			Category cat = f.getCategory(activity);
			String sub = cat == null ? activity.getString(R.string.medline_item) : cat.getName();
			// A date of 0 or less shows no relative time.
			if (f.getDate() > 0)
				sub += " · " + DateUtils.getRelativeTimeSpanString(f.getDate());
			((TextView) v.findViewById(R.id.record_list_item_cat_tv)).setText(sub);
			ImageView iv = (ImageView) v.findViewById(R.id.record_list_item_iv);
			// Cleared because rows are recycled; MEDLINE items, which have no category, keep no
			// icon.
			iv.setImageDrawable(null);
			if (cat != null)
				CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
			return v;
		}
	}

	// ==== open and closed ====

	private DrawerLayout findDrawer() {
		View v = activity.findViewById(R.id.drawer_layout);
		DrawerLayout dl = v instanceof DrawerLayout ? (DrawerLayout) v : null;
		// isOpen and setOpen call this each time, so a listener is added only when a different
		// DrawerLayout turns up.
		if (dl != null && dl != drawerLayout) {
			dl.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					// Animating only while partly open, never at the ends.
					animating = slideOffset > 0f && slideOffset < 1f;
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					animating = false;
					showRecordBlack(true);
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					animating = false;
					showRecordBlack(false);
				}
			});
		}
		drawerLayout = dl;
		return dl;
	}

	/** Always open beside the record in landscape; in portrait, whether the drawer is open. */
	public boolean isOpen() {
		DrawerLayout dl = findDrawer();
		// No drawer means landscape, where the panel always shows.
		return dl == null || dl.isDrawerOpen(Gravity.LEFT);
	}

	/** Opens or closes the drawer (portrait); in landscape the panel always shows. */
	public void setOpen(boolean open, boolean animate) {
		DrawerLayout dl = findDrawer();
		if (dl == null) {
			showRecordBlack(false);
			return;
		}
		if (open)
			dl.openDrawer(Gravity.LEFT, animate);
		else
			dl.closeDrawer(Gravity.LEFT, animate);
		// An animated move stays animating until the listener sees the drawer open or close.
		animating = animate;
		// Without animation the cover is set at once rather than waiting for the listener.
		if (!animate)
			showRecordBlack(open);
	}

	public boolean getCurrentlyAnimating() {
		return animating;
	}

	private void showRecordBlack(boolean show) {
		if (recordBlack != null)
			recordBlack.setVisibility(show && drawerLayout != null ? View.VISIBLE : View.GONE);
	}

	/** The cover laid on the record while the panel is open; a tap on it closes the panel. */
	public void setRecordBlack(RelativeLayout black) {
		recordBlack = black;
		if (recordBlack != null) {
			recordBlack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpen(false, true);
				}
			});
			// The cover starts hidden.
			recordBlack.setVisibility(View.GONE);
		}
	}

	/** The screen took a new layout: the panel leaves its old place, to be added to the new one. */
	public void configChanged(UBActivity act) {
		activity = act;
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		// Dropped so the next findDrawer adds its listener to the new layout's drawer.
		drawerLayout = null;
		animating = false;
	}

	/** After a rotation: closed in portrait (unless the record has no place yet), beside the record in landscape. */
	public void changedConfiguration(Configuration newConfig) {
		DrawerLayout dl = findDrawer();
		// Closed without animation, and the cover hidden, after every rotation.
		if (dl != null)
			dl.closeDrawer(Gravity.LEFT, false);
		showRecordBlack(false);
	}
}
