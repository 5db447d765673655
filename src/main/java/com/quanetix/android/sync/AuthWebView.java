/*
 * Builds a web-view screen from an inflated layout and offers a static entry point that opens the
 * purchase catalog. The constructor inflates the layout, configures a hidden WebView, hides the
 * back button and makes the banner offer to email a billing log. The page loads only when
 * setWebViewVisibility receives VISIBLE, and goBackInWebView walks history and hides the back
 * button once history runs out. openCatalog nests getInAppActions inside the Billing.init
 * callback, then maps the result code to a dialog or an activity result.
 */
package com.quanetix.android.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.Logr;

import java.util.ArrayList;

public class AuthWebView {
    public static final String TAG = "Ub_SignInWV";
    protected WebView wv;
    /**
     * Loaded again on every call to setWebViewVisibility with VISIBLE.
     */
    protected String url;
    protected RelativeLayout rl;
    protected RelativeLayout pbrl;
    protected boolean ignorePrevUrlCheck = false;
    protected String prevUrl = null;

    public AuthWebView(final Activity activity, String url) {
        this.url = url;
        // Inflation is tried at most twice, with the same layout both times.
        try {
            this.rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
        } catch (InflateException e) {
            // retry the inflation once before giving up
            try {
                this.rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
            } catch (InflateException ee) {
                // After a second failure the constructor returns with rl, pbrl and wv still null,
                // so getView returns null.
                return;
            }
        }

        pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
        wv = (WebView)rl.findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        wv.getSettings().setSaveFormData(false);
        wv.getSettings().setAllowFileAccess(true);
        // Stays hidden until setWebViewVisibility is called with VISIBLE, which also starts the
        // load.
        wv.setVisibility(View.GONE);

        ImageView backButtonIV = (ImageView) rl.findViewById(R.id.back_button_iv);
        // Starts hidden; goBackInWebView hides it again when no earlier page remains.
        backButtonIV.setVisibility(View.GONE);
        backButtonIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackInWebView();
            }
        });

        ImageView bannerIV = (ImageView) rl.findViewById(R.id.banner_iv);
        bannerIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener only reads the captured activity, so this check guards just
                // that reference.
                if(activity == null) {
                    return;
                }
                try {
                    // A null result means there is no log to send, which leaves emailHandler null
                    // below.
                    final String billingLogStr = Logr.getStringFromFile("ub-bi3");
                    Handler emailHandler = null;
                    if(billingLogStr != null) {
                        emailHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                String appName = activity.getPackageName();
                                UBActivity.sendEmail(activity, "", appName + " ub-bi3 log",
                                        billingLogStr, null);
                                return false;
                            }
                        });
                    }
                    // With a null emailHandler the dialog still shows the build string, but its
                    // option has no handler attached.
                    UBActivity.showMessageDialogCancelAndOption(activity,
                            "App version: " + UBActivity.getDisplayBuildString(activity) +
                                    ". Email log for ub-bi3?", "Email log",
                            emailHandler, null);
                } catch (Exception e) {
                    Log.e("ub-bi3", "bannerIV click error: " + e.toString());
                }
            }
        });
    }

    public RelativeLayout getView() {
        return rl;
    }

    public void setWebViewVisibility(int visibility) {
        wv.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            // Each VISIBLE call loads the page from scratch, not just the first one.
            wv.loadUrl(url);
        }
    }

    /**
     * Returns true only when a history step was taken; false tells the caller the WebView had
     * nothing to go back to.
     */
    public boolean goBackInWebView() {
        boolean didGoBack = false;
        if(wv.canGoBack()) {
            wv.goBack();
            didGoBack = true;
            // With history [A, B] while on B, going back reaches A, and the button is hidden once
            // canGoBack reports false.
            if(!wv.canGoBack()) {
                ImageView backButtonIV = (ImageView) rl.findViewById(R.id.back_button_iv);
                backButtonIV.setVisibility(View.GONE);
            }
        }
        return didGoBack;
    }

    public static void openCatalog(final UBActivity activity, final boolean hasPurchases,
                                   final Handler restoreHandler) {

        // The catalog request runs only after Billing.init calls back, so it never starts before
        // billing is set up.
        Billing.init(activity, false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final Billing billing = Billing.getInstance();
                // If billing is still missing after init, the method ends quietly with no dialog.
                if(billing == null) {
                    return false;
                }
                billing.getInAppActions(activity, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        final Bundle bundle = message.getData();
                        int code = message.arg1;
                        // This test comes before the code 1 and 2 tests, so any nonzero code with
                        // hasPurchases set shows the restore offer. For example, code 2 with
                        // hasPurchases true gives the restore dialog, but with false it gives the
                        // Google message.
                        if(code != 0 && hasPurchases) {
                            if(activity != null) {
                                UBActivity.showMessageDialogCancelAndOption(activity,
                                        activity.getString(R.string.buy_but_purchased_option),
                                        activity.getString(R.string.restore), restoreHandler, null);
                            }
                        } else if(code == 1) {
                            UBActivity.showMessageDialog(activity,
                                    activity.getString(R.string.no_actions_message_unbound), null);
                        } else if(code == 2) {
                            UBActivity.showMessageDialog(activity,
                                    activity.getString(R.string.no_actions_message_google), null);
                        } else {
                            // Reached for code 0, and for any code other than 1 or 2 when
                            // hasPurchases is false. An empty or missing list leaves the activity
                            // open with no message.
                            ArrayList<InAppAction> actions = bundle.getParcelableArrayList("ACTION_LIST");
                            if(actions != null && actions.size()>0) {
                                for(InAppAction iaa: actions) {
                                    Log.i(TAG, " OnBoardingWebView client iaa: " + iaa.toString());
                                    // use the first purchase or catalog action
                                    if(iaa.getType() == InAppAction.InAppActionType.purchase ||
                                            iaa.getType() == InAppAction.InAppActionType.catalog) {
                                        Intent i = new Intent();
                                        i.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
                                        // Result code 1 carries the chosen action under the
                                        // iap_buy extra. break keeps only the first purchase or
                                        // catalog entry, even if later ones match.
                                        activity.setResult(1, i);
                                        activity.finish();
                                        break;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                }));
                return false;
            }
        }));
    }
}
