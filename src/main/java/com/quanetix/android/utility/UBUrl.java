package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Opens the links of pages, alerts and web categories by their kind: web pages in the device's
 * browser, buy links ("iap://") through the store's actions, citation links ("viewcit://") and
 * MEDLINE searches ("searchdb://medline?...") in the MEDLINE screens.
 */
public class UBUrl {

	private static final String TAG = "UB_UBUrl";
	public static final String WEB_PREFIX = "web:";
	public static final String OPURL_PREFIX = "web://opurl?";

	/**
	 * Opens a web link in the device's browser: "web:<url>", "web://opurl?<url>", a plain http(s)
	 * URL or a bare host ("www.example.org"). Offline it only says so.
	 */
	public static void webLaunch(String url, Activity activity) {
		if (url == null || activity == null)
			return;
		String u = url.trim();
		if (u.startsWith(OPURL_PREFIX))
			u = u.substring(OPURL_PREFIX.length());
		else if (u.startsWith(WEB_PREFIX))
			u = u.substring(WEB_PREFIX.length());
		if (!u.startsWith("http://") && !u.startsWith("https://") && !u.contains("://"))
			u = "http://" + u;
		// -1 from getConnectionType is taken as offline. The link is dropped, not kept for later.
		if (UBActivity.getConnectionType(activity) == -1) {
			Toast.makeText(activity, R.string.no_connection_short_msg, Toast.LENGTH_SHORT).show();
			return;
		}
		launchInDeviceBrowser(activity, u);
	}

	/** Hands url to the device's browser (or whichever app views it). */
	public static void launchInDeviceBrowser(Activity activity, String url) {
		if (url == null || activity == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// When no app can view the URL, the user gets a toast and nothing is thrown.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no app for " + url);
			Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A buy link ("iap://db?<productId>"): asks the store for the account's actions and hands the
	 * first purchase or catalog action on; the home screen runs it, any other screen returns it
	 * to its caller (result 1, extra iap_buy) and closes.
	 */
	public static void iapLaunch(String url, final Activity activity) {
		// handleBuyUrl needs a UBActivity; any other activity is ignored.
		if (!(activity instanceof UBActivity) || url == null)
			return;
		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				InAppAction iaa = b == null ? null : (InAppAction) b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
				// A navigation message without a buy action is ignored.
				if (iaa == null)
					return false;
				if (activity instanceof MainActivity) {
					((MainActivity) activity).processInAppAction(iaa);
				} else {
					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
					activity.setResult(1, intent);
					activity.finish();
				}
				return false;
			}
		}));
		RecordViewClient.handleBuyUrl(handlers, (UBActivity) activity, url, new Bundle());
	}

	/**
	 * A citation link ("viewcit://?id=<pmid>&title=...", or its page): the citation screen when
	 * the MEDLINE search is on (a link without a title gets the server's first), else the
	 * citation's page on the server in the web screen.
	 */
	public static void pmidLaunch(String url, final Activity activity, final MedlineCategory medlineCategory) {
		if (url == null || activity == null || medlineCategory == null)
			return;
		try {
			final Citation citation = new Citation(url);
			// With an empty title, the title is fetched first. The screen opens only when that
			// callback runs, with the same PMID and the fetched title.
			if (medlineCategory.getMedlineEnabled() && citation.getTitle().length() == 0) {
				MedlCitationFrag.getCitationTitleFromJSONGivenPMID(activity, medlineCategory, citation.getPMID(), new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						UBActivity.openMedlineActivity(activity, medlineCategory, new Citation(citation.getPMIDInt(), (String) msg.obj));
						return false;
					}
				}));
			} else if (medlineCategory.getMedlineEnabled()) {
				UBActivity.openMedlineActivity(activity, medlineCategory, citation);
			} else {
				String ck = PropsLoader.getProperties(activity).getCustomerKey();
				Intent intent = new Intent();
				intent.setClass(activity, WebActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.url.name(),
						medlineCategory.getBaseUrl() + "ncapi/" + citation.getPMID() + "?ck=" + (ck == null ? "" : ck));
				intent.putExtra(UBActivity.IntentExtraField.category.name(), medlineCategory);
				activity.startActivity(intent);
			}
		} catch (ParseException e) {
			// An unreadable link is only logged; nothing opens.
			Log.e(TAG, "pmidLaunch " + url + ": " + e);
		}
	}

	/**
	 * A MEDLINE search link ("searchdb://medline?<query>"): the search goes to resultsHandler (obj
	 * = the SearchData) when one is given, else to the MEDLINE screen. A link that names one
	 * citation ("searchdb://medline?id=<pmid>&TITLE=<title>", as pages link related citations)
	 * opens that citation the same way. False when url is no such link, cannot be read, or the
	 * MEDLINE search is off.
	 */
	public static boolean searchDBLaunch(String url, Activity activity, MedlineCategory medlineCategory, Handler resultsHandler) {
		// Any other scheme, or MEDLINE search off, returns false before any parsing.
		if (url == null || !url.startsWith("searchdb://") || medlineCategory == null || !medlineCategory.getMedlineEnabled())
			return false;
		String query = Uri.parse(url).getQuery();
		if (query == null)
			return false;
		MedlineDBSavable search;
		try {
			// A link that carries a PMID becomes a Citation; anything else becomes a SearchData of
			// the whole query.
			search = MedlineCategory.getPMIDFromUrl(url) != null ? new Citation(url) : new SearchData(query);
		} catch (ParseException e) {
			Log.e(TAG, "searchDBLaunch " + url + ": " + e);
			return false;
		}
		// A given results handler takes priority over opening the MEDLINE screen.
		if (resultsHandler != null) {
			Message msg = new Message();
			msg.obj = search;
			resultsHandler.sendMessage(msg);
		} else {
			UBActivity.openMedlineActivity(activity, medlineCategory, search);
		}
		return true;
	}
}
