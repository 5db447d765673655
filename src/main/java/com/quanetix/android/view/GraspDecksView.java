/*
 * Shows the decks of one category as a sortable list, with a progress wheel, an empty-list message
 * and an add/remove button that opens a page of more decks. The constructor inflates the layout,
 * builds a GraspDecksModel as the list adapter, and passes each tapped deck to the caller's
 * handler as a Message whose obj is the deck. A saved "decksupdating" property links the two
 * update paths: updateDecksFromWeb sets it before a download and removes it when the download
 * reports back, and a view built while it is set polls it on a worker thread and refreshes the
 * list once it clears.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.model.GraspDecksModel;
import com.quanetix.android.sync.DeckUpdateServiceConnection;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SyncGrasp;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

public class GraspDecksView extends RelativeLayout {
	/**
	 * Adapter behind the list; only the four-argument constructor assigns it, so
	 * updateDecksFromWeb and updateDeck need a view built that way.
	 */
	private GraspDecksModel decksModel;
	private DeckUpdateServiceConnection dusc = null;
	/**
	 * True while the constructor's polling thread waits, so the download-done handler leaves the
	 * refresh to that thread and the list is not rebuilt twice.
	 */
	private boolean reentryThreadRunning = false;
	
	public static enum CallbackType {deck_study, deck_info, fav_popup_dialog, clear_history};
	
	public GraspDecksView(final Activity activity, final GraspCategory graspCategory, final Handler deckItemHandler, View.OnClickListener licenseLearnMoreListener) {
		super(activity);
		RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.grasp_decks_layout_rl, null);
		addView(rl);
		// The same call comes before every later decksModel.init() after an update, so the card
		// boxes are cleaned before each model build.
		CardBox.getInstance(activity).cleanCardboxes();
		String moreDecksUrl = graspCategory.getMoreDecksUrl();

		final RelativeLayout progressWheelLayout = (RelativeLayout) findViewById(R.id.progress_wheel_rl);
		ListView listView = (ListView) findViewById(R.id.decks_lv);
		TextView noDecksTV = (TextView) findViewById(R.id.no_decks_tv);
		final Button addRemoveButton = (Button) findViewById(R.id.add_remove_b);
		// A missing property reads as "false", so only an explicit "true" puts the view into its
		// waiting state with the progress wheel as the only visible part.
		if (PropsLoader.getProperties(activity).getProperty(PropsLoader.Property.decksupdating, "false").equals("true")) {
			progressWheelLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			noDecksTV.setVisibility(View.GONE);
			addRemoveButton.setVisibility(View.GONE);
			// The handler is bound to the thread running the constructor, so handleMessage runs
			// there only after the constructor returns; by then decksModel, assigned further down,
			// is set.
			final Handler postThreadHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					RelativeLayout progressWheelLayout2 = (RelativeLayout) findViewById(R.id.progress_wheel_rl);
					ListView listView2 = (ListView) findViewById(R.id.decks_lv);
					TextView noDecksTV2 = (TextView) findViewById(R.id.no_decks_tv);
					Button addRemoveButton2 = (Button) findViewById(R.id.add_remove_b);
					progressWheelLayout2.setVisibility(View.GONE);
					// The button shows only for a non-empty URL; null or "" hides it.
					addRemoveButton2.setVisibility((moreDecksUrl != null && moreDecksUrl.length() > 0) ? View.VISIBLE : View.GONE);
					CardBox.getInstance(activity).cleanCardboxes();
					decksModel.init();
					decksModel.notifyDataSetInvalidated();
					if (decksModel.getNumDecks() > 0) {
						listView2.setVisibility(View.VISIBLE);
						noDecksTV2.setVisibility(View.GONE);
					}
					else {
						listView2.setVisibility(View.GONE);
						noDecksTV2.setVisibility(View.VISIBLE);
					}
					return false;
				};
			});
			Thread thread = new Thread(new Runnable() {
				// reentryThreadRunning tells the deck update handler in updateDecksFromWeb that this thread will refresh the list itself
				@Override
				public void run() {
					reentryThreadRunning = true;
					// Properties are re-read every 500 ms until the flag is no longer "true"; an
					// interrupt is only printed, and polling goes on.
					while(PropsLoader.getProperties(activity).getProperty(PropsLoader.Property.decksupdating, "false").equals("true")) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Views may not be touched from this worker thread, so the refresh is handed
					// to postThreadHandler.
					postThreadHandler.sendEmptyMessage(0);
					reentryThreadRunning = false;
				}
			});
			thread.start();
		} else {
			progressWheelLayout.setVisibility(View.GONE);
			addRemoveButton.setVisibility((moreDecksUrl != null && moreDecksUrl.length() > 0) ? View.VISIBLE : View.GONE);
		}
				
		addRemoveButton.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// A connection type of -1 counts as offline: only the no-connection dialog appears
				// and no page is opened.
				if (UBActivity.getConnectionType(activity) == -1)
					UBActivity.getNoConnectionDialog(activity).show();
				else if (UBActivity.getTabMode()) {
					final Dialog d = new Dialog(activity);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					InAppWebView myWebView = new InAppWebView(activity, graspCategory.getMoreDecksUrl(), null);
					RelativeLayout relativeLayout = myWebView.getView();
					d.setContentView(relativeLayout);
					d.setCanceledOnTouchOutside(true);
					DialogInterface.OnDismissListener odl = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateDecksFromWeb(activity,graspCategory);
						}
					};
					d.setOnDismissListener(odl);
					android.view.WindowManager.LayoutParams layoutParams = d.getWindow().getAttributes();
					DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
					// Square dialog on the shorter screen side less 70 px; e.g. a 800x1280 screen
					// gives a 730x730 dialog.
					int w = Math.min(dm.widthPixels,dm.heightPixels) - 70;
					layoutParams.gravity = Gravity.CENTER;
					layoutParams.width = w;
					layoutParams.height = w;
					layoutParams.dimAmount = 0.5f; // dims the background
					layoutParams.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					d.getWindow().setAttributes(layoutParams);  
					d.show();
				}
				else {
					Intent i = new Intent();
					i.putExtra(UBActivity.IntentExtraField.category.name(), graspCategory);
					i.setClass(activity, WebActivity.class);
					activity.startActivityForResult( i, 0 );			
				}
			}});

		// The sort order starts from the one saved by the database helper.
		decksModel = new GraspDecksModel(activity, graspCategory, GraspDatabaseHelper.getInstance(activity).getCurSortOrder());
		if (decksModel.getNumDecks() > 0) {
			listView.setVisibility(View.VISIBLE);
			noDecksTV.setVisibility(View.GONE);
		}
		else {
			listView.setVisibility(View.GONE);
			noDecksTV.setVisibility(View.VISIBLE);
		}

		listView.setAdapter(decksModel);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int i, long l) {
				GraspDecksModel m = (GraspDecksModel) av.getAdapter();
				// A tap on the row already marked as selected sends nothing. The mark is only set
				// in tab mode, so outside it taps are not filtered by this check once a row has
				// been chosen.
				if (i == m.getCurSelectedItem())
					return;
				DeckOld deck = (DeckOld) m.getItem(i);
				// Only obj is filled; what stays 0, so the receiving handler tells decks apart by
				// the DeckOld object.
				Message message = new Message();
				message.obj = deck;
				deckItemHandler.sendMessage(message);
				if (UBActivity.getTabMode())
					m.setCurSelectedItem(i);
			}});		
	
		RadioGroup rg = (RadioGroup) findViewById(R.id.sort_buttons_rg);
		// The radio button is checked before the listener is attached, so this first check does
		// not re-sort or rebuild the list.
		rg.check(sortOrderTypeToRadioButtonId(decksModel.getSortOrder()));
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id matching none of the three buttons keeps the old sort order, but the list
				// is still rebuilt.
				if (checkedId == R.id.sort_by_title_b)
					decksModel.setSortOrder(GraspDecksModel.SortOrderType.deck_title);
				else if (checkedId == R.id.sort_by_creator_b)
					decksModel.setSortOrder(GraspDecksModel.SortOrderType.creator);
				else if (checkedId == R.id.sort_by_percent_complete_b)
					decksModel.setSortOrder(GraspDecksModel.SortOrderType.progress);
				decksModel.init();
				decksModel.notifyDataSetInvalidated();
			}});
		
	}	

	/**
	 * Inflates no layout and leaves decksModel null.
	 */
	public GraspDecksView(Context context) {
		super(context);
	}
	
	/**
	 * Two hops, both ending on the calling thread through handlers. A worker thread reads the
	 * SQLite URL, then postReadUrlHandler checks the reply and starts SyncGrasp's download. When
	 * that finishes, postDeckUpdateHandler clears the flag and refreshes the list. The method must
	 * run on a thread with a Looper, since the handlers are created here.
	 */
	public void updateDecksFromWeb(final Activity activity, final GraspCategory category) {
		final Handler postDeckUpdateHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("ub", "deck update service done");
				PropsLoader propsLoader = PropsLoader.getProperties(activity);
				propsLoader.remove(PropsLoader.Property.decksupdating);
				propsLoader.save(activity);
				if (!reentryThreadRunning) { // the waiting thread started in the constructor refreshes the list itself
					RelativeLayout progressWheelLayout2 = (RelativeLayout) findViewById(R.id.progress_wheel_rl);
					ListView listView2 = (ListView) findViewById(R.id.decks_lv);
					TextView noDecksTV2 = (TextView) findViewById(R.id.no_decks_tv);
					Button addRemoveButton2 = (Button) findViewById(R.id.add_remove_b);
					progressWheelLayout2.setVisibility(View.GONE);
					addRemoveButton2.setVisibility((category.getMoreDecksUrl() != null && category.getMoreDecksUrl().length() > 0) ? View.VISIBLE : View.GONE);
					CardBox.getInstance(activity).cleanCardboxes();
					decksModel.init();
					decksModel.notifyDataSetInvalidated();
					if (decksModel.getNumDecks() > 0) {
						listView2.setVisibility(View.VISIBLE);
						noDecksTV2.setVisibility(View.GONE);
					}
					else {
						listView2.setVisibility(View.GONE);
						noDecksTV2.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
		
		// Filled once by the worker thread before it sends the message, and read only by
		// postReadUrlHandler after that.
		final StringBuilder readUrlResponseSB = new StringBuilder();
		final Handler postReadUrlHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String sqliteNamePlusMessage = readUrlResponseSB.toString();
				// Any reply not starting with "OK", empty included, ends the update here: the flag
				// is not set and the views stay as they are.
				if (sqliteNamePlusMessage.length() > 0 && sqliteNamePlusMessage.startsWith("OK")) {
					PropsLoader propsLoader = PropsLoader.getProperties(activity);
					String baseUrl = propsLoader.getBaseUrl(activity);
					String customerKey = propsLoader.getCustomerKey();
					// The flag is saved before the download starts, so a GraspDecksView built
					// meanwhile enters its waiting state.
					propsLoader.setProperty(PropsLoader.Property.decksupdating,"true");
					propsLoader.save(activity);
					RelativeLayout progressWheelLayout2 = (RelativeLayout) findViewById(R.id.progress_wheel_rl);
					ListView listView2 = (ListView) findViewById(R.id.decks_lv);
					TextView noDecksTV2 = (TextView) findViewById(R.id.no_decks_tv);
					Button addRemoveButton2 = (Button) findViewById(R.id.add_remove_b);
					progressWheelLayout2.setVisibility(View.VISIBLE);
					listView2.setVisibility(View.GONE);
					noDecksTV2.setVisibility(View.GONE);
					addRemoveButton2.setVisibility(View.GONE);
					SyncGrasp syncGrasp = new SyncGrasp(baseUrl, customerKey, PropsLoader.getCreatorId(activity));
					syncGrasp.downloadGraspDB(activity,postDeckUpdateHandler);
				}
				return false;
			}
		});
 		
 		// Offline, nothing happens: no thread, no dialog and no change to the flag.
 		if (UBActivity.getConnectionType(activity) != -1) {
			new Thread(new Runnable() {
 				@Override
 				public void run() {
					PropsLoader propsLoader = PropsLoader.getProperties(activity);
		 			// readUrl blocks on the network, which is why it runs off the calling thread.
		 			String sqliteNamePlusMessage = PalmHelper.readUrl(null, SQLiteDB.getSQLiteUrl(propsLoader.getBaseUrl(activity), propsLoader.getCustomerKey()));
		 			readUrlResponseSB.append(sqliteNamePlusMessage);
		 			postReadUrlHandler.sendEmptyMessage(0);
 				}
 			}).start();
		}
	}
	
	public void unbind(Context context) {
		if (dusc != null)
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound; that is logged and ignored.
				context.unbindService(dusc);
			} catch (IllegalArgumentException e) {
				Log.i("ub", "GraspDecksView.bindToSyncService(): " + e);
			}
	}
	
	private int sortOrderTypeToRadioButtonId(GraspDecksModel.SortOrderType sot) {
		// Maps the model's sort order to its radio button; any value without a case falls back to
		// the title button.
		switch(sot) {
		case deck_title:
			return R.id.sort_by_title_b;
		case progress:
			return R.id.sort_by_percent_complete_b;
		case creator:
			return R.id.sort_by_creator_b;
		}
		return R.id.sort_by_title_b;
	}

	public void updateDeck(int deckId) {
		// Refreshes one deck through the model and needs decksModel set by the four-argument
		// constructor.
		decksModel.updateDeck(deckId);
	}	
		
}
