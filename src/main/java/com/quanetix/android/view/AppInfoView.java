/*
 * Sets up a WebView that shows an app information page and sends taps inside that page to the rest
 * of the app. The constructor configures the WebView, then builds Handlers for new-record,
 * navigation and (when a progress layout is given) loading-finished events. It keys them by
 * callback type in a map and hands the map to a local RecordViewClient subclass. The WebView and
 * the fallback TextView share one screen slot: the page is shown first, and a load error swaps in
 * the text. getLanguage maps the configured country code to a language tag.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {


	public AppInfoView(final UBActivity activity, WebView wv, TextView tv, final RelativeLayout progRL, String infoURL)  {

        // An alpha of zero lets the layout behind the WebView show through the page.
        wv.setBackgroundColor(Color.argb(0, 0, 0, 0));	// transparency
        wv.getSettings().setJavaScriptEnabled(true);	// enable javascript
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        // setMediaPlaybackRequiresUserGesture only exists from API 17, so it is skipped on older
        // devices.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
        	wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        wv.setVerticalScrollBarEnabled(false);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	// scrollbars will overlap webview

		HashMap<RecordViewClient.CallbackType, Handler> callbacks = new HashMap<RecordViewClient.CallbackType, Handler>();
		// recordview callback handlers

		Handler newRecHandler = new Handler(new Handler.Callback() {
			// msg.obj must be a Record or null; a null record starts nothing.
			public boolean handleMessage(Message msg) {
				Record recToLoad = (Record)msg.obj;
				if (recToLoad != null) {
					if (recToLoad instanceof IndexRecord) {
						((IndexRecord)recToLoad).setIsTransmissionsRec(true);	// open in Transmissions view
					}
					Intent intent = new Intent();
					intent.setClass(activity, IndexAndRecActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.record.name(), recToLoad);
					// The record goes to IndexAndRecActivity as an intent extra, with request code
					// 0.
					activity.startActivityForResult(intent, 0);
				}
				return false;
			}
		});
		callbacks.put(RecordViewClient.CallbackType.new_rec, newRecHandler);


		Handler navHandler = new Handler(new Handler.Callback() {
			// One message can carry both a link and image info, and both are acted on in turn.
			public boolean handleMessage(Message msg) {
				Bundle extras = msg.getData();
				String webLink = extras.getString(RecordView.BundleKey.WEB_LINK.name());
				String internalWebLink = extras.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				if (webLink != null || internalWebLink != null) {	// Launch URL on external browser or location on internal website
					// The external web link wins when both are set; the internal link is only a
					// fallback.
					if (webLink == null) {	// only internal web link specified for hyperlink
						webLink = internalWebLink;
					}
					UBUrl.webLaunch(webLink, activity);

				}
				String[] imageLinkInfo = extras.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
				if (imageLinkInfo != null) {
					Intent intent = new Intent();
					intent.setClass(activity, ImageActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageLinkInfo);
					activity.startActivity(intent);
				}

				return false;
			}
		});
		callbacks.put(RecordViewClient.CallbackType.navigation, navHandler);

		// With no progress layout there is nothing to hide, so no loading-finished handler is
		// registered.
		if (progRL != null) {
			Handler finishHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					progRL.setVisibility(View.GONE);
					return false;
				}
			});
			callbacks.put(RecordViewClient.CallbackType.loading_finished, finishHandler);
		}

		Log.i("jjj", "AppInfoView: " + infoURL);
		// The page is shown and the fallback text hidden before loading starts; onReceivedError
		// reverses this.
		wv.setVisibility(View.VISIBLE);
		tv.setVisibility(View.GONE);
		wv.loadUrl(infoURL);
		
		class AppInfoViewClient extends RecordViewClient {
			public AppInfoViewClient(UBActivity activity, HashMap<RecordViewClient.CallbackType, Handler> callbacks) {
				super(activity, callbacks);
			}
			@Override
		 	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 		 // For an "app:" URL, returning true when its category cannot be found stops the
		 		 // WebView from handling it, and the user sees a toast instead.
		 		 if (url.startsWith("app:")){
		 			// check that content channel exists for topic
		 			IndexRecord ir = new IndexRecord(new RecordUrl(url), null);
		 			if (ir.getCategory(activity) == null) {
		 				Toast.makeText(activity, "The content channel for this topic could not be found.", Toast.LENGTH_LONG).show();
		 				return true;	// return true if error
		 			}
		 			
		 		 }
		 		// Every URL that is not rejected above is handled by RecordViewClient.
		 		return super.shouldOverrideUrlLoading(view, url);
		 	 }
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				wv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
		
			}

		}
		wv.setWebViewClient(new AppInfoViewClient(activity, callbacks));

	}

	/**
	 * Only three codes are changed: "uk" becomes "en-GB", "zh" becomes "zh-Hans", and "fr" stays
	 * "fr". Any other code, for example "de", is returned unchanged.
	 */
	public static String getLanguage(Context ctx) {		// get language depending on country code
		String language = ctx.getString(R.string.country_code);
		if (language.equals("uk")) {
			language = "en-GB";
		}
		else if (language.equals("fr")) {
			language = "fr";
		}
		else if (language.equals("zh")) {
			language = "zh-Hans";
		}
		return language;

	}

}
