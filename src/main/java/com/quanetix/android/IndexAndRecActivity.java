/*
 * Shows a content category's index panel beside a record view and routes the messages between
 * them. onCreate reads the record, category or favorites/history/notes extras and sends web and
 * drug-interaction categories to other screens. Otherwise init builds the layout and update fills
 * the index panel. The panel and the record view are given the Handler fields below, so clicks,
 * loaded data and links come back here as Messages. These open records, dialogs or other
 * activities. The shared flags isSections, stayInCategory, isDefaultRecord and showSpecificRecord
 * decide when the sections index is rebuilt and when the panel keeps its current category.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.GraspNewStudyView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Tablet view showing a record together with an index panel.
 */
public class IndexAndRecActivity extends UBActivity {
	private final String TAG = "IndexAndRecActivity";
	
	/**
	 * Holds this activity; used where an inner class needs a Context, such as building sections
	 * indexes and opening the favorites database.
	 */
	private Context context; 
	/**
	 * Current category, taken from the extras in onCreate or replaced through setCategory. Read by
	 * the Up handling, the title handler and the navigation handler.
	 */
	private Category category;
	/**
	 * Container of the index panel. It is looked up again after every setContentView, because each
	 * layout inflation makes a new container.
	 */
	private RelativeLayout indexRL;
	/**
	 * Created once in init and kept across configuration changes; later init calls only re-attach
	 * it.
	 */
	private IndexPanel indexPanel; 
	/**
	 * Created once in init; later init calls move it into the freshly inflated record container.
	 */
	private RecordViewTablet recordView;
	/**
	 * When non-null, plain record navigation starts a new activity instead of updating this
	 * screen.
	 */
	private GraspNewStudyView graspStudyView;
	/**
	 * update changes their enabled and focusable state only when both are non-null.
	 */
	private Button backButton, forwardButton;
	/**
	 * Left null when the searcher reports it is not usable; a null value hides the glimpse item in
	 * the selection menu.
	 */
	private GlimpseSearcher glimpseSearcher; 
	/**
	 * Last glimpse dialog shown. Kept so a configuration change or a glimpse link can dismiss it.
	 */
	private Dialog glimpseDialog; 
	/**
	 * Set by index and favorite clicks so the next record navigation passes null to update and
	 * keeps the index content. Cleared after one navigation message.
	 */
	private boolean stayInCategory;
	private SearchView searchView; 
	
	/**
	 * Text-selection action mode in progress, or null; finished shortly after a contextual item is
	 * chosen.
	 */
	private ActionMode curActionMode; 
	
	/**
	 * isFavs is set when the screen was opened from favorites, history or notes. Either flag makes
	 * Up finish the activity, and isGrasp also skips the back/forward menu items.
	 */
	private boolean isGrasp, isFavs;
	/**
	 * When true, record navigation rebuilds the sections index from the activity's category
	 * instead of just updating the panel.
	 */
	private boolean showSpecificRecord; 
	/**
	 * True while the index panel lists the sections of the current record; Up then removes that
	 * list before doing anything else.
	 */
	private boolean isSections; 
	/**
	 * Set when the activity opens on a category's default record. It stops that first record from
	 * getting a sections index, and showSectionsIndex clears it on its first call.
	 */
	private boolean isDefaultRecord; 
	private NavDrawer drawer; 
	
	/**
	 * Runs before onCreate; only sets fields, so no view or window work can happen here.
	 */
	public IndexAndRecActivity() {
		context = this; 
		indexRL = null; 
		indexPanel = null; 
		recordView = null; 
		graspStudyView = null; 
		backButton = forwardButton = null;
		glimpseSearcher = null; 
		glimpseDialog = null; 
		stayInCategory = false; 
		searchView = null; 
		
		isGrasp = isFavs = false; 
		showSpecificRecord = false; 
		isSections = false;
		isDefaultRecord = false; 
		curActionMode = null; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait; in tab mode both orientations are allowed and handled in
		// onConfigurationChanged.
		if (!UBActivity.getTabMode())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		drawer = new NavDrawer(); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Record record = null;
		FavsAndHistoryView.ViewAllClickType favsAndHistMode = null; 
		Bundle extras = getIntent().getExtras();
		if (extras != null) { 
			// A record extra takes precedence; the category then comes from the record itself
			// rather than from a category extra.
			record = (Record)extras.get(IntentExtraField.record.name());
			boolean displayingSpecificRecord = (record != null); 
			if (record != null) { 
				category = record.getCategory(this);
			}
			else { 
				// Without a record, a ContentCategory opens on its default record. isDefaultRecord
				// keeps that record from switching the panel to a sections index.
				category = (Category)extras.get(IntentExtraField.category.name());
				if (category != null && category instanceof ContentCategory) { 
					isDefaultRecord = true; 
					record = IndexRecord.getDefaultRecordForCategory(this, (ContentCategory)category);
				}
				if (category != null) { 
					if (category instanceof GraspCategory) { 
						getSupportActionBar().setIcon(R.drawable.grasp_category_icon);
					} else { 
						// The action bar icon is drawn from the category name; -1 and false are
						// passed through as they stand.
						CatIcon icon = new CatIcon(this, category.getName(),
								-1, false); 
						BitmapDrawable bd =  icon.getBd(); 
						getSupportActionBar().setIcon(bd);
					}
				}
			}

			// This extra overrides any category found above and holds the ordinal of a
			// ViewAllClickType. For example, the ordinal of history gives a HistoryCategory, notes
			// gives a NotesCategory, and any other value gives a FavoritesCategory.
			if(extras.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
				isFavs = true; 
				
				getSupportActionBar().setIcon(R.drawable.cat_icon_default);
				
				int intType = extras.getInt(IntentExtraField.favorites_or_history_or_notes.name()); 
				FavsAndHistoryView.ViewAllClickType vacType = FavsAndHistoryView.ViewAllClickType.values()[intType]; 
				favsAndHistMode = vacType; 
				category = vacType == FavsAndHistoryView.ViewAllClickType.history 
						? new HistoryCategory(this) : new FavoritesCategory(this); 
				
				switch (vacType) { 
					case history: category = new HistoryCategory(this); break; 
					case notes: category = new NotesCategory(this); break; 
					default: category = new FavoritesCategory(this); 
				}
			} 
			// With no category nothing is built and indexPanel stays null. Any options item then
			// just finishes the activity.
			if (category == null) { 
				return;
			}
			else if (category instanceof WebCategory) { 
				WebCategory wc = (WebCategory)category; 
				UBUrl.webLaunch(wc.getUrl(), this); 
				finish();
				return;
			}
			else if (category instanceof DrugInteractionsCategory && !displayingSpecificRecord) { 
				Intent intent = new Intent(this, DIFActivity.class); 
				intent.putExtra(IntentExtraField.dif_category.name(), category);
				startActivity(intent);
				finish();
				return;
			}
			
			// init must run before update, because update calls into the indexPanel that init
			// creates.
			init(category, favsAndHistMode);
			glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler); 
			if (!glimpseSearcher.isOK()) 
				glimpseSearcher = null; 
			// The record is set before update so the menu state that update invalidates reflects
			// the record's history.
			if (recordView != null)
				recordView.setRecord(record);
			update(category, favsAndHistMode);
			boolean stayOnRecord = displayingSpecificRecord; 
			// With no specific record the index panel is the main content, so it opens at once.
			if (!stayOnRecord) { 
				indexPanel.setOpen(true, false); 
			}
			// -1 means no index node was passed; a node also needs a ContentCategory, because of
			// the cast below.
			int indexNode = extras.getInt(UBActivity.IntentExtraField.index_node.name(), -1);
			String indexPath = extras.getString(UBActivity.IntentExtraField.index_path.name(), null); 
			if (indexNode != -1) { 
				indexPanel.getIndexView().setIndexNode((ContentCategory) category, indexNode, indexPath);
				// the panel was not opened above when a specific record is shown
				if (
						!isLandscape(this)
						&&
						stayOnRecord
					)
					indexPanel.setOpen(true, false); 
			}
			
			// Counts a use of this category toward the app-skills tracking.
			AppSkillsManager.recordCatSkill(this, category);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart(); 
	}
	
