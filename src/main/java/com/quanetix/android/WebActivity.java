package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.view.InAppWebView;

/**
 * A web page of the app's server on a phone (on a tablet the same InAppWebView shows in a
 * dialog). Extras: url, and category, whose name titles the screen and whose own page is shown
 * when no url is given (a web category's page, the flashcards' more-decks page). Back steps back
 * in the page first. When the page closes, a journal category's caller gets
 * update_journals_from_web = true, since the account's journals may have changed there.
 */
public class WebActivity extends UBActivity {

	private InAppWebView inAppWebView = null;
	private Category category = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String url = null;
		if (extras != null) {
			url = extras.getString(IntentExtraField.url.name());
			category = (Category) extras.get(IntentExtraField.category.name());
		}
		// A given url wins over the category's own page. Other kinds of category need an explicit
		// url.
		if (url == null && category instanceof GraspCategory)
			url = ((GraspCategory) category).getMoreDecksUrl();
		else if (url == null && category instanceof WebCategory)
			url = ((WebCategory) category).getUrl();
		// With nothing to show, the screen closes at once and sets no result.
		if (url == null || url.length() == 0) {
			finish();
			return;
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(category != null ? category.getName() : getString(R.string.app_name));
		}
		// Any message from the web view closes the screen with the result, whatever the message
		// holds.
		inAppWebView = new InAppWebView(this, url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				finishWithResult();
				return false;
			}
		}));
		setContentView(inAppWebView.getView());
	}

	private void finishWithResult() {
		Intent data = new Intent();
		if (category instanceof JournalCategory)
			data.putExtra(IntentExtraField.update_journals_from_web.name(), true);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the page's history first. Only at its start does the screen close,
		// and it closes with the result rather than the default finish, which sets none.
		if (keyCode == KeyEvent.KEYCODE_BACK && inAppWebView != null) {
			WebView wv = inAppWebView.getWebView();
			if (wv != null && wv.canGoBack()) {
				wv.goBack();
				return true;
			}
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishWithResult();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
