/*
 * Reports the progress of a sync run by a bound service and hosts the sync web view.
 * bindToSyncService binds with a Messenger whose handler turns service messages into phase text
 * and an overall percentage, posted to the views through uiRunnable. On completion it unbinds and
 * forwards the result code. The web view loads a bundled asset page or a given URL and routes link
 * clicks by kind. It also exposes contInstall to page JavaScript, which passes a customer key on
 * only while the shown page matches the origin the app loaded.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.utility.UBUrl;

import java.lang.annotation.Annotation;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Shows sync progress (phase text and progress bar) and hosts
 * the sync web view.
 */

public class SyncView implements JavascriptInterface {	
	
	/**
	 * True from binding until the completion message; the result code is forwarded only while it
	 * is set.
	 */
	private boolean isSyncing = false;
	
	private WebView syncWV = null;
	
	private static final String ASSET_URL_PREFIX = "file:///android_asset/";
	
	// origin of the content the app itself loaded into syncWV, and the page currently shown
	private volatile String loadedOrigin = null;
	private volatile String currentPageUrl = null;
	
	// for update progress phases
	private TextView phaseTextView = null;
	private ProgressBar progressBar = null;
	
	// for update progress values
	private String curPhaseText = null; // text to display during updating
	private float curProg = 0; // percent progress
	/**
	 * numPhases splits MAX_PROG into equal slices and curPhase picks the slice; the phase messages
	 * keep curPhase below numPhases.
	 */
	private int numPhases = 1, curPhase = 0;
	
	// for beginning, ending messages
	private TextView contentTextView = null;
	private String curContentText = null;
	
	public static final float MAX_PROG = 100;
	
	
	/**
	 * Created on the thread that constructs the SyncView, so uiRunnable updates the views on that
	 * thread's looper; the progress bar receives curProg truncated, so 37.5 shows as 37.
	 */
	private Handler uiHandler = new Handler();
	public Runnable uiRunnable = new Runnable() {
		public void run() {
			if (phaseTextView != null) phaseTextView.setText(curPhaseText);
			if (progressBar != null) progressBar.setProgress((int)curProg); // truncates
			if (contentTextView != null) contentTextView.setText(curContentText);
		}
	};
		
	
	private SyncServiceConnection ssc = null;
	
	// okBHandler may be null
	private Handler okBHandler = null, contInstallHandler = null;
	
	public SyncView(TextView pTV, 
						   ProgressBar pBar, 
						   Handler okBHandler,
						   Handler contInstallHandler) {
		
		phaseTextView = pTV;
		progressBar = pBar;
		this.okBHandler = okBHandler;
		this.contInstallHandler = contInstallHandler;
	}
	
	public static enum Result {
		NULL,
		INCOMPLETE,
		SUCCESS,
		FAIL_GENERIC,
		FAIL_NO_CONNECTION;
	}
	
