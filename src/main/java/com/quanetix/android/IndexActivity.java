/*
 * Shows one content category picked through an intent extra and routes the user from it to
 * records, journals, study decks, search and other categories. onCreate chooses the screen from
 * the category's type: journals and content categories get their own view, while web, drug
 * interaction and grasp categories are handed to another screen and this activity closes. The view
 * then talks back through Handler messages, which start record, exam or study screens or retitle
 * the custom action bar. Back presses step through the view's own history before leaving. Results
 * from child screens can jump to another category, reset the index or reload journals.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.InteractionsView;
import com.quanetix.android.view.JournalsView;

public class IndexActivity extends UBActivity {
	/**
	 * Read from the intent extras in onCreate; if the extras lack it, onCreate sets nothing up and
	 * indexView stays null.
	 */
	private Category category = null;
	/**
	 * Set in onCreate to a JournalsView or an IndexView; the other methods check its type with
	 * instanceof before downcasting.
	 */
	private ViewGroup indexView = null;
	/**
	 * Stops onRefresh from starting a second sync while one is pending;
	 * indexActivityPostCheckHandler clears it when the sync reports back.
	 */
	private boolean isRefreshing = false;
	private NavDrawer drawer;

    //==============================================================================================    
	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState) {  super.onCreate(savedInstanceState);         
		drawer = new NavDrawer();
		Bundle extras = getIntent().getExtras();
		// The whole setup depends on a category being present, so without one no content view is
		// set.
		if(extras != null && (category = (Category) extras.get(IntentExtraField.category.name())) != null) {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// The inflated title layout has three parts: two banners and a title row. Each branch
			// below leaves exactly one of them visible.
			RelativeLayout titleRl = (RelativeLayout) getLayoutInflater().inflate(R.layout.actionbar_title_rl, null);
			RelativeLayout unboundBannerRl = (RelativeLayout) titleRl.findViewById(R.id.unbound_banner_rl);
			RelativeLayout centralsBannerRl = (RelativeLayout) titleRl.findViewById(R.id.centrals_banner_rl);
			LinearLayout title1Ll = (LinearLayout) titleRl.findViewById(R.id.title_1_ll);
			((TextView) title1Ll.findViewById(R.id.title_1_tv)).setText(R.string.full_name_of_app);
			((ImageView) title1Ll.findViewById(R.id.cat_iv)).setImageResource(R.drawable.cat_icon_default);

			// The Centrals check comes before the category type, so in that app the banner shows
			// even for index node categories.
			if(isCentralsApp(this)) {
				unboundBannerRl.setVisibility(View.GONE); 
				centralsBannerRl.setVisibility(View.VISIBLE); 
				title1Ll.setVisibility(View.GONE); 
			} else if(category instanceof IndexNodeCategory) {
				unboundBannerRl.setVisibility(View.GONE);
				centralsBannerRl.setVisibility(View.GONE); 
				title1Ll.setVisibility(View.VISIBLE);
				// Passing false hides the category icon, so the row shows only the node's name.
				updateTopTitle(titleRl, ((IndexNodeCategory) category).getIndexNodeName(), false);
			} else {
				unboundBannerRl.setVisibility(View.VISIBLE); 
				centralsBannerRl.setVisibility(View.GONE); 
				title1Ll.setVisibility(View.GONE); 
			}
			actionBar.setCustomView(titleRl);

			// Passed to JournalsView so its own search control opens SearchActivity the same way
			// the search menu item does.
			View.OnClickListener searchClickListener = new View.OnClickListener() {
				public void onClick(View v) {	
					Intent intent = new Intent();
					intent.setClass(IndexActivity.this, SearchActivity.class); 
					startActivityForResult(intent, 0);  
				}
			}; 

			// Web, drug interaction and grasp categories open another screen, finish this one and
			// return, so nothing after this chain runs for them. Any other type is cast to
			// ContentCategory, so it must be one.
			if(category instanceof JournalCategory) { 
				indexView = new JournalsView(this, (JournalCategory) category, journalItemHandler, searchClickListener);
			} else if(category instanceof WebCategory) {
				UBUrl.webLaunch(((WebCategory) category).getUrl(), this);
				finish();
				return;
			} else if(category instanceof DrugInteractionsCategory) { 
				Intent intent = new Intent(this, DIFActivity.class);
				intent.putExtra(IntentExtraField.dif_category.name(), category);
				startActivity(intent);
				finish(); 
				return;
			} else if(category instanceof GraspCategory) {
				openGraspActivity(this, (GraspCategory) category, null, false);
				finish();
				return;
			} else
				indexView = new IndexView(this, (ContentCategory) category, indexItemHandler, updateActionBarHandler);

			setContentView(indexView);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setElevation(0);
			
			// -1 means no starting node was asked for. Otherwise the IndexView opens at that node,
			// with the path if one was passed.
			final int indexNode = extras.getInt(IntentExtraField.index_node.name(), -1);
			final String indexPath = extras.getString(IntentExtraField.index_path.name(), null);
			if(indexNode != -1 && 
					indexView instanceof IndexView) 
				((IndexView) indexView).setIndexNode((ContentCategory) category, indexNode, indexPath);
			// Reached only by categories that stay on this screen, because the redirecting
			// branches returned earlier.
			AppSkillsManager.recordCatSkill(this, category); 
		}
	}
	
	//==============================================================================================    
	@Override public void onStart() { 
		// Runs every time the screen becomes visible again, such as after returning from a record,
		// so favourites and history stay current.
		super.onStart();
		if(indexView instanceof IndexView) 
			((IndexView) indexView).updateFavsAndHistory();		
	}

	//===========================================================================================
	public void onRefresh() {
		// A sync starts only when none is pending.
		if(!isRefreshing)
			callOpenSync(true, indexActivityPostCheckHandler);
		isRefreshing = true;
	}

	//==============================================================================================    
	private Handler indexActivityPostCheckHandler = new Handler(new Handler.Callback() {
		@Override public boolean handleMessage(Message msg) {
			// swipeLayout comes from UBActivity and may be null, so it is checked before the
			// spinner is stopped.
			if(swipeLayout != null)
				swipeLayout.setRefreshing(false);
			isRefreshing = false;
			return true;
		}
	}); 

	//==============================================================================================    
	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		@Override public boolean handleMessage(Message msg) {
			// The view sends the record URL in obj and the mode in arg1; a null URL is ignored.
			String recUrlStr = (String) msg.obj;
			if(recUrlStr != null) { 
				int mode = msg.arg1;
				// The record is built under the current category, which must be a ContentCategory
				// for the cast to hold.
				IndexRecord ir = new IndexRecord(new RecordUrl(recUrlStr), (ContentCategory) category);
				Intent intent = new Intent(); 
				// mode 2 opens the exam view
				intent.setClass(IndexActivity.this, mode == 2 ? ExamActivity.class : RecordActivity.class);  
				intent.putExtra(IntentExtraField.record.name(), ir);
				// Started for a result so that onActivityResult can act on go_index or refresh the
				// list on return.
				startActivityForResult(intent, 0);
			}
			// Returning false lets the Handler's own handleMessage run after this callback, as the
			// Android Handler does.
			return false;
		}  
	});
	
    //==============================================================================================    
    private Handler journalItemHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// arg1 and obj from the JournalsView message are combined with the current category to
        	// build the Journal record.
        	Journal j = new Journal(msg.arg1, (ContentCategory) category, (String) msg.obj, 0);
			Intent intent = new Intent();
			intent.setClass(IndexActivity.this, RecordActivity.class); 			   
			intent.putExtra(IntentExtraField.record.name(), j);
			startActivityForResult(intent, 0); 
        	return false;
        }
    });

    //==============================================================================================    
    private Handler deckItemHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// GraspStudyActivity receives the deck's ID and this category rather than the deck
        	// object; a null deck is ignored.
        	DeckOld deck = (DeckOld) msg.obj;
	        if(deck != null) {
				Intent intent = new Intent();
				intent.setClass(IndexActivity.this, GraspStudyActivity.class); 			   
				intent.putExtra(IntentExtraField.deck_id.name(), deck.getID());
				intent.putExtra(IntentExtraField.category.name(), category);
				startActivityForResult(intent, 0); 
	        }
        	return false;
        }
    });

    //==============================================================================================    
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	String title = (String) msg.obj;
        	ActionBar actionBar = getSupportActionBar();
        	if(category != null && indexView != null && indexView instanceof IndexView) {
        		IndexView iv = (IndexView) indexView;
        		// Top level means a plain category with no history in the view. Opening a category
        		// shows the banner; after drilling one level down canGoBack is true, so the passed
        		// title shows instead.
        		boolean isTopLevel = !(category instanceof IndexNodeCategory) && !iv.canGoBack();
        		boolean listBannerVisible = iv.getListTopBannerVisible();
        		updateActionBar(getApplicationContext(), actionBar, title, isTopLevel, listBannerVisible);
        	}
        	return false;
        }
    });
     
	//==============================================================================================
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back first pops the view's internal navigation. Only when there is nothing to pop does
		// the default handling run and close the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && indexView != null) {
			if(indexView instanceof IndexView &&	((IndexView) indexView).canGoBack()) {
				((IndexView) indexView).goBack();
				return true;
			} else if(indexView instanceof InteractionsView && 
					((InteractionsView) indexView).canGoBack()) {
				((InteractionsView) indexView).goBack();
				return true;
			} 
		}
		return super.onKeyDown(keyCode, event);
	}

    //==============================================================================================    
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The casts rely on the type pairing made in onCreate, where a JournalCategory always gets
		// a JournalsView.
		if(category instanceof JournalCategory)
			((JournalsView) indexView).updateCatIconAndTitle(this);
		else if(category instanceof DrugInteractionsCategory)
			((InteractionsView) indexView).updateCatIcon();
    }  

    // ======================================================================================== //*
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A child screen may return no intent, which is treated like a result without extras.
    	Bundle extras = intent != null ? intent.getExtras() : null;
		if(extras != null) {  
			// Any non-null go_index string asks for a jump to an index; its value is not read.
			if(extras.getString(IntentExtraField.go_index.name()) != null) {
				// A code other than -1 means the app has a single category, so closing this screen
				// is enough to get back to its index.
				if(CategoryListModel.getSingleCatCode(this, null) != -1) // single-category app: just finish
					finish();  
				else { 
					int newCatCode = extras.getInt(IntentExtraField.cat_code.name(), -1);
					int indexNode = extras.getInt(IntentExtraField.index_node.name(), -1);
					boolean resetIndex = extras.getBoolean(IntentExtraField.reset_index.name(), false); 
					// Opens the target category as a new IndexActivity and closes this one when
					// the codes differ. If it is the same category and reset was asked for, the
					// view goes back to its root instead.
					boolean isNewCat = openIndexIfNew(IndexActivity.this, category, newCatCode, indexNode, true);

					if(resetIndex && !isNewCat && indexView != null && indexView instanceof IndexView) 
						((IndexView) indexView).goAllTheWayBack();
				}
				// Returning here skips both the list refresh and the super call below.
				return;
			} else if(category instanceof JournalCategory && extras.getBoolean(IntentExtraField.update_journals_from_web.name(), false)) {
				((JournalsView) indexView).updateJournalsFromWeb(this);  
			}
		}
		// Any other result refreshes the index list, since the child screen may have changed what
		// it shows.
		if(indexView != null && indexView instanceof IndexView) 
			((IndexView) indexView).notifyListModelChange(); 
		super.onActivityResult(requestCode, resultCode, intent); 
	}

    //==============================================================================================    
	@Override public void onDestroy() {
		super.onDestroy();
	}
    
    //==============================================================================================
	@Override public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    
		// The add/remove journal item appears only when a resource tagged "UAL" exists for this
		// journal category's name. showAddRemoveJournalWeb makes the same lookup.
		if(category instanceof JournalCategory) {
			ResourceRec res = ResourceDB.getResourceDB(this).getResourceByExtra(this, 
					category.getName(), "UAL");
			if(res != null)
				menu.findItem(R.id.action_add_remove_journal).setVisible(true); 
		}
	    
	    super.onCreateOptionsMenu(menu);
	    return true;
	}

    //==============================================================================================    
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case android.R.id.home:
	        	if(indexView != null) {
		        	if(indexView instanceof IndexView && ((IndexView) indexView).canGoBack())
		        		((IndexView) indexView).goBack();
		        	else if(indexView instanceof InteractionsView && ((InteractionsView) indexView).canGoBack())
		        		((InteractionsView) indexView).goBack();
		        	else finish();
	        	}
	            return true;
	        case R.id.back_button:
	        	if(indexView != null) {
		        	if(indexView instanceof IndexView) {
		        		if(((IndexView) indexView).canGoBack()) ((IndexView) indexView).goBack();
		        	} else if(indexView instanceof InteractionsView) {
		        		if(((InteractionsView) indexView).canGoBack()) ((InteractionsView) indexView).goBack();
		        	}
	        	}
	            return true;
	        case R.id.action_search:
	    		showSearchDialog();
	    	    return true;
	        case R.id.action_add_remove_journal: 
	    		showAddRemoveJournalWeb();
	    	    return true;
	        default:
				// IDs not matched above are used as an index into MenuType.values(), so menu items
				// added elsewhere must use their MenuType ordinal as their ID.
				MenuType cur = MenuType.values()[item.getItemId()];
				switch(cur) {
			    case update_content:
					// Starts a sync without a post-check handler, so isRefreshing is not involved.
					callOpenSync();
					break;
				}
	    }
	    
		// Only the default case gets here; every other case returns early.
		return super.onOptionsItemSelected(item); 
	}
	
    //==============================================================================================    
	public static boolean openIndexIfNew(Activity from, Category currentCat, int newCatCode, int indexNode, boolean finishFrom) {
		// The current code is -1 for a null or non-content category, so any valid new code opens
		// then. Example: current 5 and new 5 returns false; new 7 opens category 7; new -1 never
		// opens.
		int curCatCode = currentCat != null && currentCat instanceof ContentCategory ? ((ContentCategory) currentCat).getCatCode() : -1;					
		if(newCatCode != -1 && (curCatCode == -1 || curCatCode != newCatCode)) {
			// Closing the caller first makes the new index replace it rather than stack on top of
			// it.
			if(finishFrom)
				from.finish(); 
			Category category = CategoriesDB.getCategoriesDB(from).getCategory(from, newCatCode);
			Intent intent = new Intent();
			intent.setClass(from, IndexActivity.class); 
			intent.putExtra(IntentExtraField.category.name(), category);
			intent.putExtra(IntentExtraField.index_node.name(), indexNode);
			from.startActivityForResult(intent, 0); 
			return true;
		}
		return false;
	}
	
	//============================================================================================== //*
	private void showSearchDialog() {
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		startActivityForResult(intent, 0);  
	}

    //==============================================================================================    
	public static void updateActionBar(Context context, ActionBar actionBar, String title, boolean isTopLevel, boolean listBannerVisible) {	
		// Expects the custom title layout that onCreate set on this action bar.
		RelativeLayout titleRl = (RelativeLayout) actionBar.getCustomView();
		RelativeLayout unboundBannerRl = (RelativeLayout) titleRl.findViewById(R.id.unbound_banner_rl);
		RelativeLayout centralsBannerRl = (RelativeLayout) titleRl.findViewById(R.id.centrals_banner_rl);
		LinearLayout title1Ll = (LinearLayout) titleRl.findViewById(R.id.title_1_ll);
		// At top level, a visible list banner selects the Centrals or Unbound banner. If the list
		// banner is hidden, the title row shows the app name with the category icon. Below top
		// level, the passed title shows without the icon.
		if(isTopLevel) {
			if(listBannerVisible) {
				if(isCentralsApp(context)) {
					unboundBannerRl.setVisibility(View.GONE); 
					centralsBannerRl.setVisibility(View.VISIBLE); 
					title1Ll.setVisibility(View.GONE); 
				} else { 
					unboundBannerRl.setVisibility(View.VISIBLE); 
					centralsBannerRl.setVisibility(View.GONE); 
					title1Ll.setVisibility(View.GONE); 
				}
			} else {
				unboundBannerRl.setVisibility(View.GONE); 
				centralsBannerRl.setVisibility(View.GONE); 
				title1Ll.setVisibility(View.VISIBLE); 
				updateTopTitle(titleRl, context.getString(R.string.full_name_of_app), true);
			}
			((TextView) title1Ll.findViewById(R.id.title_1_tv)).setText(R.string.full_name_of_app);
		} else {
			unboundBannerRl.setVisibility(View.GONE); 
			centralsBannerRl.setVisibility(View.GONE); 
			title1Ll.setVisibility(View.VISIBLE); 
			updateTopTitle(titleRl, title, false);
		}					
	}
	
    //==============================================================================================    
	public static void updateTopTitle(RelativeLayout containerRl, String titleStr, boolean showCatIcon) {
		TextView title1Tv = (TextView) containerRl.findViewById(R.id.title_1_tv);
		ImageView catIV = (ImageView) containerRl.findViewById(R.id.cat_iv);
		// The icon's visibility is set before the null check on the title, so the icon view must
		// exist in the layout.
		catIV.setVisibility(showCatIcon ? View.VISIBLE : View.GONE);
		if(title1Tv != null) // title view may be missing from the layout
			title1Tv.setText(titleStr);
	}

    //==============================================================================================    
	private void showAddRemoveJournalWeb() {
		// The resource blob holds the page URL for managing journal alerts.
		ResourceRec res = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");
		if(res != null) {
			String alertJournalUrl = res.getBlobAsString();
			// Every "%id%" placeholder in the URL is replaced with the customer key from the
			// properties.
			alertJournalUrl = alertJournalUrl.replace("%id%", PropsLoader.getProperties(this).getCustomerKey());
			// -1 is the no-connection case, which shows the no-connection dialog and stops.
			if(UBActivity.getConnectionType(this) == -1) {
				getNoConnectionDialog(this).show();
				return;
			}
			// In tab mode the page opens in a square dialog over this screen. Otherwise
			// WebActivity opens full screen for a result.
			if(getTabMode()) {
				Dialog wvDialog = new Dialog(this); 
				wvDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View view = new InAppWebView(this, alertJournalUrl, null).getView();
				wvDialog.setContentView(view);
				wvDialog.setCanceledOnTouchOutside(true); 
				wvDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialogInterface) {
						// Journals are reloaded from the web when the dialog closes, so changes
						// made in the page appear in the list.
						JournalsView.updateJournalsFromWeb(IndexActivity.this);
					} 
				});
				WindowManager.LayoutParams params = wvDialog.getWindow().getAttributes();
				DisplayMetrics metrics = UBActivity.getDisplayMetrics(this);
				// Side of the square dialog: the smaller screen dimension minus 70 pixels. For
				// example, 1200x1920 gives 1130 by 1130.
				int minDim = Math.min(metrics.widthPixels, metrics.heightPixels) - 70;
				params.gravity = Gravity.CENTER;
				params.width = params.height = minDim; 
				params.dimAmount = 0.5f;
				// Assigning flags replaces all existing window flags with just these two.
				params.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
				wvDialog.getWindow().setAttributes(params);
				wvDialog.show();
			} else {
				Intent intent = new Intent();    	
				intent.putExtra(IntentExtraField.category.name(), category);
				intent.putExtra(IntentExtraField.url.name(), alertJournalUrl); 
				intent.setClass(this, WebActivity.class);			
				// On return, a true update_journals_from_web extra makes onActivityResult reload
				// the journals.
				startActivityForResult(intent, 0);  	
			}
		}
	}
}
