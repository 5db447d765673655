/*
 * Runs a sign-in screen built on a ViewFlipper: child 0 holds a four-page slideshow with a circle
 * indicator, and child 1 holds a sign-in web view. setup must run first, because it creates the
 * web view and finds the back arrow that the click listeners and goBack use. Tapping "get started"
 * flips to the web view, and the back arrow returns to the slideshow. When the web view's handler
 * receives JSON with status 1 and a non-empty customer_key, the key is stored and signInHandler
 * gets an empty message 0.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MedlSignIn {

	/**
	 * Root view; every lookup of the flipper, pager and web view container goes through it.
	 */
	private ViewGroup vg;
	/**
	 * Created in setup; the "get started" listener and goBack assume it is already set.
	 */
	private SignInWebView siwv;
	/**
	 * Back arrow in the action bar's custom view; it is shown only while the flipper displays the
	 * web view.
	 */
	private ImageView backArrowIV;

	public MedlSignIn(ViewGroup vg) {
		this.vg = vg;
	}

	public void setup(
			final UBActivity activity,
			FragmentManager fragmentManager,
			final Handler signInHandler) {

		ActionBar ab = activity.getSupportActionBar();
		// The custom view read next is the one this call installs; without it getCustomView may
		// not hold back_button_iv.
		MedlSearchContainer.setUpMedlineActionBar(activity, ab, true, null);

		View cav = ab.getCustomView();
		backArrowIV = cav.findViewById(R.id.back_button_iv);
		// Hidden at first because the flipper starts on the slideshow.
		backArrowIV.setVisibility(View.GONE);
		backArrowIV.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewFlipper vf = vg.findViewById(R.id.vf);
				vf.setDisplayedChild(0);
				backArrowIV.setVisibility(View.GONE);
			}

		});

		ViewPager vp = (ViewPager)vg.findViewById(R.id.vp);
		CircleIndicator ci = (CircleIndicator)vg.findViewById(R.id.circle_indicator);

		// Serves a fixed four-page slideshow, and the indicator gets its dot count from this
		// pager.
		FragmentPagerAdapter fpa = new FragmentPagerAdapter(fragmentManager) {

			public int getCount() {
				return 4;
			}

			public Fragment getItem(int position) {

				Fragment frag = null;

				switch(position) {
					case 0:
						frag = MedlSignInSlideShowFrag.newInstance(
								MedlSignInSlideShowFrag.FragType.slideshow_page_0);
						break;
					case 1:
						frag = MedlSignInSlideShowFrag.newInstance(
								MedlSignInSlideShowFrag.FragType.slideshow_page_1);
						break;
					case 2:
						frag = MedlSignInSlideShowFrag.newInstance(
								MedlSignInSlideShowFrag.FragType.slideshow_page_2);
						break;
					// Any position from 3 upward falls here, so page 3 also covers positions
					// beyond the count.
					default:
						frag = MedlSignInSlideShowFrag.newInstance(
								MedlSignInSlideShowFrag.FragType.slideshow_page_3);
						break;
				}

				return frag;
			}

			@Override
			public Object instantiateItem(
					ViewGroup container,
					int position) {

				// The cast holds because getItem only ever builds MedlSignInSlideShowFrag
				// instances.
				MedlSignInSlideShowFrag mssisf =
					(MedlSignInSlideShowFrag)super.instantiateItem(
							container,
							position);
				return mssisf;
			}

		};

		vp.setAdapter(fpa);
		// The adapter must be set before the indicator is attached, since the indicator reads its
		// pages from the pager.
		ci.setViewPager(vp);

		/*
		 * If the user clicks on "get started" we
		 * switch to the sign in webview
		 */
		TextView getStartedTv =
			(TextView)vg.findViewById(R.id.get_started_tv);
		getStartedTv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewFlipper vf = vg.findViewById(R.id.vf);
				vf.setDisplayedChild(1);
				backArrowIV.setVisibility(View.VISIBLE);

				/* show no connection message if necessary
				 */
				int connectionType = UBActivity.getConnectionType(activity);
				// -1 is the value treated as "no connection". The web view is then hidden behind a
				// dialog instead of loading the page.
				if(connectionType == -1) {

					/* Show no connection dialog
					 */
					String noConnectionMessage =
						activity.getString(R.string.no_connection_prime_msg);
					UBActivity.showMessageDialog(activity, noConnectionMessage, null);

					// siwv is assigned later in setup, but this listener only runs after setup has
					// returned.
					siwv.setWebViewVisibility(View.GONE);
				}
				else {
					siwv.setWebViewVisibility(View.VISIBLE);
				}
			}

		});

		/*
		 * Create the web view
		 */
		FrameLayout ffl = vg.findViewById(R.id.sign_in_wv_fl);
		PropsLoader props = PropsLoader.getProperties(activity);
		// Sign-in page URL: configured base URL, then the main servlet name, then "/medlsignin".
		String signInUrl = props.getBaseUrl(activity) +
			UBActivity.getMainServletName() + "/medlsignin";
		siwv = new SignInWebView(
				activity,
				signInUrl,
				new Handler(new Handler.Callback() {

					// Receives JSON text in msg.obj. Every path returns false, and success is
					// reported only through signInHandler.
					public boolean handleMessage(Message msg) {

						String json = (String)msg.obj;
						int type = msg.arg1;

						/*
						 * We return if anything but the creation of the
						 * account was successful
						 */
						if(json != null && json.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								int status = jsonObject.optInt("status");
								// optInt yields 0 when "status" is missing, so a missing status
								// counts as a failure as well.
								if(status != 1) {
									String message = jsonObject.optString(
											"message",
											activity.getString(R.string.medl_create_acct_failure_message));
									UBActivity.showMessageDialog(
											activity,
											message,
											null);
									// Steps the web view back through its history, or returns to
									// the slideshow if it has none.
									goBack();
									return false;
								}

								String customerKey =
									jsonObject.optString("customer_key");
								// optString returns "" for a missing key, so the length check
								// catches both an absent and a blank key. The web view stays on
								// screen in this case.
								if(customerKey == null ||
										customerKey.length() == 0) {
									String message = activity.getString(
											R.string.medl_invalid_key_message);
									UBActivity.showMessageDialog(
											activity,
											message,
											null);
									return false;
								}

								/*
								 * Store the customer key.
								 */
								PropsLoader props = PropsLoader.getProperties(activity);
								// The key must be saved before the caller is notified, so the
								// caller can read it on message 0.
								props.setCustomerKey(activity, customerKey);

								signInHandler.sendEmptyMessage(0);

							} catch (JSONException e) {
								return false;
							}
						}

						return false;
					}

				}),
				0,
				"DATAOUT",
				false);

		siwv.setIgnorePrevUrlCheck(true);

		// The web view only becomes visible once it is attached to the container in the flipper's
		// second child.
		ffl.addView(siwv.getView());

	}

	/**
	 * Returns true when the back press was handled here: only while the web view is shown. On the
	 * slideshow it returns false so the host can handle it.
	 */
	public boolean goBack() {
		boolean backConsumed = false;

		ViewFlipper vf = vg.findViewById(R.id.vf);

		/* If we are on the sign in web view (slide 2)
		 * we do special stuff.
		 */
		if(vf.getDisplayedChild() == 1) {
			View v = siwv.getView();
			// The inner WebView is looked up by id inside the sign-in view so its own history can
			// be checked.
			WebView wv = v.findViewById(R.id.wv);

			/* Let the web view go back through its
			 * own history first.
			 */
			if(wv.canGoBack()) {
				wv.goBack();
			}

			/* Otherwise return to the slideshow.
			 */
			else {
				vf.setDisplayedChild(0);
				backArrowIV.setVisibility(View.GONE);
			}

			// Even the step back to the slideshow consumes the press, so one press never leaves
			// the screen from the web view.
			backConsumed = true;
		}

		return backConsumed;
	}

}
