package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.quanetix.android.search.SearchFragment;

/**
 * The phone's search screen: hosts a SearchFragment. Extras: search_data (text to search at once,
 * in the full text when there is any), record (set by a record screen that opened the search; the
 * fragment then hands the picked record back to it as the result).
 * Voice input comes back here with the fragment's request code and goes to the fragment.
 */
public class SearchActivity extends UBActivity {

	private static final String FRAGMENT_TAG = "search_fragment";
	private SearchFragment searchFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_fl);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.search_title);
		}
		Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (f instanceof SearchFragment) {
			searchFragment = (SearchFragment) f;
		} else {
			Bundle extras = getIntent().getExtras();
			String searchData = extras == null ? null : extras.getString(IntentExtraField.search_data.name());
			searchFragment = SearchFragment.newInstance(searchData);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.search_fragment_fl, searchFragment, FRAGMENT_TAG)
					.commitNow();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (searchFragment != null && searchFragment.doActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
