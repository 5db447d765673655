/*
 * Bridges a WebView page to the app: the public annotated methods are called from the page's
 * JavaScript, and every result is posted as a Message to a Handler instead of being returned.
 * Sign-in results go to overrideUrlHandler with arg1 set to handlerFlag and arg2 set to a
 * SignInFlag ordinal, either sign_in with a payload or none with no payload. The dataProcessed
 * latch lets only the first processFormData or processHTML call through, unless
 * setIgnorePrevUrlCheck(true) was called earlier. setActionUrl must be called before either method
 * needs the URL.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.quanetix.android.sync.OnBoardingWebView;

public class FunctionCallInterceptor {
    // set once data has been handled, so later calls are ignored unless ignorePrevUrlCheck is set
    private boolean dataProcessed = false;

    private Handler overrideUrlHandler;
    private Handler webPageCallbackHandler;
    private int handlerFlag;

    private String actionUrl = null;
    private boolean ignorePrevUrlCheck = false;     // skips setting dataProcessed

    /**
     * Handlers are kept for the object's lifetime; webPageCallbackHandler only receives a message
     * when processHTML finds no braced content.
     */
    public FunctionCallInterceptor(Handler overrideUrlHandler, int handlerFlag,
                                   Handler webPageCallbackHandler)
    {
        this.overrideUrlHandler = overrideUrlHandler;
        this.handlerFlag = handlerFlag;
        this.webPageCallbackHandler = webPageCallbackHandler;
    }

    public void setActionUrl(String actionUrl) { this.actionUrl = actionUrl; }

    @JavascriptInterface
    public void processFormData(String formData) {
        Log.i("Ub_SignInWV", "processFormData, data length: " + (formData == null ? 0 : formData.length()));
        if (!dataProcessed) {
            if (!ignorePrevUrlCheck)
                dataProcessed = true;
            // Fetches on the calling thread with a GET to actionUrl plus the unencoded form data.
            // Because status is null and readUrl returns "" on failure, the message may carry an
            // empty string.
            String webpageText = PalmHelper.readUrl(
                    null, actionUrl + "?" + formData);
            Message msg = new Message();
            msg.obj = webpageText;
            msg.arg1 = handlerFlag;
            msg.arg2 = OnBoardingWebView.SignInFlag.sign_in.ordinal();
            overrideUrlHandler.sendMessage(msg);
        }
    }

    @JavascriptInterface
    public void processHTML(String html) {
        Log.i("Ub_SignInWV", "processHTML, html: " + html);
        if (!dataProcessed) {
            if (!ignorePrevUrlCheck)
                dataProcessed = true;
            // keep only the content between the outermost braces
            String scriptData = extractBracedContent(html);
            Message msg = new Message();

            // Example: "var x = {a:1};" yields "{a:1}" and is sent as a sign_in result.
            if (scriptData != null) {
                msg.obj = scriptData;
                msg.arg1 = handlerFlag;
                msg.arg2 = OnBoardingWebView.SignInFlag.sign_in.ordinal();
                overrideUrlHandler.sendMessage(msg);
            }
            else {
                // Only obj is set, so the callback handler receives actionUrl with arg1 and arg2
                // left at 0.
                msg.obj = actionUrl;
                webPageCallbackHandler.sendMessage(msg);
                // Reopens the latch so a later call can try again after a page without braces.
                dataProcessed = false;
            }
        }
    }

    @JavascriptInterface
    public void accountSetupSkipped() {
        Log.i("Ub_SignInWV", "accountSetupSkipped");
        callHandlerWithNone();
    }

    @JavascriptInterface
    public void accountUpdateSkipped() {
        Log.i("Ub_SignInWV", "accountUpdateSkipped");
        callHandlerWithNone();
    }

    /**
     * Sends a message with no obj and arg2 set to none; this path ignores the dataProcessed latch.
     */
    public void callHandlerWithNone() {
        Message msg = new Message();
        msg.arg1 = handlerFlag;
        msg.arg2 = OnBoardingWebView.SignInFlag.none.ordinal();
        overrideUrlHandler.sendMessage(msg);
    }

    /**
     * Spans from the first '{' to the last '}', so "a{b}c{d}e" gives "{b}c{d}". Returns null when
     * either brace is absent.
     */
    public static String extractBracedContent(String input) {
        int startIndex = input.indexOf('{');
        int endIndex = input.lastIndexOf('}');
        if (startIndex != -1 && endIndex != -1) {
            return input.substring(startIndex, endIndex + 1);
        } else {
            return null;
        }
    }

    /**
     * Only stops the latch from being set by later calls; it does not clear a latch that is
     * already set.
     */
    public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
        this.ignorePrevUrlCheck = ignorePrevUrlCheck;
    }
}
