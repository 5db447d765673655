/*
 * Shows the onboarding web page in the parent's WebView and exposes this object to the page's
 * JavaScript as appInterface. Most bridge callbacks turn a page event into a Message for
 * overrideUrlHandler: arg1 carries the caller-supplied handlerFlag and arg2 a SignInFlag ordinal.
 * The restore and purchased-preview cases use restoreHandler instead. The inner WebViewClient
 * hides the view while a page loads and shows it when loading ends. It also intercepts mail, phone
 * and in-app catalog links before deferring to the parent client.
 */
package com.quanetix.android.sync;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.view.RecordView;

import java.lang.annotation.Annotation;

import org.json.JSONException;
import org.json.JSONObject;

// shows special WebView with JavaScript interface for onboarding.

public class OnBoardingWebView extends AuthWebView implements JavascriptInterface
{
    /**
     * The ordinal of each constant travels in Message.arg2, so reordering or inserting constants
     * changes the numbers the receiving handler sees.
     */
    public enum SignInFlag
    {
        none,                       // no sign in happened
        previewing,                 // we are previewing the app
        sign_in,                    // existing customer signed in
        google_purchased,           // new customer signed in our web app, that signalled that it made a Google Play Purchase
        load_play_store_with_key,   // load the Play Store with deep link to subscriptions, the passed string is the key to load
        complete,                   // user tapped done button after sign in
        }

    private UBActivity activity;
    /**
     * When true, the preview callback offers a restore dialog instead of previewing, and the flag
     * is passed on when the in-app catalog is opened.
     */
    private boolean hasPurchases;
    /**
     * Target for the bridge's sign-in, preview, store and completion messages; when it is null
     * those callbacks only log.
     */
    private Handler overrideUrlHandler;
    /**
     * Gets an empty message when the page asks to restore, and is also handed to the restore
     * dialog and to the catalog opener.
     */
    private Handler restoreHandler;
    private int handlerFlag;


    public OnBoardingWebView(UBActivity activity, String url, boolean hasPurchases, Handler overrideUrlHandler, Handler restoreHandler, int handlerFlag)
    {
        super(activity, url);
        this.activity = activity;
        this.hasPurchases = hasPurchases;

        this.overrideUrlHandler = overrideUrlHandler;
        this.restoreHandler = restoreHandler;
        this.handlerFlag = handlerFlag;

        // The bridge is registered before init loads the URL, so its methods are available to the
        // first page's scripts.
        wv.addJavascriptInterface(this, "appInterface");

        Log.i("Ub_SignInWV", "OnBoardingWebView calling init, url: " + url);

        init(activity, url);
    }


    /**
     * Account creation is reported with the same sign_in action as the two sign-in callbacks
     * below, so the receiver cannot tell them apart by arg2.
     */
    @JavascriptInterface
    public void accountCreated(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback accountCreate, message: " + jsonStr);
        callOverrideHandler(jsonStr, SignInFlag.sign_in); // use this for now
    }


    @JavascriptInterface
    public void accountSignin(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback accountSignin, message: " + jsonStr);
        callOverrideHandler(jsonStr, SignInFlag.sign_in); // use this for now
    }


    @JavascriptInterface
    public void accountSigninAndGo(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback accountSigninAndGo, message: " + jsonStr);
        callOverrideHandler(jsonStr, SignInFlag.sign_in); // use this for now
    }


    /**
     * With purchases on record, a dialog offering restore is shown, wired to restoreHandler, and
     * nothing goes to overrideUrlHandler; without them the page's text is forwarded as a
     * previewing action.
     */
    @JavascriptInterface
    public void accountPrev(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback accountPrev, message: " + jsonStr);

        if (hasPurchases)
        {
            if (activity != null)
            {
                UBActivity.showMessageDialogCancelAndOption(activity,
                        activity.getString(R.string.preview_but_purchased_option),
                        activity.getString(R.string.restore),
                        restoreHandler, null);
            }
        }
        else
        {
            callOverrideHandler(jsonStr, SignInFlag.previewing);
        }
    }


    /**
     * Sends message code 0 with no payload; the page passes no data for a restore.
     */
    @JavascriptInterface
    public void accountRestore()
    {
        Log.i("Ub_SignInWV", "JS interface callback accountRestore");
        if (restoreHandler != null)
            restoreHandler.sendEmptyMessage(0);
    }


