package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.UBUrl;

/**
 * Opens the app's own links ("ubapp://...", from notifications, alerts, record pages and web
 * pages) on the screen they name, then closes. handleCustomUri turns such a link into the intent
 * of that screen:
 * <ul>
 * <li>ubapp://record?cat=&lt;catCode&gt;&amp;rec=&lt;code&gt;[&amp;sec=&lt;section&gt;] a record;</li>
 * <li>ubapp://index?cat=&lt;catCode&gt;[&amp;node=&lt;tab&gt;] a category's index;</li>
 * <li>ubapp://search?q=&lt;text&gt; the search, run for text;</li>
 * <li>ubapp://web?url=&lt;url&gt; a page of the server in the web screen.</li>
 * </ul>
 */
public class NotifActivity extends Activity {

	private static final String TAG = "UB_NotifActivity";
	public static final String SCHEME = "ubapp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		// The link comes from the intent's data, or else from the url extra.
		String url = data != null ? data.toString() : getIntent().getStringExtra(UBActivity.IntentExtraField.url.name());
		if (url != null) {
			StringBuilder err = new StringBuilder();
			Intent intent = handleCustomUri(url, this, err, -1);
			// Links that are not app links still open when they are web links. Otherwise only a
			// failed app link is logged.
			if (intent != null)
				startActivity(intent);
			else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith(UBUrl.WEB_PREFIX))
				UBUrl.webLaunch(url, this);
			else if (err.length() > 0)
				Log.e(TAG, err.toString());
		}
		// This always closes, since it has no screen of its own.
		finish();
	}

	/**
	 * The intent of the screen that an app link names, or null when uri is no app link (errOut,
	 * when given, then tells why if it was one). campaign: the alert the link came from (-1: none).
	 */
	public static Intent handleCustomUri(String uri, Context context, StringBuilder errOut, int campaign) {
		if (uri == null || !uri.startsWith(SCHEME + "://"))
			return null;
		Uri u = Uri.parse(uri);
		String action = u.getHost() == null ? "" : u.getHost();
		if (campaign != -1)
			Log.i(TAG, "campaign " + campaign + ": " + uri);
		Intent intent = new Intent();
		try {
			if (action.equals("record")) {
				ContentCategory cat = getCategory(context, u);
				// A missing or non-numeric rec makes parseInt throw, and that is caught below as a
				// bad link. The category may be null here.
				int code = Integer.parseInt(u.getQueryParameter("rec"));
				String sec = u.getQueryParameter("sec");
				// A section is appended as "-0-" and the section: rec=12&sec=3 gives "12-0-3".
				Record rec = Record.createRecord(context, code + (sec == null ? "" : "-0-" + sec), cat, null);
				if (rec == null)
					return fail(errOut, "no record " + code);
				intent.setClass(context, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.record.name(), rec);
			} else if (action.equals("index")) {
				ContentCategory cat = getCategory(context, u);
				if (cat == null)
					return fail(errOut, "no category in " + uri);
				String node = u.getQueryParameter("node");
				intent.setClass(context, UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.category.name(), cat);
				if (node != null)
					intent.putExtra(UBActivity.IntentExtraField.index_node.name(), Integer.parseInt(node));
			} else if (action.equals("search")) {
				intent.setClass(context, SearchActivity.class);
				String q = u.getQueryParameter("q");
				// Without q, the search screen opens empty.
				if (q != null)
					intent.putExtra(UBActivity.IntentExtraField.search_data.name(), q);
			} else if (action.equals("web")) {
				String url = u.getQueryParameter("url");
				if (url == null)
					return fail(errOut, "no url in " + uri);
				intent.setClass(context, WebActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
			} else {
				return fail(errOut, "unknown app link " + uri);
			}
		} catch (NumberFormatException | NullPointerException | UnsupportedOperationException e) {
			// This catch is reached by non-numeric or missing cat, rec or node values, among
			// others.
			return fail(errOut, "bad app link " + uri + ": " + e);
		}
		return intent;
	}

	private static ContentCategory getCategory(Context context, Uri u) {
		String cat = u.getQueryParameter("cat");
		// Whitespace around the category code is trimmed before parsing.
		return cat == null ? null : CategoriesDB.getCategoriesDB(context).getCategory(context, Integer.parseInt(cat.trim()));
	}

	private static Intent fail(StringBuilder errOut, String msg) {
		if (errOut != null)
			errOut.append(msg);
		return null;
	}
}
