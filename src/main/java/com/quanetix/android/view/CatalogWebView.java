/*
 * Builds a catalog screen from an inflated layout holding a WebView and a progress wheel. The
 * constructor loads the catalog URL and registers Handlers by callback type with a
 * RecordViewClient subclass; of these, only the navigation handler acts. It either starts a
 * purchase or opens a web link. The client shows the wheel while each page loads. The accessors
 * expose the root layout and the WebView's back history to the caller.
 */
package com.quanetix.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class CatalogWebView {
	
	private WebView wv;
	private RelativeLayout rl;
	private final String TAG = "UB_CatalogWebView";
	
	public CatalogWebView(final UBActivity activity, String catalog_url) {
		Log.i("TTT", "catalog WEBVIEW");
		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout is inflated with no parent, so the caller must add getView() to its own
		// hierarchy.
		rl = (RelativeLayout) inflater.inflate(R.layout.catalog_rl, null);
		final RelativeLayout pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		// The wheel is visible from the start, before the first onPageStarted.
		pbrl.setVisibility(View.VISIBLE);
		 wv = (WebView) rl.findViewById(R.id.wv);
		
		wv.getSettings().setJavaScriptEnabled(true);	// enable javascript
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
		 
        Log.i(TAG, "CatalogWebView(), url: " + catalog_url);

        // An empty URL leaves the WebView blank; the wheel stays visible because no page will
        // finish loading.
        if (!catalog_url.equalsIgnoreCase("")) {
	        wv.loadUrl(catalog_url);
        }
     // callback handlers
 		HashMap<RecordViewClient.CallbackType, Handler> callbacks = new HashMap<>();
 		Handler mLoadHandler = new Handler(new Handler.Callback() {
 			public boolean handleMessage(Message msg) {
 		        return false;
 			}
 		});
 		Handler newRecHandler = new Handler(new Handler.Callback() {
 			public boolean handleMessage(Message msg) {

 				return false;
 			}
 		});
 		callbacks.put(RecordViewClient.CallbackType.new_rec, newRecHandler);

 		Handler newSectHandler = new Handler(new Handler.Callback() {
 			public boolean handleMessage(Message msg) {

 				return false;
 			}
 		});
 		callbacks.put(RecordViewClient.CallbackType.new_section, newSectHandler);


 		Handler navHandler = new Handler(new Handler.Callback() {
 			public boolean handleMessage(Message msg) {
 				Bundle extras = msg.getData();
 				InAppAction iaa = extras.getParcelable(RecordView.BundleKey.BUY_ACTION.name());

 				// A buy action takes priority: the handler returns right after launching billing,
 				// so any links in the same bundle are ignored.
 				if (iaa != null) {		
 					Log.i("jjj", "iaa prod id: " + iaa.getProductId());

 					// update iaa google type
 					String productId = iaa.getProductId();
 					// An empty string from the cache means no type is known, and the action keeps
 					// the type it already had.
 					String googleType = Billing.getGoogleTypeFromCache(productId);
 					if (!googleType.equals("")) {
 						iaa.setGoogleType(googleType);
 					}
 					MainActivity.launchGooglePlayWithBilling(activity, iaa);
 					return false;
 				}
 				String webLink = extras.getString(RecordView.BundleKey.WEB_LINK.name());
 				String internalWebLink = extras.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
 				if (webLink != null || internalWebLink != null) {	// Launch URL on external browser or location on internal website
 					// The external link is preferred; the internal one is used only when it is the
 					// only one given.
 					if (webLink == null) {	// only internal web link specified for hyperlink
 						webLink = internalWebLink;
 					}
 					UBUrl.webLaunch(webLink, activity);

 				}


 				return false;
 			}
 		});
 		callbacks.put(RecordViewClient.CallbackType.navigation, navHandler);

 		Handler finishHandler = new Handler(new Handler.Callback() {
 			public boolean handleMessage(Message msg) {
 				
 				return false;
 			}
 		});
 		callbacks.put(RecordViewClient.CallbackType.loading_finished, finishHandler);

 		
 		class CatalogWebViewClient extends RecordViewClient {
 			public CatalogWebViewClient(UBActivity activity, HashMap<RecordViewClient.CallbackType, Handler> callbacks) {
 				super(activity, callbacks);
 			}

 			@Override
 			public void onPageFinished(WebView view, String url) {
 				// Hides the wheel after each page load, including pages reached by links.
 				pbrl.setVisibility(View.GONE);

 			}

 			@Override
 			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                 pbrl.setVisibility(View.VISIBLE);

              }
 		}
		wv.setWebViewClient(new CatalogWebViewClient(activity, callbacks));


	}
	
	/**
	 * Returns the inflated root layout, which holds both the WebView and the progress wheel.
	 */
	public RelativeLayout getView() {
		return rl;
	}

	/**
	 * These two methods use the WebView's own history, so going back returns to the previous
	 * catalog page.
	 */
	public boolean canGoBack() {
		return wv.canGoBack();
	}
	
	public void goBack() {
		wv.goBack();
	}

}
