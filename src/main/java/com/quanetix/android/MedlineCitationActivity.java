/*
 * Shows one citation in a fragment inside an empty frame layout. After recreation onCreate reuses
 * the fragment that the fragment manager restored. Otherwise it builds arguments from the intent
 * extras and adds mcf. Text selection action modes get this screen's own menu. Their item clicks
 * go to the fragment, and the mode closes shortly after.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;

public class MedlineCitationActivity extends AppCompatActivity {

	private static final String TAG = "MedlineCitationActivity";
	public static final int CATCODE = 364;

	/**
	 * Created eagerly so the field is never null. onCreate swaps in the restored instance so later
	 * calls reach the fragment on screen.
	 */
	MedlCitationFrag mcf = new MedlCitationFrag();
	/**
	 * Non-null between onActionModeStarted and onActionModeFinished; it makes sure the menu is
	 * customized only once per mode.
	 */
	private ActionMode curActionMode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_container_fl);
		Bundle extras = getIntent().getExtras();
		// After recreation the container already holds the restored fragment, and reusing it
		// avoids adding a second copy.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fl);
		if (restored instanceof MedlCitationFrag) {
			mcf = (MedlCitationFrag) restored;
		} else if (extras != null) {
			MedlineCategory mc = (MedlineCategory) extras.getParcelable(UBActivity.IntentExtraField.category.name());
			Citation citation = (Citation) extras.getParcelable(UBActivity.IntentExtraField.medline_citation.name());
			// getInt gives 0 when the mode extra is missing.
			int uiModeOrd = extras.getInt(UBActivity.IntentExtraField.mode.name());
			Bundle args = new Bundle();
			args.putParcelable("citation", citation);
			args.putParcelable("medlCat", mc);
			args.putInt("uiModeOrd", uiModeOrd);
			mcf.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fl, mcf).commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UBActivity.makeSureWidgetIDIsCleared(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		UBActivity.checkIfAlertWidgetTap(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Request code 7 refreshes the notes; every other code only reaches super.
			case 7 :
				// if returning from "edit notes" then update their display in citation
				mcf.updateNotes();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// The first start of a mode clears the system items and inflates rec_view_action. Notes
		// and full-text items follow the resource checks, glimpse is always hidden, and the
		// literature search item is always shown.
		if (curActionMode == null) {
			Menu menu = mode.getMenu();
			if (menu != null) menu.clear();
			curActionMode = mode;
			try {
				boolean showNotes = UBActivity.hasNotesResource(this);
				boolean showFTS = UBActivity.hasFulltextSearch();
				MenuInflater inflater = new MenuInflater(this);
				inflater.inflate(R.menu.rec_view_action, menu);
				MenuItem contextNoteMenu = menu.findItem(R.id.action_note);
				contextNoteMenu.setVisible(showNotes);
				MenuItem contextFTSMenu = menu.findItem(R.id.action_fts);
				contextFTSMenu.setVisible(showFTS);
				MenuItem contextGlimpseMenu = menu.findItem(R.id.action_glimpse);
				contextGlimpseMenu.setVisible(false);
				MenuItem contextMedlSearchMenu = menu.findItem(R.id.action_medlsearch);
				contextMedlSearchMenu.setVisible(true);
			} catch (Exception e) {
				Log.e(TAG, "onActionModeStarted() -> " + e.getMessage());
			}
		}
		super.onActionModeStarted(mode);
	}

	/**
	 * Not an override; callers invoke it directly. The fragment handles the item, and 50 ms later
	 * the current mode, if any, is finished.
	 */
	public void onContextualMenuItemClicked(MenuItem item) {
		mcf.onContextualMenuItemClicked(item);
		// close the action mode shortly after the item has been handled
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (curActionMode != null) curActionMode.finish();
				return false;
			}
		}).sendEmptyMessageDelayed(0, 50);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Clearing this lets the next action mode get the custom menu again.
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
