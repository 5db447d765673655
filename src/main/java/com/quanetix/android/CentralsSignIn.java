package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

/** Sign-in view hosting the onboarding web view; also checks with the server whether the Centrals sign-in screen should be shown. */
public class CentralsSignIn extends RelativeLayout
{
	private static final String TAG = "Ub_CentralsSignIn";

	public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
	public static final int HANDLER_FLAG_CREATE_ACCT = 1;
	public static final int HANDLER_FLAG_SIGN_IN = 2;

	private Context context;
	private UBActivity activity;
	private Handler signedInHandler = null;

	private String baseUrl;
	private AuthWebView awv = null;
	private String bundle_id;
	private ViewGroup vg;
	private boolean hasPurchases;
	private int numButtons = 0;

	/**
	 * Creates the view with nothing else set; activity, vg and baseUrl stay null, so methods that
	 * use them are not usable on this instance.
	 */
	public CentralsSignIn(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * The handler is sent an empty message once sign-in finishes; it is also the only path by
	 * which the owner learns of success.
	 */
	public CentralsSignIn(UBActivity a, Handler trialEndedHandler, boolean hasPurchases)
	{
		super(a);
		this.signedInHandler = trialEndedHandler;
		this.activity = a;
		this.context = a.getApplicationContext();
		baseUrl = PropsLoader.getProperties(a).getBaseUrl(a);
		LayoutInflater inflater = a.getLayoutInflater();
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		vg = (ViewGroup) inflater.inflate(R.layout.centrals_sign_in_ll, null);
		bundle_id = a.getApplicationContext().getPackageName();
		this.hasPurchases = hasPurchases;

		// Only username/password web view apps get the onboarding page right away; for others the
		// view stays empty.
		if (UBActivity.isUsernamePasswordWebViewApp(a))
		{
			addOnboardingWebView("");
		}
	}

	private void addOnboardingWebView(String page)
	{
		// Clears earlier children first so that a reload for a destination page replaces the old
		// web view instead of stacking on it.
		this.removeAllViews();
		// page is appended raw to the query, so callers pass it with its own leading "&", for
		// example "&page=" + destination.
		String url = baseUrl + UBActivity.getMainServletName() + "/apponboard?bid=" + bundle_id + "&pid=" + UBActivity.getPartnerId(activity) + "&dk=46" +
			page;
		Log.i(TAG, "CentralsSignIn 1, webview url: " + url);

		/// create the onboarding web view
		awv = new OnBoardingWebView(activity, url, hasPurchases, overrideUrlHandler, new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The callback fires after the web view's own flow; with purchases it moves on to
				// sync, without them it only shows a toast.
				if (activity != null)
				{
					if (hasPurchases)
					{
						UBActivity.openSyncActivity(activity);
					}
					else
					{
						Toast.makeText(activity, "No purchases found", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		}), HANDLER_FLAG_USE_JSON_MESSAGE);

		this.addView(awv.getView());
	}

	/**
	 * Blocking network read; call off the main thread. Any failure, a null response, or a status
	 * other than "1" yields false.
	 */
	public static boolean showCentralsSignIn(UBActivity a)
	{
		boolean result = false;

		String baseUrl = PropsLoader.getProperties(a).getBaseUrl(a);
		String bundle = a.getApplicationContext().getPackageName();
		String url = baseUrl + UBActivity.getMainServletName() + "/appinit?bid=" + bundle;

		try
		{
			String response = PalmHelper.readUrl(null, url);
			if (response != null)
			{
				try {
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					if (status != null && status.equals("1"))
					{
						result = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return result;
	}

	/**
	 * Removes the topmost child view and clears the auth web view.
	 */
	private void dismissAuthWebView()
	{
		try
		{
			// Removes only the last child, which holds the web view since addOnboardingWebView
			// empties the layout before adding it.
			this.removeViewAt(this.getChildCount() - 1);
		}
		catch (NullPointerException e)
		{}
		awv = null;
	}

	public boolean dismissDialog()
	{
		// In tab mode the back action is not consumed here, so the caller handles it.
		if (!UBActivity.getTabMode() && awv != null)
		{
			try
			{
				this.removeViewAt(this.getChildCount() - 1);
			}
			catch (NullPointerException e)
			{}
			awv = null;
			activity.getSupportActionBar().show();
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The image is hidden only in phone landscape layout with more than one button; numButtons
		// is never changed here, so it stays 0.
		if (UBActivity.getTabMode() || !UBActivity.isLandscape(activity) || numButtons == 1)
		{
			vg.findViewById(R.id.iv).setVisibility(View.VISIBLE);
		}
		else
		{
			vg.findViewById(R.id.iv).setVisibility(View.GONE);
		}
	}

	public boolean goBack()
	{
		// Web view history is used first; with no history, a second child view is dropped before
		// back is passed on.
		if (awv != null && awv.goBackInWebView())
		{
			return true;
		}
		else if (this.getChildCount() == 2)
		{
			try
			{
				this.removeViewAt(1);
			}
			catch (NullPointerException e)
			{}
			return true;
		}
		return false;
	}

	/**
	 * This handler receives the results of url loading overridden in the web view.
	 * Note, msg.arg1 tells us how the user signed in, msg.arg2 is the sign-in flag ordinal.
	 */
	private Handler overrideUrlHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String unbound_json = (String) msg.obj;
			int handler_flag = msg.arg1;
			// Out-of-range ordinals map to none instead of throwing.
			OnBoardingWebView.SignInFlag sign_in_flag = getSignInFlagFromOrdinal(msg.arg2);

			Log.i(TAG, "CentralsSignIn overrideUrlHandler, " + (unbound_json != null && unbound_json.length() > 0 ? unbound_json : "empty or null json"));

			// complete needs no JSON: the sign-in already finished in the web view.
			if (sign_in_flag == OnBoardingWebView.SignInFlag.complete)
			{
				/// user has signed in, close the web view
				dismissAuthWebView(); // closes Centrals signin and sets it null

				signedInHandler.sendEmptyMessage(0);
			}
			else
			{
				if (unbound_json != null && unbound_json.length() > 0)
				{
					try {
						JSONObject json = new JSONObject(unbound_json);

						int status = json.optInt("status");

						// A missing status reads as 0, so it counts as a failure.
						if (status != 1)
						{
							// Create-account failures always show the fixed message; sign-in
							// failures prefer the server's message text.
							if (handler_flag == HANDLER_FLAG_CREATE_ACCT)
							{
								UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_create_acct_failure_message), null);
							}
							else
							{
								String message = json.optString("message");

								if (message != null && message.length() > 0)
								{
									UBActivity.showMessageDialog(activity, message, null);
								}
								else
								{
									UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_sign_in_failure_message), null);
								}
							}
							return false;
						}

						String ubkey = json.optString("customer_key");

						if (ubkey == null || ubkey.length() == 0)
						{
							UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
							return false;
						}

						/** close authWebView and store key */
						dismissAuthWebView();
						PropsLoader.getProperties(activity).setCustomerKey(activity, ubkey);

						/// save data in prefs
						PropsLoader prefs = PropsLoader.getProperties(activity);

						// The flag is stored as its ordinal, which is why getSignInFlagFromOrdinal
						// must tolerate values from another enum layout.
						prefs.setProperty(PropsLoader.Property.sign_in_flag, "" + sign_in_flag.ordinal());
						prefs.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
						prefs.save(activity);

						/** decide how to continue based on the sign-in flag */
						if (sign_in_flag == OnBoardingWebView.SignInFlag.load_play_store_with_key)
						{
							/** let user navigate to the catalog */
							AuthWebView.openCatalog(activity, hasPurchases, null);
						}
						else
						{
							/** load the destination page if one is given, otherwise report the sign-in */
							String page = json.optString("destination", "");
							if (page != null && page.length() > 0)
							{
								// Reopens onboarding at the server-chosen page rather than
								// reporting sign-in, so signedInHandler is not called on this
								// path.
								addOnboardingWebView("&page=" + page);
							}
							else
							{
								signedInHandler.sendEmptyMessage(0);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return false;
		}
	});

	public static OnBoardingWebView.SignInFlag getSignInFlagFromOrdinal(int ordinal)
	{
		// Guards both negative and too-large ordinals; values() is indexed only when in range.
		OnBoardingWebView.SignInFlag result = OnBoardingWebView.SignInFlag.none;
		if (ordinal >= 0 && ordinal < OnBoardingWebView.SignInFlag.values().length)
		{
			result = OnBoardingWebView.SignInFlag.values()[ordinal];
		}
		return result;
	}

}