	@Override
	public void onDestroy() { 
		// The searcher is unregistered before super.onDestroy tears the activity down.
		if (glimpseSearcher != null) 
			glimpseSearcher.unregister(); 
		super.onDestroy(); 
	}
	
	@Override 
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		// Back is consumed in this order: close the find bar, go back in the record's history,
		// then go back inside an open index panel. Only when none of these applies does the
		// default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (recordView != null) { 
				if (recordView.getShowingFind()) { 
					recordView.refreshActionBar();
					return true; 
				}
				else if (recordView.canGoBack()) {
					recordView.goBack(); 
					return true; 
				}
			}
			if (indexPanel != null && indexPanel.isOpen()) {
				if (indexPanel.goBack()) { 
					return true; 
				}
			}
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public void onActivityResult (
			int requestCode,
			int resultCode,
			Intent data
			) { 
		// A returning activity may hand back a record. It is then shown here, and the activity's
		// category follows that record.
		Bundle extras = data == null ? null : data.getExtras();
		if (extras != null) { 
			Record record = extras == null ? null : 
				(Record)extras.get(UBActivity.IntentExtraField.record.name()); 

			if (recordView != null) { 
				recordView.setRecord(record); 
				recordView.resetActionBarFindDialog(); 
			}			
			if (record != null) {
				setCategory(record.getCategory(this));
				getSupportActionBar().setTitle(record.getTitle(getApplicationContext()));
			}
		}
		// Request code 7 refreshes the notes in both the index panel and the record view.
		if (requestCode == 7) {
			indexPanel.updateNotes();
			
			if (recordView != null) {
				recordView.updateNotes();
			}
		}
		
		// The panel's list is refreshed after every result, whatever the request code.
		indexPanel.notifyListModelChange(); 
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		// Until init has built both views there is no menu to adjust; returning true still lets
		// the menu show.
		if (recordView == null || indexPanel == null)
			return true; 
		super.onPrepareOptionsMenu(menu); 
		if (!isGrasp) {
			// Re-syncs back/forward enabled state with the record's history each time the menu is
			// about to show.
			boolean canGoBack = recordView != null && recordView.canGoBack();
			boolean canGoForward = recordView != null && recordView.canGoForward();
			menu.findItem(R.id.forward_button).setEnabled(canGoForward);
			menu.findItem(R.id.back_button).setEnabled(canGoBack);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Properties are loaded before the early return, so the lookup happens even when no menu
		// is built.
		PropsLoader props = PropsLoader.getProperties(this); 
		if (recordView == null || indexPanel == null)
			return true; 
		getMenuInflater().inflate(R.menu.main, menu); 
		// The write-record item is shown only for a super user or for a customer key with the
		// given prefix.
		if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n")) { 
			menu.findItem(R.id.action_write_record).setVisible(true);
		}
		// In the medline app the back, forward and search items stay hidden.
		boolean isMedlineApp = UBActivity.isMedlApp(this);  
		if (!isGrasp) { 
			menu.findItem(R.id.back_button).setVisible(!isMedlineApp);
			menu.findItem(R.id.forward_button).setVisible(!isMedlineApp);
			boolean canGoBack = recordView.canGoBack();
			boolean canGoForward = recordView.canGoForward();
			menu.findItem(R.id.forward_button).setEnabled(canGoForward);
			menu.findItem(R.id.back_button).setEnabled(canGoBack);
			menu.findItem(R.id.action_search).setVisible(!isMedlineApp);
			menu.findItem(R.id.home_button).setVisible(true);
		}
		// The add/remove-journal item appears only for a journal category that has a UAL resource.
		if ((indexPanel.getCategory() instanceof JournalCategory)) {
			if (hasUALResource())
				menu.findItem(R.id.action_add_remove_journal).setVisible(true);
		} 
	
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Uses the shorter screen side minus 100 pixels. On 1280x800 this gives 700, which the media
	 * dialog uses as its width and as its fallback height.
	 */
	private int getPreferredDialogHeight() {
		DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
		return Math.min(dm.widthPixels, dm.heightPixels) - 100; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// indexPanel is null only when onCreate returned early, so any item just closes the
		// screen.
		if (indexPanel == null && !isGrasp) {
			finish(); 
			return true; 
		}
		switch (item.getItemId()) { 
		case R.id.back_button: {
			if (recordView != null && recordView.canGoBack()) {
				recordView.goBack();
				if (category instanceof JournalCategory) {
					// For Journal Category, we back two screens automatically
					recordView.goBack();
				}
			}
			return true; 
		}
		case R.id.forward_button: {
			if (recordView != null)
				recordView.goForward();
			return true; 
		}
		case R.id.home_button: {
			goHome(this); 
			return true; 
		}
		case R.id.action_search: {
			showSearchDialog();
			return true;
		}
		// Writes the current record out as HTML through the record's own writeHTML.
		case R.id.action_write_record: {
			if (recordView != null)
				recordView.getRecord().writeHTML(getApplicationContext());
			return true; 
		}
		// Up is resolved in a fixed order: close find, leave the sections list, finish drug
		// interactions in tab mode, reopen a closed panel, go back in the panel, or finish.
		case android.R.id.home: {
			if (recordView != null && recordView.getShowingFind()) { // hide find-dialog
				recordView.refreshActionBar();
				return true;
			}
			else if (isSections) {
				if (!isLandscape(this) && indexPanel!= null && !indexPanel.isOpen()) { // show Drawer
					indexPanel.setOpen(true, false);
					BadgeDrawerToggle drawerToggle = drawer == null ? null : drawer.getToggle(); 
					if (drawerToggle != null)
						drawerToggle.syncState(); 
					return true; 
				}
				isSections = false; 
				// A drug-interactions screen has no index to fall back to, so leaving its sections
				// closes the activity.
				if (category instanceof DrugInteractionsCategory) { 
					finish(); 
				} else if (indexPanel != null) { 
					indexPanel.removeSectionsView(); 
				}
				return true; 
			}
			else if (category instanceof DrugInteractionsCategory && getTabMode()) { 
				finish();
				return true; 
			}

			else if (indexPanel != null) { 
				// In tab portrait a closed panel is reopened first. After that, journals,
				// favorites, grasp and a panel with no history finish the activity, and any other
				// case steps the panel back.
				if (getTabMode() && !isLandscape(this) && !indexPanel.isOpen()) { 
					indexPanel.setOpen(true, false); 
					return true; 
				}
				else if (indexPanel.getCategory() instanceof JournalCategory
						|| isFavs || isGrasp || !indexPanel.canGoBack())
					finish();
				else
					indexPanel.goBack();
			}
			else {
				// No panel at all: the app's home flow continues.
				continueHome(this);
			}
			return true; 
		}
		case R.id.action_add_remove_journal: {
			showAddRemoveJournalWeb(indexPanel.getCategory());
			return true; 
		}
		default: 
		}
		
		// Any item id not handled above is used as a MenuType ordinal, so such ids must lie within
		// MenuType's range.
		MenuType type = MenuType.values()[item.getItemId()]; 
		switch (type) { 
		case find_on_page: 
			if (recordView != null)
				recordView.showFindDialog(); 
			break;
		case update_content:
			callOpenSync();
			break; 
		default:
		} 
		// find_on_page and update_content fall through to the parent handling too, after their own
		// action.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) { 
		// The id is a DialogType ordinal; the navigation handler calls showDialog with
		// no_connection.ordinal().
		DialogType type = DialogType.values()[id]; 
		switch(type) { 
		case no_connection:		
			return UBActivity.getNoConnectionDialog(this);
		default: 
			return super.onCreateDialog(id); 
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		// The activity is not recreated on rotation, so the layout is rebuilt here while the same
		// indexPanel and recordView objects are kept.
		super.onConfigurationChanged(newConfig);
		// With null arguments init leaves the title alone. It reloads the layout for the new
		// orientation and reuses both existing views.
		init(null, null); 
		indexPanel.configChanged(this); 
		// The panel is re-bound to the new record_black view and re-attached to the new
		// index_layout. An IllegalArgumentException from addView is caught and ignored.
		if (indexRL != null) { 
			RelativeLayout recordBlackTest = (RelativeLayout)findViewById(R.id.record_black);
			indexPanel.setRecordBlack(recordBlackTest);
			
			indexRL.removeAllViews(); 
			indexRL = (RelativeLayout)findViewById(R.id.index_layout); 
			try {
				indexRL.addView(indexPanel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			} catch (IllegalArgumentException iae) { 
			
			}
		}
		// Null is the same category value used elsewhere when the panel should keep its current
		// content; the options menu is invalidated as well.
		update(null, null); 
		// The glimpse dialog was sized from the old screen metrics, so it is closed rather than
		// left at the wrong size.
		if (glimpseDialog != null && glimpseDialog.isShowing()) {
			glimpseDialog.dismiss(); 
		}
		indexPanel.changedConfiguration(newConfig); 
		if (isLandscape(this)) {
		}
	}
	
	private void init(Category category, 
					  FavsAndHistoryView.ViewAllClickType favsAndHistMode) {
		
		String title; 
		// History, favorites and notes show the app name on a flat action bar; other categories
		// show their own name. A null category leaves the title unchanged.
		if (category != null) {
			if (category instanceof HistoryCategory 
					|| category instanceof FavoritesCategory
					|| category instanceof NotesCategory) {
				getSupportActionBar().setElevation(0);
				title = getResources().getString(R.string.app_name);
				getSupportActionBar().setTitle(title);
				
			} else { 
				getSupportActionBar().setTitle(category.getName());
			}
		}
			
		// Each call replaces the whole content view, which is why every view reference below is
		// looked up again.
		setContentView(isLandscape(this) 
			? R.layout.index_and_rec_activity_land 
			: R.layout.index_and_rec_activity); 
		DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawerLayout !=  null) { 
			// The drawer is locked closed so it cannot be swiped open; the index panel's own
			// open/close handling is used instead.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		LayoutInflater inflater = getLayoutInflater(); 
		RelativeLayout rrl = (RelativeLayout)findViewById(R.id.record_layout); 
		RelativeLayout recordBlack = (RelativeLayout)findViewById(R.id.record_black);
		// The panel gets every handler at construction, so its clicks, favorites and title changes
		// all arrive as Messages on this activity's handlers.
		if (indexPanel == null) {
			indexPanel = new IndexPanel(category, this, 
					indexItemHandler, journalItemHandler, favRecClickHandler, 
					medlineClickHandler, unfavoriteHandler, deckItemHandler, 
					favsAndHistMode, recordBlack, updateActionBarHandler, 
					null);

			indexRL = (RelativeLayout)findViewById(R.id.index_layout); 
			// Any leftover children are removed before the panel is added, so the container holds
			// only the panel.
			indexRL.removeAllViews(); 
			android.view.ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			indexRL.addView(indexPanel, rlp);
		} else { 
			indexPanel.configChanged(this); 
		}
		
		// A new record container is inflated on every call. The existing recordView is moved into
		// it, so the loaded record survives a configuration change.
		LinearLayout rvll = (LinearLayout)inflater.inflate(R.layout.record_view_ll_tab, null); 
		RelativeLayout.LayoutParams rvglp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		rrl.addView(rvll, rvglp); 
		if (recordView == null) { 
			recordView = new RecordViewTablet(this, rvll, navigationHandler, 
					dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, 
					showGlimpseDialogHandler, medlSearchHandler, graspDialogHandler); 
		} else { 
			recordView.setNewRecordViewGroup(rvll);
		}
		// Registration is repeated each time because the record's web view may now sit in a new
		// container.
		recordView.registerWebViewForContextMenu(this); 

	}

	@Override
	public void onActionModeStarted(ActionMode actionMode) { 
		this.curActionMode = actionMode; 
		Menu menu = actionMode.getMenu(); 
		if (menu != null) { 
			menu.clear();
		}
		// While find is showing, or before the record view exists, the system's selection menu is
		// left empty.
		if (recordView == null || recordView.getShowingFind()) { 
			super.onActionModeStarted(actionMode);
			return; 
		}
		boolean providingGlimpseMenuItem = (glimpseSearcher != null); 
		boolean providingNoteMenuItem = UBActivity.hasNotesResource(this); 
		boolean providingFulltextSearchMenuItem = UBActivity.hasFulltextSearch();
		MenuInflater inflater = new MenuInflater(this); 
		inflater.inflate(R.menu.rec_view_action, menu); 
		menu.findItem(R.id.action_glimpse).setVisible(providingGlimpseMenuItem);
		menu.findItem(R.id.action_note).setVisible(providingNoteMenuItem);
		menu.findItem(R.id.action_fts).setVisible(providingFulltextSearchMenuItem);
		MedlineCategory medlCat = new MedlineCategory(this); 
		menu.findItem(R.id.action_medlsearch).setVisible(medlCat.getMedlineEnabled());
		super.onActionModeStarted(actionMode);
	}
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		curActionMode = null; 
		super.onActionModeFinished(mode);
	}
	
	/**
	 * Each item runs script in the record's web view that raises an alert whose text starts with
	 * an action prefix. The rest of the text is the selected text, or its JSON-encoded HTML.
	 */
	public void onContextualMenuItemClicked(MenuItem item) { 
		if (recordView != null) { 
			WebView wv = recordView.getWV(); 
			switch (item.getItemId()) {
				case R.id.action_copy:
							wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");	
							break; 
				case R.id.action_note:
							wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
							break; 
				case R.id.action_fts:
							wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
							break; 
				case R.id.action_glimpse:
							wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
							break; 
				case R.id.action_medlsearch:
							wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
							break; 
					
			}
			
		}
		// finish the action mode shortly after the item was handled
		Handler h = new Handler(new Handler.Callback() {
			@Override	
			public boolean handleMessage(Message arg0) {
				if (curActionMode != null) { 
					curActionMode.finish();
				}
				return false;
			}
			
		}); 
		// The handler reads curActionMode when the message runs. If the mode has already ended,
		// onActionModeFinished has set it to null and nothing is finished twice.
		h.sendEmptyMessageDelayed(0, 50); 
	}
	
	private void update(Category category, FavsAndHistoryView.ViewAllClickType viewAllType) {
		// Invalidated first so the back/forward items are recomputed for whatever record or
		// category follows.
		invalidateOptionsMenu(); 
		
		boolean constructedIndexPanelView; 

		// setContent returns true when it built a new panel view; only then is the panel
		// re-attached to the container.
		constructedIndexPanelView = indexPanel.setContent(category, viewAllType, updateRecordSection); 
		if (constructedIndexPanelView) { 
			indexRL = (RelativeLayout)findViewById(R.id.index_layout); 
			try {
				// The container is emptied before addView. Argument and state errors are only
				// logged, leaving the previous view in place.
				indexRL.removeAllViews(); 
				indexRL.addView(indexPanel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			} catch (IllegalArgumentException iae) { 
				Log.e("ub", iae.toString()); 
			} catch (IllegalStateException ise) { 
					Log.e("jjj", ise.toString()); 
			}
		}

		// Both buttons follow the record's history and lose focus when disabled.
		if (backButton != null && forwardButton != null) {
			boolean recordViewCanGoBack = recordView != null && recordView.canGoBack();
			boolean recordViewCanGoForward = recordView != null && recordView.canGoForward();
			backButton.setEnabled(recordViewCanGoBack); 
			backButton.setFocusable(recordViewCanGoBack); 
			forwardButton.setEnabled(recordViewCanGoForward); 
			forwardButton.setFocusable(recordViewCanGoForward); 
		}
	}
	
	
	
	/**
	 * Only the field changes; the panel is not refreshed until the next update.
	 */
	public void setCategory(Category category) { 
		this.category = category; 
	}
	
	private void showSearchDialog() { 
		if (recordView !=null) {
			// The web view's window token lets the search dialog manage the keyboard; nothing
			// opens before recordView exists.
			MainActivity.showSearchDialogForTablet(this, navigationHandler, recordView.getWV().getWindowToken(), 
													indexPanel, null, false);	
		}
	}
	
	private void showGraspFormDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// The current record must be an IndexRecord, or this cast throws. Its category code,
		// record code, anchor and flattened sections seed the form.
		IndexRecord currRecord = (IndexRecord) recordView.getRecord();
		IndexRecordSection sections = currRecord.getSections(this); 
		String recordTitle = "Grasp"; 
		int ncat = recordView.getRecord().getCatCode(), nrec = recordView.getRecordCode(); 
		GraspRecordFormFrag editNameDialog = GraspRecordFormFrag.newInstance(recordTitle, ncat, 
				nrec, recordView.getRecord().getAnchor(), sections.flatten());
		editNameDialog.show(fm, "fragment_grasp_form_dialog");
    }
	
	/**
	 * Lists the records passed in. Picking one loads it into the record view, records the
	 * crosslinks skill the first time, resets the find bar and closes the dialog.
	 */
	private void showCrosslinksDialog(final ArrayList<Parcelable> recsParcel) { 
		final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style); 
		LayoutInflater inflater = getLayoutInflater(); 
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.crosslinks_ll, null); 
		ListView lv = (ListView)ll.findViewById(R.id.crosslinks_lv); 
		RecordListModel model = new RecordListModel(this); 
		model.setRecs(recsParcel); 
		lv.setAdapter(model);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int ndx, long id) { 
				RecordListModel model = (RecordListModel)adapterView.getAdapter(); 
				Record rec = (Record)model.getItem(ndx);
				if (recordView != null) { 
					recordView.setRecord(rec); 
					
					if (!AppSkillsManager.isSkillCompleted(IndexAndRecActivity.this,
							UBAppSkill.SkillType.crosslinks.name())) { 
						AppSkillsManager.recordSkill(IndexAndRecActivity.this, UBAppSkill.SkillType.crosslinks.name());							
					}
					
					recordView.resetActionBarFindDialog(); 
				}
				
				dialog.dismiss(); 
			}
			
		}); // crosslinks list view on ItemClick 

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ll);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		DisplayMetrics dm = UBActivity.getDisplayMetrics(this); 
		// Sizes are in device pixels derived from the screen density. At densityDpi 320, density
		// is 2.0, the dialog is 640x800, and it sits 216 by 174 pixels in from the top-right
		// corner.
		float density = dm.densityDpi / 160.0f; 
		lp.width = dm.densityDpi * 2;
		lp.height = (int)(dm.densityDpi * 2.5);
		lp.x = (int)(108 * density); 
		lp.y = (int)(87 * density); 
		lp.gravity = Gravity.TOP | Gravity.RIGHT;   
		lp.dimAmount=0.5f; //0.0f for no dim
		lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
		dialog.getWindow().setAttributes(lp);
		
		dialog.show();
	}
	
	private void showMediaDialog(String mediaURL) { 
		// Nothing is shown without a current record, since the media view needs its category code,
		// data version and id.
		Record rec = recordView == null ? null : recordView.getRecord();
		if (rec == null)
			return; 
		int recordCatNum = rec.getCatCode();
		int catDataVersion = rec.getCategory(this).getVersion(); 
		MediaView mv = new MediaView(this, mediaURL, recordCatNum, 
				catDataVersion, rec.id);
		Dialog dg = new Dialog(this, R.style.no_heading_dialog_style);
		FrameLayout fl = new FrameLayout(this); 
		int prefHeight = mv.getPreferredDialogHeight();
		int prefHeightOrWidth = getPreferredDialogHeight(); 
		// A preferred height of -1 from the media view gives a square dialog. On 1280x800 that is
		// 700 by 700 pixels.
		fl.addView(mv.getMediaPlayerRL(), 
				new FrameLayout.LayoutParams(prefHeightOrWidth, 
						prefHeight == -1 ? prefHeightOrWidth : prefHeight)); 
		dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dg.setContentView(fl);
		dg.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;   
		lp.dimAmount=0.5f; //0.0f for no dim
		lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
		dg.getWindow().setAttributes(lp);
		dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override 
			public void onDismiss(DialogInterface dialog) { 
				// Playback is stopped whenever the dialog closes, including by a touch outside it.
				mv.stop();
			}
		}); 
		dg.show();
	}

	private void showAddRemoveJournalWeb(Category category) {
		ResourceDB db = ResourceDB.getResourceDB(this); 
		// The category's UAL resource holds a URL template; without one nothing opens.
		ResourceRec rec = db.getResourceByExtra(this, category.getName(), "UAL");
		if (rec == null) { 
			return; 
		}
		String js = rec.getBlobAsString(); 
		PropsLoader props = PropsLoader.getProperties(IndexAndRecActivity.this);
		// The %id% placeholder is replaced with the customer key.
		String url = js.replace("%id%", props.getCustomerKey()); 
		int netNdx = UBActivity.getConnectionType(this); 
		// A connection type of -1 means no network; the no-connection dialog is shown instead.
		if (netNdx == -1) {
			Dialog dg = UBActivity.getNoConnectionDialog(IndexAndRecActivity.this); 
			dg.show(); 
			return; 
		}

		// In tab mode the page opens in a square dialog of the shorter screen side minus 70
		// pixels, 730 on 1280x800. Closing it reloads the journal list.
		if (getTabMode()) {
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			InAppWebView webView = new InAppWebView(this, url, null);
			dialog.setContentView(webView.getView());
			dialog.setCanceledOnTouchOutside(true);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					JournalsView.updateJournalsFromWeb(IndexAndRecActivity.this);
				}
			});
			
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			DisplayMetrics dm = UBActivity.getDisplayMetrics(this); 
			int prefHeightOrWidth = Math.min(dm.widthPixels, dm.heightPixels) - 70; 
			lp.gravity = Gravity.CENTER; 
			lp.width = prefHeightOrWidth; 
			lp.height = prefHeightOrWidth; 
			lp.dimAmount=0.5f;
			lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | 
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			dialog.getWindow().setAttributes(lp);

			dialog.show();
		} else {
			// On phones a separate web activity shows the page, started with request code 0.
			Intent intent = new Intent(); 
			intent.putExtra(IntentExtraField.category.name(), category);
			intent.putExtra(IntentExtraField.url.name(), url);
			intent.setClass(this, WebActivity.class); 
			startActivityForResult(intent, 0); 
		}
	}
	
	/**
	 * Same lookup as showAddRemoveJournalWeb; gates the add/remove-journal menu item.
	 */
	private boolean hasUALResource() { 
		Category category = indexPanel.getCategory(); 
		ResourceDB db = ResourceDB.getResourceDB(this); 
		ResourceRec rec = db.getResourceByExtra(this, category.getName(), "UAL");
		return (rec != null);
	}

	/**
	 * Checks if the record being navigated to has sections.
	 * @param rec
	 * @return
	 * Returns true if there is a sections index for @param rec. 
	 */
	private boolean showSectionsIndex(IndexRecord rec) {

		// A default record never gets a sections index. Any other record with at least one section
		// switches the panel to a SectionsIndexCategory and jumps to the record's current section.
		boolean canHasSections = false; 
		if (!isDefaultRecord) { 
			IndexRecordSection secs = rec.getSections(context);
			if (secs != null) {
				rec.getCategory(context).initSectionsIndexLevelStyles();
				SectionsIndexAdapter sectionsIndexLM = new SectionsIndexAdapter(context, 
						secs.flatten(), rec.getCategory(context));
				canHasSections = (secs.getNumSections() > 0); 
				if (canHasSections) {
					isSections = true;
					update(new SectionsIndexCategory(
								context, sectionsIndexLM), null);
					set_default_section_index(rec);
				}				
			}
		}
		// Cleared on every call, so only the first record after opening on a default record is
		// skipped.
		isDefaultRecord = false; 
		return canHasSections; 
	}
	
	private void set_default_section_index(IndexRecord rec) { 
		// Builds an anchor such as "page3" for section 3. The message is queued to
		// updateSectionsIndexHandler and handled after the current message.
		Message msg = new Message(); 
		msg.obj = "page" + rec.getSectionNum();
		msg.setTarget(updateSectionsIndexHandler);
		msg.sendToTarget();
	}

	///// Handlers ///// 
	
	private Handler updateNotesHandler = new Handler(new Handler.Callback() {
		// Handlers created without a Looper run on the thread that builds the activity, the main
		// thread, so they can touch views directly.
		public boolean handleMessage(android.os.Message msg) {
			if (indexPanel != null) {
				indexPanel.updateNotes();
			}
			return false;
		 }
	});
	
	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// obj carries the section anchor that the index panel highlights.
			String anchor = (String)msg.obj;
			if (indexPanel != null)
				indexPanel.updateSection(anchor);
			return false;
		}
	});
	
	private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The old record's sections list is removed first, then rebuilt for the record in obj.
			// isSections is cleared when the new record has none.
			IndexRecord rec = (IndexRecord)msg.obj;
			if (indexPanel != null)
				indexPanel.removeSectionsView();
			if (!showSectionsIndex(rec)) {
				isSections = false; 
			}
			return false;
		}
	});
	
	private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(android.os.Message msg) {
			// The selected text is saved to search history, then the tablet search dialog opens
			// with it filled in and the last flag set.
			String selText = (String)msg.obj; 
			SearchHistoryDB shdb = SearchHistoryDB.getInstance(IndexAndRecActivity.this); 
			shdb.addSearchTerm(selText); 
			MainActivity.showSearchDialogForTablet(IndexAndRecActivity.this, navigationHandler, 
					recordView.getWV().getWindowToken(), 
					indexPanel, selText, true);
			return false;
		 }
	});
	
	private Handler medlSearchHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(android.os.Message msg) {
			// Opens the medline search activity with the selected text as its query.
			String selText = (String)msg.obj;
			MedlSearchFrag.openMedlActivityWithSearchStr(IndexAndRecActivity.this, selText); 
			return false; 
		}
	});

	private Handler updateRecordSection = new Handler(new Handler.Callback() { 
		public boolean handleMessage(Message msg) {
			// Sent by the index panel when a section is picked; scrolls the record view to that
			// anchor.
			String anchor = (String)msg.obj; 
			if (recordView != null)
				recordView.setSection(anchor);
			return false; 
		} 
	}); 
	
	
	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// The title comes from the message; without one, the category name is used, then the
			// app name.
			String title = (String)msg.obj;
			if (title != null) { 
				getSupportActionBar().setTitle(title);
				return false; 
			} 
			if (category != null && title == null) { 
				getSupportActionBar().setTitle(category.getName());
				return false; 
			}
			String appName = getResources().getString(R.string.app_name); 
			getSupportActionBar().setTitle(appName);
			return false;
		}
	});
	
	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// obj is a URL pointer resolved against the panel's category, so that category must be
			// a ContentCategory. An arg1 of 2 opens the exam activity instead.
			String urlToPointer = (String)msg.obj;
			if(urlToPointer != null) {
				IndexRecord indexRecord = new IndexRecord(new RecordUrl(urlToPointer), (ContentCategory)indexPanel.getCategory()); 
				
				
				if (msg.arg1 == 2) { 

					Intent intent = new Intent(); 
					intent.setClass(IndexAndRecActivity.this, ExamActivity.class);
					intent.putExtra(IntentExtraField.record.name(), indexRecord);
					intent.putExtra(IntentExtraField.exam_link.name(), urlToPointer);
					startActivityForResult(intent, 0);
					return false;
				}
				else { 
					// Loading from the index keeps the panel's category for the next navigation,
					// closes the panel and builds the sections index when the record has one.
					stayInCategory = true; 
					if (recordView != null) {
						recordView.setRecord(indexRecord);
						recordView.resetActionBarFindDialog(); 
					}
					indexPanel.setOpen(false, true); 
					if (!showSectionsIndex(indexRecord)) { 
						isSections = false; 
					}
				}
			}
			// The soft keyboard is hidden for the jump-to field even when the message carried no
			// URL.
			EditText et = indexPanel.getJumpToET(); // clear hidden keyboard
			if (et != null) { 
				InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
			return false;
		}
	});
	
	/**
	 * Passed to the index panel as null.
	 */
	private Handler deckItemHandler = null;
	
	private Handler navigationHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Dispatches on the popup type. Media types open the media dialog, and sections and
			// crosslinks are ignored here. All other messages try bundle keys in a fixed order and
			// act on the first one present: image, medline, buy, open index, web link, mail,
			// phone, favorite added or removed, then a plain record.
			Bundle b = msg.getData();
			switch (RecPopupViews.getPopupViewType(b)) { 
				case sections:
				case crosslinks:
					break; 
				case audio_media_player:
					showMediaDialog(b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
						return false; 
				case video_media_player:
					showMediaDialog(b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
						return false; 
				default: 
					Record currentRec = null; 
					if (recordView != null) { 
						currentRec = recordView.getRecord(); 
					}
					String[] imageControllerInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
					if(imageControllerInfo != null) {
						// Entry 2 is the resource name and entry 1 must parse as the resource
						// type. Otherwise every entry is logged in brackets, such as
						// "[a][x][b.pdf]", and nothing opens.
						String resourceName = imageControllerInfo[2]; 
						// Only all-lower or all-upper extensions match. A name ending ".Pdf" goes
						// to the image viewer instead.
						if (resourceName.endsWith(".pdf") || resourceName.endsWith(".PDF")
								|| resourceName.endsWith(".dxf") || resourceName.endsWith(".DXF")
								|| resourceName.endsWith(".dwg") || resourceName.endsWith(".DWG")) {
							StringBuilder errMsg = new StringBuilder(); 
							String value = imageControllerInfo[1];
							int resourceType = -1; 
							try { 
								resourceType = Integer.parseInt(value);
							} catch (NumberFormatException e) { 
								int m = imageControllerInfo.length; 
								String s = ""; 
								for (int i = 0; i < m; i++) { 
									s += "[" + imageControllerInfo[i] + "]"; 
								}
								Log.e("ub", "RecordActivity: could not display image: " + s); 
								return false; 
							}
							// The file is written out from its resource bundle, then opened with
							// the PDF or CAD launcher.
							ResourceBundle rb = ResourceBundle.getResourceBundle(IndexAndRecActivity.this, resourceType);
							File imageFile = rb.createImage(IndexAndRecActivity.this, imageControllerInfo[0], imageControllerInfo[1], imageControllerInfo[2], errMsg).getImageFile(); 
							
							if (resourceName.endsWith(".pdf") || resourceName.endsWith(".PDF"))
								RecordActivity.launchPDF(IndexAndRecActivity.this, imageFile, currentRec);
							else
								RecordActivity.launchCAD(IndexAndRecActivity.this, imageFile, currentRec);
							return false;
						} // if resource is a pdf or cad file
						else { // launch as image
							// Any other resource opens in the image activity with the current
							// record attached.
							Intent intent = new Intent(); 
							intent.setClass(IndexAndRecActivity.this, ImageActivity.class);
							intent.putExtra(IntentExtraField.image_link_info.name(), imageControllerInfo);
							intent.putExtra(IntentExtraField.record.name(), currentRec);
							startActivityForResult(intent, 0);
						}
					}
					else { 
						String medlineLink = b.getString(RecordView.BundleKey.MEDLINE_LINK.name()); 
						if (medlineLink != null) {
							try {
								MedlineCategory medlineCat = new MedlineCategory(IndexAndRecActivity.this);
								// Medline links open only when medline is enabled; a citation that
								// fails to parse is printed and ignored.
								if (medlineCat.getMedlineEnabled()) { 
									Citation citation = new Citation(medlineLink);
									UBActivity.openMedlineActivity(IndexAndRecActivity.this, 
										medlineCat, citation); 
								}
							} 
							catch (ParseException pe) { 
								pe.printStackTrace();
							}
							return false; 
						}
						// A buy action is handed back to the caller with result code 1, and this
						// screen closes.
						InAppAction buyAction = (InAppAction)b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
						if (buyAction != null) { 
							Intent intent = new Intent(); 
							intent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), buyAction); 
							setResult(1, intent); 
							finish(); 
							return false; 
						}
						boolean openIndex =	b.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false); 
						if (openIndex) { 
							// arg1 is the category id and arg2 the index node. They open a new
							// instance of this activity at that node.
							int categoryID = msg.arg1; 
							int indexNode = msg.arg2; 
					        CategoriesDB catDb = CategoriesDB.getCategoriesDB(IndexAndRecActivity.this); 
					        ContentCategory category = catDb.getCategory(IndexAndRecActivity.this, categoryID); 
					        Intent intent = new Intent(); 
					        intent.setClass(IndexAndRecActivity.this, IndexAndRecActivity.class); 
							intent.putExtra(UBActivity.IntentExtraField.category.name(), category); 
							intent.putExtra(UBActivity.IntentExtraField.index_node.name(), indexNode); 
							startActivityForResult(intent, 0); 
							return false; 
						}
						String webLinkInfo = b.getString(RecordView.BundleKey.WEB_LINK.name()); 
						String internalWebLinkInfo = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name()); 
						if(webLinkInfo != null || internalWebLinkInfo != null) {
							// Web links need a network. External links go to the device browser,
							// internal PDFs go to the browser through a document viewer, and other
							// internal links open in a web dialog.
							int netNdx = UBActivity.getConnectionType(IndexAndRecActivity.this); 							
							if (netNdx == -1) {
								showDialog(UBActivity.DialogType.no_connection.ordinal()); 
							} else { // network defined
								if (webLinkInfo != null)
									UBUrl.launchInDeviceBrowser(IndexAndRecActivity.this, webLinkInfo); 
								else if (internalWebLinkInfo.endsWith(".pdf") || internalWebLinkInfo.endsWith(".PDF"))
									UBUrl.launchInDeviceBrowser(IndexAndRecActivity.this, 
											"http://drive.google.com/viewerng/viewer?embedded=true&url=" + internalWebLinkInfo); 
								else { 
									UBActivity.showWebDialog(IndexAndRecActivity.this, 
											internalWebLinkInfo, null, true); 
								}
							}							
							return false; 
						}
						
						String mailto = b.getString(RecordView.BundleKey.MAILTO.name());  
						if (mailto != null) { 
							UBActivity.emailLaunch(mailto, IndexAndRecActivity.this); 
							return false; 
						}
						
						String phone = b.getString(RecordView.BundleKey.PHONE.name()); 
						if (phone != null) { 
							UBActivity.phoneLaunch(phone, IndexAndRecActivity.this); 
							return false; 
						}
						// Runs for every message that reaches this point, before the favorite
						// checks.
						indexPanel.initFAHFV();						
						String favoriteAdded = b.getString(RecordView.BundleKey.FAVORITE_ADDED.name()); 
						if (favoriteAdded != null) { 
							// The toast text is chosen by the creator id.
							Toast toast = Toast.makeText(IndexAndRecActivity.this, favoriteAdded + " " + 
									IndexAndRecActivity.this.getString(PropsLoader.getCreatorId(IndexAndRecActivity.this).equals("CQfd") ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT); 
							toast.setGravity(Gravity.CENTER, 0, 0); 
							toast.show();
							return false; 
						}
						String favoriteRemoved = b.getString(RecordView.BundleKey.FAVORITE_REMOVED.name()); 
						if (favoriteRemoved != null) {
							return false;
						}
						// The remaining case is plain navigation with the target record in obj; a
						// null record ends it.
						Record rec = (Record)msg.obj; 
						if (rec == null)
							return false; 
						IndexView indexView = indexPanel.getIndexView();
						if (indexView != null) 
							indexView.setCurURL(rec.getCurUrl()); 
						// The record's own category is what update switches the panel to, unless
						// stayInCategory is set.
						Category theCategory = rec.getCategory(IndexAndRecActivity.this); 
						if (graspStudyView != null) { 
							Intent intent = new Intent(); 
							// Record type 2 opens in the exam activity, other types in a new
							// instance of this activity.
							intent.setClass(IndexAndRecActivity.this, rec.getType(IndexAndRecActivity.this) == 2 
								? ExamActivity.class : IndexAndRecActivity.class); 
							intent.putExtra(IntentExtraField.record.name(), rec); 
							startActivityForResult(intent, 0); 
						} 
						else if (showSpecificRecord) {
							// The sections index is rebuilt from the activity's category. The
							// panel is updated only when the record has no sections, since
							// showSectionsIndex has already updated it.
							if (category != null && category instanceof ContentCategory) { 
								RecordUrl ru = new RecordUrl(rec.getUrl());
								IndexRecord ir = new IndexRecord(ru, (ContentCategory)category); 
								
								if (!showSectionsIndex(ir)) {
									isSections = false;  									
									update(stayInCategory ? null : theCategory, null);
								}
							}
						} 
						else {
							update(stayInCategory ? null : theCategory, null);
						}
						// The flag covers one navigation only, so later link clicks switch
						// category again.
						stayInCategory = false; 
						
						// A glimpse link closes the glimpse dialog it came from.
						if (b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
							if (glimpseDialog != null && glimpseDialog.isShowing()) {
								glimpseDialog.dismiss(); 
							}
						}
						// Search and glimpse links also load the record into the record view and
						// reset its find bar.
						if (b.getBoolean(RecordView.BundleKey.SEARCH_LINK.name())
								|| b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
							if (recordView != null) {
								recordView.setRecord(rec);
								recordView.resetActionBarFindDialog(); 
							}
						}
						return false; 
					} // imageControllerInfo null
			} // switch 
			return false;
		} // handleMessage
	} // handler callback
	); // handler
	
	private Handler dataLoadedHandler = new Handler(new Handler.Callback() { 
			// Data arriving while the panel animates is dropped.
			public boolean handleMessage(Message msg) { 
				if (indexPanel != null && indexPanel.getCurrentlyAnimating())
					return false; 
				Bundle b = msg.getData();
				// A sections array means the record has sections. The list is built if not already
				// shown, and in portrait the panel opens; crosslinks are then not checked.
				IndexRecordSection findsSection = (IndexRecordSection)b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name()); 
				if (findsSection != null) { 
					Log.i("jjjsections", "showSectionsIndex 4, isSections: " + isSections); 
					if (!isSections) { 
						showSectionsIndex((IndexRecord)recordView.getRecord()); 
					}
					if (!isLandscape(IndexAndRecActivity.this)) {
						if (indexPanel != null && !indexPanel.isOpen()) { 
							indexPanel.setOpen(true, false); 
						}
					}
					return false; 
				}
				
				// Otherwise a crosslinks array, when present, opens the crosslinks dialog.
				ArrayList<Parcelable> crosslinksArray = b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name()); 
				if (crosslinksArray != null) { 
					showCrosslinksDialog(crosslinksArray); 
				}
				return false; 
		 }
		}
	); // dataloadedHandler

	private Handler graspDialogHandler = new Handler(new Handler.Callback() { 
		
		public boolean handleMessage(Message msg) {
			// Opens the grasp form for the current record.
			showGraspFormDialog(); 
			return false; 
		}
	});
	
	private Handler journalItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// arg1 and obj from the journals list build a Journal in the panel's category, which
			// must be a ContentCategory. The panel then closes.
			Journal journal = new Journal(msg.arg1, (ContentCategory)indexPanel.getCategory(), (String)msg.obj, 0); 
			if (recordView != null) {
				recordView.setRecord(journal);
				recordView.resetActionBarFindDialog(); 
			}
			indexPanel.setOpen(false, true); 
			return false;
		}
	});

	private Handler unfavoriteHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// The favorite button turns off when the removed record is the one on screen, or when
			// obj has no record. A record is removed through the record view, a medline item
			// through the favorites database, and with neither the record view clears all
			// favorites.
			FavMedRecord fmr = (FavMedRecord)msg.obj; 
			Record rec = fmr.getRecord(); 
			MedlineDBSavable savable = fmr.getMedlineSavable(); 
			Record currentRecord = null; 
			if (recordView != null) { 
				currentRecord = recordView.getRecord(); 
			}
			if (rec == null || (currentRecord != null && currentRecord.isSameAs(rec))) {
				Button favButton = (Button)recordView.findChildViewById(R.id.favorite_b);
				favButton.setBackgroundResource(R.drawable.btn_favorite_normal_off);
			} 
			if (rec != null) { 
				if (recordView != null)
					recordView.removeFavorite(rec); 
			} 
			else if (savable != null) { 
				FavoritesDB fdb = FavoritesDB.getInstance(IndexAndRecActivity.this.context); 
				fdb.removeRecord(fmr); 
			}
			else { 
				if (recordView != null)
					recordView.removeAllFavorites(); 
			}
			return false;
		}
	});
	
	private Handler favRecClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// A favorite click loads that record, keeps the panel's category for the next
			// navigation and closes the panel; a null record is ignored.
			Record rec = (Record)msg.obj; 
			if (rec != null) {
				stayInCategory = true; 
				if (recordView != null) {
					recordView.setRecord(rec);
					recordView.resetActionBarFindDialog(); 
				}
				indexPanel.setOpen(false, true); 
			}
			return false;
		}
	});
	
	private Handler medlineClickHandler = new Handler(new Handler.Callback() { 
		@Override
		public boolean handleMessage(Message msg) {
			// A saved medline item opens in the medline activity.
			MedlineDBSavable s = (MedlineDBSavable)msg.obj; 
			if (s != null) { 
				MedlineCategory medlCat = new MedlineCategory(IndexAndRecActivity.this); 
				UBActivity.openMedlineActivity(IndexAndRecActivity.this, medlCat, s); 
			}
			return false;
		}
	});
	
	private Handler progChangedHandler = new Handler(new Handler.Callback() { 
		public boolean handleMessage(Message msg) {
			// arg1 is passed on to the panel's deck update.
			if (indexPanel != null) {
				indexPanel.updateDeck(msg.arg1);
			}
			return false; 
		}
	});
	
	private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Requires a glimpseSearcher; the glimpse item in the selection menu is visible only
			// when one exists.
			String searchStr = (String)msg.obj; 
			LayoutInflater inflater = getLayoutInflater(); 
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.glimpse_ll, null); 
			glimpseSearcher.search(ll, searchStr); 
			FrameLayout rl = new FrameLayout(IndexAndRecActivity.this);
			rl.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
			glimpseDialog = new Dialog(IndexAndRecActivity.this, R.style.no_heading_dialog_style); 
			glimpseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			glimpseDialog.setContentView(rl);
			glimpseDialog.setCanceledOnTouchOutside(true);
			WindowManager.LayoutParams lp = glimpseDialog.getWindow().getAttributes();
			DisplayMetrics dm = UBActivity.getDisplayMetrics(IndexAndRecActivity.this);
			// Half the screen width and the full height minus 100 pixels. On 1280x800 that is 640
			// by 700 pixels.
			lp.width = dm.widthPixels / 2;
			lp.height = dm.heightPixels - 100;
			lp.gravity = Gravity.CENTER; 
			lp.dimAmount=0.5f; //0.0f for no dim
			lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
			glimpseDialog.getWindow().setAttributes(lp);
			glimpseDialog.show();
			 
			return false;
		}
	});
	
	private Handler postCheckHandler = new Handler(new Handler.Callback() {
		// Returning true marks each message as handled, so the Handler's own handleMessage is not
		// called.
		public boolean handleMessage(Message msg) {
		 return true;
		}
	});
}