    /**
     * The page's text is not forwarded: obj is an empty string, and only handlerFlag and the
     * complete action reach the receiver.
     */
    @JavascriptInterface
    public void accountComplete(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback accountComplete");
        if (overrideUrlHandler != null)
        {
            Message msg = new Message();
            msg.obj = "";
            msg.arg1 = handlerFlag;
            msg.arg2 = SignInFlag.complete.ordinal();
            overrideUrlHandler.sendMessage(msg);
        }
    }


    @JavascriptInterface
    public void loadInAppStoreWithKey(final String jsonStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback loadInAppStoreWithKey, json: " + jsonStr);
        callOverrideHandler(jsonStr, SignInFlag.load_play_store_with_key);
    }


    /**
     * Expects an object holding a params object; if params is missing, getJSONObject throws and
     * the event is only logged. For example {"params":{"slide":3}} logs the ob_slide view with
     * "3", while params without slide logs "-1". Null input is ignored.
     */
    @JavascriptInterface
    public void logStatsEvent(final String eventJSONStr)
    {
        Log.i("Ub_SignInWV", "JS interface callback logStatsEvent, eventJSONStr: " + eventJSONStr);

        if (eventJSONStr != null)
        {
            try
            {
                JSONObject event = new JSONObject(eventJSONStr);
                JSONObject jParams = event.getJSONObject("params");
                int slide = jParams.optInt("slide", -1);

                UBAndroid.AnalyticsView viewName = UBAndroid.AnalyticsView.ob_slide;
                ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(viewName, "",
                        activity.getClass().getSimpleName(), slide + "");
            }
            catch (JSONException e)
            {
                Log.e("Ub_SignInWV", "OnBoardingWebView.logStatsEvent, e: " + e.toString());
            }
        }
    }


    /**
     * Reduces the page's text to what FunctionCallInterceptor.extractBracedContent returns and
     * sends that as msg.obj. If that returns null, or no handler was given, nothing is sent.
     */
    private void callOverrideHandler(final String jsonStr, SignInFlag action)
    {
        if (overrideUrlHandler != null)
        {
            String message = FunctionCallInterceptor.extractBracedContent(jsonStr);
            if (message != null)
            {
                final Message msg = new Message();
                msg.obj = message;
                msg.arg1 = handlerFlag;
                msg.arg2 = action.ordinal();
                overrideUrlHandler.sendMessage(msg);
            }
        }
    }


    // ==============
    // | WebView init |
    // ==============
    private void init(UBActivity activity, String url)
    {
        // populate the webview
        wv.loadUrl(url);

        // Hides the WebView from page start to page finish, so a half-loaded page stays out of
        // sight.
        class InAppWVC extends WebViewClient
        {
            public void onPageFinished(WebView view, String url)
            {
                view.setVisibility(View.VISIBLE);

                // show back button if the page can go back
                if (view.canGoBack())
                {
                    // The back button is made visible once history allows going back; nothing here
                    // hides it again.
                    ImageView backButtonImg = (ImageView)rl.findViewById(R.id.back_button_iv);
                    backButtonImg.setVisibility(View.VISIBLE);
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                wv.setVisibility(View.GONE);
            }

            /**
             * Only a hitTest result of 1 is handled here. A mailto extra launches mail, then a
             * phone extra launches the dialer, and otherwise a URL containing the main servlet
             * name plus /inappcatalog opens the catalog. Returning true keeps the WebView from
             * loading the URL; every other case goes to the parent client.
             */
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.i("Ub_SignInWV", "OnBoardingWebView shouldOverrideUrlLoading, url: " + url);

                Bundle extras = new Bundle();
                int ehResult = RecordViewClient.hitTest(activity, view, url, extras, false, false);
                if (ehResult == 1)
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
                    else
                    {
                        if (url.contains(UBActivity.getMainServletName() + "/inappcatalog"))
                        {
                            AuthWebView.openCatalog(activity, hasPurchases, restoreHandler);
                            return true;
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        }

        wv.setWebViewClient(new InAppWVC());

        wv.requestFocus(View.FOCUS_DOWN);


        // ACTION_DOWN falls through to ACTION_UP, so either event gives the WebView focus if it
        // lacks it. Returning false leaves the touch to the WebView's normal handling.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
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


    @Override
    public Class<? extends Annotation> annotationType()
    {
        return null;
    }
}
