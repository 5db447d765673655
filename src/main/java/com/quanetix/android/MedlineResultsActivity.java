/*
 * Shows one of three lists in the same container. The list is chosen from the intent extras in
 * this order: results when search data or a feed URL is present, then journals, then notes. With
 * no connection it shows a dialog and builds no list. After recreation it reuses the restored
 * fragment rather than adding another. A returning activity refreshes whichever list is held in a
 * field.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.savables.NotesFragment;

public class MedlineResultsActivity extends UBActivity {

	private MedlResultsFrag mrf = null;
	private MedlJournalsFrag mjf = null;
	private MedlineCategory mc = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medl_results_rl);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The toolbar was just installed as the action bar, so this is not null here.
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A connection type of -1 shows the no-connection dialog and skips every list.
		if (getConnectionType(this) == -1) getNoConnectionDialog(this).show();
		else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mc = (MedlineCategory) extras.getParcelable(UBActivity.IntentExtraField.category.name());
				Parcelable sd = extras.getParcelable(UBActivity.IntentExtraField.search_data.name());
				String feedUrl = extras.getString(IntentExtraField.medl_url.name());
				boolean showJournals = extras.getBoolean(UBActivity.IntentExtraField.medl_journals.name(), false);
				boolean showNotesList = extras.getBoolean(UBActivity.IntentExtraField.notes_list.name(), false);
				// the list that a recreated screen's fragment manager has put back, if any
				Fragment restored = getSupportFragmentManager().findFragmentById(R.id.medl_results_frag_container_rl);
				if (sd != null || feedUrl != null) { // show results list
					actionBar.setTitle("Results");
					mrf = new MedlResultsFrag();
					Bundle args = new Bundle();
					args.putParcelable("medlCat", mc);
					args.putParcelable("searchData", sd);
					// A feed URL adds a title (default "") and a list type (default 0 when the
					// extra is missing).
					if (feedUrl != null) {
						args.putString("feedUrl", feedUrl);
						String listTopText = extras.getString(IntentExtraField.medl_list_title.name(), "");
						args.putString("listTopText", listTopText);
						args.putInt("listType", extras.getInt(IntentExtraField.medl_cit_list_type.name()));
					}
					mrf.setArguments(args);
					// A new fragment is always built. When one was restored, the field is pointed
					// at the restored one instead, so onActivityResult refreshes the visible list.
					if (restored instanceof MedlResultsFrag)
						mrf = (MedlResultsFrag) restored;
					else getSupportFragmentManager().beginTransaction().add(R.id.medl_results_frag_container_rl, mrf).commit();
				} else if (showJournals) {
					actionBar.setTitle("Journals");
					mjf = new MedlJournalsFrag();
					Bundle args = new Bundle();
					args.putParcelable("medlCat", mc);
					mjf.setArguments(args);
					if (restored instanceof MedlJournalsFrag)
						mjf = (MedlJournalsFrag) restored;
					else getSupportFragmentManager().beginTransaction().add(R.id.medl_results_frag_container_rl, mjf).commit();
				} else if (showNotesList) {
					actionBar.setTitle("Notes");
					NotesFragment nf = new NotesFragment();
					Bundle args = new Bundle();
					// The category goes under the key "isMedl". nf is not kept in a field, so
					// onActivityResult never refreshes the notes list.
					args.putParcelable("isMedl", mc);
					nf.setArguments(args);
					if (!(restored instanceof NotesFragment))
						getSupportFragmentManager().beginTransaction().add(R.id.medl_results_frag_container_rl, nf).commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_info:
				// The info action opens the citation key page with the title "Key".
				if (mc != null) MedlineActivity.showTipsDialog(this, mc, "Key", "citationkey");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		initForu(null, this);
		// Results take priority; the journals view is rebuilt only when no results fragment is
		// held.
		if (mrf != null) mrf.notifyDataSetChanged();
		else if (mjf != null) mjf.initView(this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Unlike MedlineActivity, the info item keeps its menu-resource visibility here.
		getMenuInflater().inflate(R.menu.medl_menu, menu);
		return true;
	}

}
