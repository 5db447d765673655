/*
 * Builds an in-app web panel from an inflated layout. The constructor sets up a JavaScript-enabled
 * WebView and shows a progress overlay until a page finishes loading. It routes navigation through
 * an inner WebViewClient. Page scripts reach this object as appInterface, and their skip calls
 * send an empty message to the dismiss handler given at construction. Clicked links are checked in
 * turn for email and phone targets, then for custom URIs that yield an Intent, and otherwise go to
 * an optional link handler.
 */
package com.quanetix.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;

import java.lang.annotation.Annotation;
import java.util.Map;

public class InAppWebView implements JavascriptInterface {
	public static final String TAG = "ub_inappwebview";
	/**
	 * Root of the inflated layout; callers embed it through getView, and getWebView finds the
	 * WebView inside it again on each call.
	 */
	private RelativeLayout rootLayout;
	/**
	 * Stays null until setLinkHandler is called; while null, URL and header messages are simply
	 * not sent.
	 */
	private Handler linkHandler = null;
	private Handler dismissHandler;
	
	public InAppWebView(final Activity activity, String url, Handler dismissHandler) {
		rootLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
		this.dismissHandler = dismissHandler;
		final RelativeLayout progressWheelRL = (RelativeLayout) rootLayout.findViewById(R.id.progress_wheel_rl);
    	progressWheelRL.setVisibility(View.VISIBLE);
		WebView webView = (WebView) rootLayout.findViewById(R.id.wv);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// The setter exists only from API 17, so older devices keep their default gesture
		// requirement.
		if (Build.VERSION.SDK_INT >= 17)
    		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webView.loadUrl(url);
		webView.addJavascriptInterface(this, "appInterface");
		// hidden until the first page has finished loading
		webView.setVisibility(View.GONE);
		// Shows the overlay on every page start and hides it on finish, so redirects and later
		// pages bring the wheel back each time.
		InAppWVC inappwvc = new InAppWVC(activity) {
	        @Override
	        public void onPageFinished(WebView view, String url) {
				progressWheelRL.setVisibility(View.GONE);
	        	view.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressWheelRL.setVisibility(View.VISIBLE);
	        }
		};
		webView.setWebViewClient(inappwvc);
        webView.requestFocus(View.FOCUS_DOWN);

        // On touch down or up, the view takes focus back if it had lost it. Returning false lets
        // the WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

               switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                      case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                  v.requestFocus();
                                  }
                            break;
                      }
               return false;
               }
               });
	}
	
	@JavascriptInterface
	public void accountSetupSkipped() { // called from the page when the user skips account setup
		Log.i(TAG, "accountSetupSkipped");
		callDismiss();
	}
	
	@JavascriptInterface
	public void accountUpdateSkipped() {
		Log.i(TAG, "accountUpdateSkipped");
		callDismiss();
	}
	
	/**
	 * Sends message code 0. Without a dismiss handler, the skip calls only log.
	 */
	private void callDismiss() {
		if (this.dismissHandler != null)
			this.dismissHandler.sendEmptyMessage(0);
	}

	class InAppWVC extends WebViewClient {
		private final Activity activity;

		InAppWVC(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// With no activity, nothing can be launched, so the load is consumed and the current
        	// page stays.
        	if (activity == null)
        		return true; // safety
        	Bundle bundle = new Bundle();
        	// A result of 1 launches email or the dialer from the MAILTO or PHONE bundle entry. If
        	// neither entry is present, the URL falls through to the custom-URI check.
        	int urlType = RecordViewClient.hitTest(activity, view, url, bundle, false, false);
        	if (urlType == 1) {
        		String email = bundle.getString(RecordView.BundleKey.MAILTO.name());
        		if (email != null) {
        			UBActivity.emailLaunch(email,activity);
        			return true;
        		}
        		else {
        			String phone = bundle.getString(RecordView.BundleKey.PHONE.name());
        			if (phone != null) {
        				UBActivity.phoneLaunch(phone,activity);
        				return true;
        			}
        		}
        	}
        	// custom app uris are handed to the matching activity
			Intent intent = NotifActivity.handleCustomUri(url, activity.getApplicationContext(), null, -1);
			if (intent != null) {
				activity.startActivityForResult( intent, 0 );			
				if (url.contains("exitwebview=true"))
					activity.finish();
	        	return true;
			}
    		// Other links are reported with the URL as the message object, and loading then
    		// continues under the default client behaviour.
    		if (InAppWebView.this.linkHandler != null) {
        		Message m = new Message();
        		m.obj = url;
        		InAppWebView.this.linkHandler.sendMessage(m);
    		}
        	return super.shouldOverrideUrlLoading(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String requestHeaders = getRequestHeaders(request);
			Log.i("jjj", "in app webview shouldInterceptRequest: " + requestHeaders);
			// only requests carrying an X-Requested-With header are passed on to the link handler
			if (InAppWebView.this.linkHandler != null && requestHeaders.contains("X-Requested-With")) {
        		// Here the message object is the flattened header string, not a URL, yet it goes
        		// to the same handler.
        		Message m = new Message();
        		m.obj = requestHeaders;
        		InAppWebView.this.linkHandler.sendMessage(m);
			}
			return super.shouldInterceptRequest(view, request);
		}
	}
	
	public RelativeLayout getView() {
		return rootLayout;
	}
	
	public WebView getWebView() {
		return (WebView) rootLayout.findViewById(R.id.wv);
	}
	
	public void setLinkHandler(Handler linkHandler) {
		this.linkHandler = linkHandler;
	}
	
	/**
	 * Joins every header as [key=value] with no separator, in the map's iteration order. For
	 * example, {Accept=text/html, Referer=x} gives [Accept=text/html][Referer=x], and an empty map
	 * gives an empty string.
	 */
	public static String getRequestHeaders(WebResourceRequest request) {
		String headers = "";
	
		Map<String, String> headersMap = request.getRequestHeaders();
		for (String key : headersMap.keySet()) {
			headers += "[" + key + "=" + headersMap.get(key) + "]";
		}
		return headers;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return null;
	}
	
}
