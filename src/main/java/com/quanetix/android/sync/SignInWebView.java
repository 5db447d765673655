package com.quanetix.android.sync;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.view.RecordView;

/**
 * A server's sign-in or account page whose script hands its JSON result to the app: the page calls
 * window.&lt;jsName&gt;.processHTML(result) (or processFormData, accountSetupSkipped), and the
 * overrideUrlHandler gets the result (obj = the JSON text, arg1 = handlerFlag, arg2 = the
 * SignInFlag ordinal; no obj when the user skipped). A result without JSON reloads the page.
 */
public class SignInWebView extends AuthWebView
{
    private final FunctionCallInterceptor interceptor;

    /**
     * loadNow loads the page at once; otherwise it loads when the view is made visible
     * (setWebViewVisibility).
     */
    public SignInWebView(final UBActivity activity, String url, Handler overrideUrlHandler, int handlerFlag,
                         String jsName, boolean loadNow)
    {
        super(activity, url);
        // The last handler gets the interceptor's no-result message and loads the page again, so
        // the sign-in does not stall.
        interceptor = new FunctionCallInterceptor(overrideUrlHandler, handlerFlag, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // the page gave no result: show it again for another try
                Log.i(TAG, "SignInWebView, no result from the page, reloading");
                // prevUrl is the last page that finished loading, so a page reached through links
                // is retried instead of the start page. Before any page finishes, the start url is
                // used.
                wv.loadUrl(prevUrl != null ? prevUrl : SignInWebView.this.url);
                return true;
            }
        }));
        // a form the page hands over whole (processFormData) goes to the page's own address
        int query = url.indexOf('?');
        // The query is cut off, so "signin?x=1" posts to "signin".
        interceptor.setActionUrl(query == -1 ? url : url.substring(0, query));
        // The page reaches the interceptor as window.<jsName>. Its methods run on a WebView
        // thread, not the main thread, which is why results travel as handler messages.
        wv.addJavascriptInterface(interceptor, jsName);

        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon)
            {
                if (pbrl != null)
                    pbrl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl)
            {
                // Kept for the reload after a result without JSON.
                prevUrl = pageUrl;
                if (pbrl != null)
                    pbrl.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                ImageView backButtonIV = (ImageView) rl.findViewById(R.id.back_button_iv);
                // The back button shows only when the view has history to go back to.
                backButtonIV.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String linkUrl)
            {
                // mail and phone links leave the page for their apps; the rest load here
                Bundle extras = new Bundle();
                // Only a hit of 1 is checked for mail and phone extras. Any other link loads in
                // the view.
                if (RecordViewClient.hitTest(activity, view, linkUrl, extras, false, false) == 1)
                {
                    String mailStr = extras.getString(RecordView.BundleKey.MAILTO.name());
                    if (mailStr != null)
                    {
                        UBActivity.emailLaunch(mailStr, activity);
                        return true;
                    }
                    String phoneStr = extras.getString(RecordView.BundleKey.PHONE.name());
                    if (phoneStr != null)
                    {
                        UBActivity.phoneLaunch(phoneStr, activity);
                        return true;
                    }
                }
                // false lets the WebView load the link itself.
                return false;
            }
        });

        // Otherwise the page waits until setWebViewVisibility(View.VISIBLE) is called.
        if (loadNow)
            setWebViewVisibility(View.VISIBLE);
    }

    @Override
    public void setWebViewVisibility(int visibility)
    {
        // The progress bar shows before the load starts, and onPageFinished hides it again.
        if (visibility == View.VISIBLE && pbrl != null)
            pbrl.setVisibility(View.VISIBLE);
        super.setWebViewVisibility(visibility);
    }

    // every result the page sends is handled, not only the first (the page may be tried again)
    public void setIgnorePrevUrlCheck(boolean ignore)
    {
        ignorePrevUrlCheck = ignore;
        // The interceptor keeps its own copy of the flag, so both are set together.
        interceptor.setIgnorePrevUrlCheck(ignore);
    }
}