	public void bindToSyncService(final Context ctx, 
								  final Profile profile, 
								  final String appExtension, 
								  final Handler postThreadHandler) {
		// Built on the caller's looper; the Messenger below hands it to the service, which sends
		// the progress and completion messages.
		Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
					
				switch(msg.what) {
				case SyncService.MSG_UNREGISTER_CLIENT: // sync complete
					// Completion: unbinds using the phase text view's context. The result code in
					// arg1 is forwarded only if this view was still syncing. Then the flag is
					// cleared and okBHandler receives message 0.
					unbind(phaseTextView.getContext());
					
					if (isSyncing && postThreadHandler != null) {
						Message resendMsg = new Message();
						resendMsg.arg1 = msg.arg1; // result code
						postThreadHandler.sendMessage(resendMsg);						
					}

					isSyncing = false;
					
					if (okBHandler != null) okBHandler.sendEmptyMessage(0);
					break;
				case SyncService.MSG_SET_SYNC_TEXT: // set sync display text
					Bundle bundle = msg.getData();
					
					if (bundle != null) {
						String curSyncText = bundle.getString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name());
						// A bundle without display text still reposts the current text.
						if (curSyncText != null) curPhaseText = curSyncText;
						uiHandler.post(uiRunnable);

					}
					break;
				case SyncService.MSG_SET_NUM_PHASES: // set number of phases
					numPhases = msg.arg1;
					break;
				case SyncService.MSG_ADVANCE_PHASE: // increment phase
					curPhase++;
					// Clamped to the last phase; entering a phase resets its partial progress to
					// zero.
					if (curPhase >= numPhases) curPhase = numPhases -1;
					setProg(0, 1);
					break;
				case SyncService.MSG_SET_PHASE: // set phase
					curPhase = msg.arg1;
					if (curPhase >= numPhases) curPhase = numPhases - 1;
					setProg(0, 1);
					break;
				case SyncService.MSG_SET_PROGRESS_IN_PHASE: // set phase progress
					int partialProg = msg.arg1;
					int maxProg = msg.arg2; // 0 is treated as 1
					
					setProg(partialProg, maxProg);
					
					break;

				default:
					super.handleMessage(msg);
					
				}
			}
		};

		
		Messenger messenger = new Messenger(handler);
		isSyncing = true;
		
		ssc = new SyncServiceConnection(messenger, profile, UBActivity.getDataDir(ctx), appExtension);
		
		Intent syncServiceIntent = new Intent(ctx, SyncService.class);


		// With flags 0 the binding does not itself create the service; the connection is made once
		// the service is running.
		ctx.bindService(syncServiceIntent, ssc, 0);		

	}
	
	private void setProg(int partialProg, int maxProg) {
		
		// Example: 4 phases, curPhase 1, partial 50 of 100 gives eachPhase 25 and prog 25 +
		// 50*25/100 = 37.5. A maxProg of 0 is divided as 1.
		float eachPhase = MAX_PROG / numPhases;
		float divisor = maxProg == 0 ? 1 : maxProg;
		float prog = (curPhase * eachPhase) + ((partialProg * eachPhase) / divisor);
		
		curProg = correctProg(prog);

		uiHandler.post(uiRunnable);
		
	}
	
	public void unbind(Context ctx) {
	    if (ssc != null) {
	        try {
				// unbindService throws IllegalArgumentException when the connection is not bound,
				// as on a second call since ssc is never cleared; that case is only logged.
				ctx.unbindService(ssc);
			} catch (IllegalArgumentException e) {
				Log.i("ub", "SyncView.unbind(): "+e);
			}
	    }
	}
	
	public boolean getIsSyncing() {
		return isSyncing;
	}

	public void setText(String text) {
		phaseTextView.setText(text);
	}

	private void initWebView(final UBActivity activity) {
		// The view lookup, settings, JavaScript interface and client are set up on the first call
		// only; the memory cache is cleared on every call while disk files are kept.
		if (syncWV == null) {
			syncWV = (WebView)activity.findViewById(R.id.sync_wv);
			WebSettings webSettings = syncWV.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			
			syncWV.addJavascriptInterface(this, "appInterface");

			class SyncWVC extends WebViewClient {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A complete: URL finishes the activity instead of loading.
					if (url.startsWith("complete:")) {
						Log.i("jjj", "complete url intercepted");
						activity.finish();
						return true;
					}
					
					Bundle urlValues = new Bundle();
					// For a hit-test result of 1 the bundle names the link kind: external links
					// open outside, internal web links load here, and mailto and phone links start
					// their apps. Result 0 loads in this view; every other case is consumed
					// without loading.
					int result = RecordViewClient.hitTest(activity, view, url, urlValues, false, false);
					if (result == 1) {
						String webLink = urlValues.getString(RecordView.BundleKey.WEB_LINK.name());

						if (webLink != null) {
							UBUrl.webLaunch(webLink, activity);
							return true; // click is handled
						}
						String scrLib = urlValues.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name()); // this is set when the link is not for an external website
						if (scrLib != null) { 
							view.loadUrl(url);
							return true;
						} 
						
						String mailTo = urlValues.getString(RecordView.BundleKey.MAILTO.name());
						if (mailTo != null) {
							UBActivity.emailLaunch(mailTo, activity);
							return true;

						}
						
						String phone = urlValues.getString(RecordView.BundleKey.PHONE.name());
						if (phone != null) {
							UBActivity.phoneLaunch(phone, activity);
							return true;
						}
					} else if (result == 0) {
						view.loadUrl(url);
					}
					return true; // click is handled
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Both page callbacks record the URL actually shown, which contInstall checks.
					currentPageUrl = url;
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.i("UB_Sync", "SignView onPageFinished, url: "+url);
					currentPageUrl = url;
					
					RelativeLayout progWheelRL = (RelativeLayout)activity.findViewById(R.id.progress_wheel_rl);
					progWheelRL.setVisibility(View.GONE);
					
					super.onPageFinished(view, url);
				}
				
			}
			
			SyncWVC cl = new SyncWVC();
			syncWV.setWebViewClient(cl);
			
		}
		syncWV.clearCache(false);
	}
	
	public void setWebViewUrl(final UBActivity activity, String contentUrl) {
		initWebView(activity);
				
		
		RelativeLayout progWheelRL = (RelativeLayout)activity.findViewById(R.id.progress_wheel_rl);
		progWheelRL.setVisibility(View.VISIBLE);
		
		// Recorded before loading, so the check compares against the requested URL rather than any
		// later page.
		loadedOrigin = originOf(contentUrl);
		syncWV.loadUrl(contentUrl);
				
	}
	
	public void loadWebViewDefaultHTML(UBActivity activity) {
		loadWebViewHTML(activity, "-sync.html");
	}
	
	public void loadWebViewNoContentHTML(UBActivity activity) {
		loadWebViewHTML(activity, "-nocontent.html");
	}
	
	private void loadWebViewHTML(UBActivity activity, String suffix) {
		initWebView(activity);
		
		StringBuilder contentUrl = new StringBuilder(ASSET_URL_PREFIX);
		contentUrl.append(activity.getString(R.string.country_code));
		contentUrl.append(suffix);
		
		loadedOrigin = ASSET_URL_PREFIX;
		syncWV.loadUrl(contentUrl.toString());
		
	}
	
	public boolean goBackInWebView() {
		// Returns false when there is no web view or no history, leaving the back press to the
		// caller.
		if (syncWV != null && syncWV.canGoBack()) {
			syncWV.goBack();
			return true;
		}
		
		return false;
	}
	
	@JavascriptInterface
	public void contInstall(String msgStr) {
		Log.i("UB_SyncView", "contInstall, msg: "+(msgStr == null ? "is null" : msgStr));
		
		// Calls from a page whose scheme and authority differ from the loaded origin, compared
		// case-insensitively, are logged and dropped.
		if (!isPageFromLoadedOrigin(currentPageUrl)) {
			Log.i("UB_SyncView", "contInstall ignored, page: "+currentPageUrl);
			return;
		}
		
		JSONObject obj;
		String customerKey = null;
		// A null message, invalid JSON or a missing customer_key all leave the key null; the
		// handler is still sent a message.
		try {
			if (msgStr != null) {
				obj = new JSONObject(msgStr);
				customerKey = obj.getString("customer_key");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Message msg = new Message();
		msg.obj = customerKey;
		
		contInstallHandler.sendMessage(msg);
	}
	
	private static String originOf(String url) {
		if (url == null) return null;
		if (url.startsWith(ASSET_URL_PREFIX)) return ASSET_URL_PREFIX;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		if (scheme == null || authority == null || authority.length() == 0) return null;
		return scheme + "://" + authority;
	}
	
	private boolean isPageFromLoadedOrigin(String pageUrl) {
		String origin = loadedOrigin;
		if (pageUrl == null || origin == null) return false;
		String pageOrigin = originOf(pageUrl);
		return pageOrigin != null && pageOrigin.equalsIgnoreCase(origin);
	}
	
	private float correctProg(float prog) {
		// Anything above 99 snaps to 100 and negatives to 0, so the bar shows full as soon as
		// progress passes 99.
		if (prog > (MAX_PROG - 1)) return MAX_PROG;
		if (prog < 0) return 0f;
		return prog;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return null;
	}

}
