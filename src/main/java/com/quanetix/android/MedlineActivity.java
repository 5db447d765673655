/*
 * Hosts the literature search screen. onCreate reads the category from the intent extras and
 * checks isMedlApp to learn whether this is the standalone app. In the standalone app with no
 * stored customer key it shows a sign-in flow first, and when that flow finishes it calls
 * initContent. Otherwise it calls initContent at once. In standalone mode initContent starts a
 * background profile fetch, which is followed by favorites and then notes syncs, and it builds the
 * search container through a Handler after the splash. Bottom-tab messages set two menu flags and
 * then invalidate the menu so onCreateOptionsMenu reapplies them.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

public class MedlineActivity extends UBActivity implements MedlSearchFrag.OnFragmentInteractionListener {

	public static final String TAG = "UB_MedlineActivity";

	/**
	 * Category passed in the intent extras; it stays null when there are no extras, and the info
	 * action then does nothing.
	 */
	private MedlineCategory mc = null;
	/**
	 * Set once in onCreate; it decides between sign-in and content, whether a splash and syncs
	 * run, and which layout is inflated.
	 */
	private boolean isPrimeStandalone = false;

	/**
	 * Non-null only while the sign-in screen is shown; onKeyDown routes Back to it, and the
	 * sign-in handler clears it.
	 */
	private MedlSignIn msi = null;
	/**
	 * Null until setUpSearchContainer runs, so onConfigurationChanged and activityResult must
	 * check it.
	 */
	private MedlSearchContainer msc = null;

	public static final int SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM = 2;
	public static final int SUBMIT_HANDLER_FLAG_UPDATE_RESULT_FAVORITES = 3;

	/**
	 * Starts true so the info item stays hidden until the search container exists;
	 * onCreateOptionsMenu reads it.
	 */
	private boolean hideInfoButton = true;
	/**
	 * Picks the page the tips dialog loads: "citationkey" when true, "medl_searchtips" when false.
	 */
	private boolean infoButtonCitationKey = false;

	/**
	 * When true, onCreate writes PRELAUNCH_TEST_KEY into the stored properties and saves it, so
	 * the key check passes and sign-in is skipped.
	 */
	private boolean TEST_PRELAUNCH_FOR_MEDL = false;
	private String PRELAUNCH_TEST_KEY = "CUSTOMER_KEY_PLACEHOLDER";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras nothing is built and no content view is set.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mc = (MedlineCategory) extras.get(IntentExtraField.category.name());
			isPrimeStandalone = isMedlApp(this);
			PropsLoader pl = PropsLoader.getProperties(this);

			String customerKey = null;
			if (TEST_PRELAUNCH_FOR_MEDL) {
				pl.setProperty(PropsLoader.Property.customer_key, PRELAUNCH_TEST_KEY);
				pl.save(this);
				customerKey = PRELAUNCH_TEST_KEY;
			} else customerKey = PropsLoader.getProperties(this).getCustomerKey();
			// Sign-in needs both the standalone app and a null or empty key. With a key of "" in
			// the standalone app, sign-in is shown. Outside the standalone app the content is
			// built even when no key is stored.
			if (isPrimeStandalone && (customerKey == null || customerKey.length() == 0))
				setUpPrimeSignIn();   // if no customer_key, go the route of prime signin.
			else
				initContent(true); // build frag (if free or non-prime full version)
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so statistics are sent each time the screen becomes visible.
		startRoutine(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isPrimeStandalone) {
			if (msi != null) { // we are in prime signin mode
				// A true result means the sign-in flow used Back to go to its previous step;
				// otherwise the default Back handling runs.
				if (msi.goBack()) return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_info:
				if (mc != null) showTipsDialog(this, mc, "Prime Search Tips", (infoButtonCitationKey ? "citationkey" : "medl_searchtips"));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.medl_menu, menu);
		MenuItem infoButton = menu.findItem(R.id.action_info);
		// Reapplied each time invalidateOptionsMenu rebuilds the menu.
		infoButton.setVisible(!hideInfoButton);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only once the search container exists, so rotation during sign-in is ignored here.
		if (msc != null) msc.setUpBrowseSquareSizes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		comingBack = true;
		// A true result stops here without calling super.
		if (activityResult(this, msc, data)) return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
		// callback from MedlSearchFrag; nothing to do here
	}

	private void setUpPrimeSignIn() {
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.prime_sign_in_slideshow_ll, null);
		setContentView(vg);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		msi = new MedlSignIn(vg);
		// Runs when the sign-in flow posts its message. It clears msi first, so Back is no longer
		// sent to the finished sign-in. It then builds the content without a splash.
		msi.setup(this, this.getSupportFragmentManager(), new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				msi = null;
				initContent(false); // don't use splash
				return false;
			}
		}));
	}

	private void initContent(boolean useSplash) {
		if (isPrimeStandalone) {
			// Starts the background profile and sync work before the container is built, so it
			// runs alongside the splash.
			contactServerAndSync(this);
			Handler initHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					setUpSearchContainer();
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
					return false;
				}
			});
			// With a splash the container is built after splashScreen.getDuration() milliseconds.
			// Without one the message is still posted, so the build runs after initContent
			// returns.
			if (useSplash) {
				splashScreen.setContent(this);
				// build the search container once the splash has been shown
				initHandler.sendEmptyMessageDelayed(0, splashScreen.getDuration());
			} else initHandler.sendEmptyMessage(0);
		} else setUpSearchContainer(); // no splash outside the standalone app
		invalidateOptionsMenu();
	}

	private void setUpSearchContainer() {
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate((isPrimeStandalone ? R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl), null);
		setContentView(vg);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		msc = new MedlSearchContainer(vg);
		msc.setup(this, this.getSupportFragmentManager(), mc, isPrimeStandalone);
		// The first tab shows the info button with the search tips page until a tab message
		// changes it.
		hideInfoButton = false;
		infoButtonCitationKey = false;
		msc.setBottomTabButtonHandler(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// msg.what is matched against PrimeTab ordinals. The browse and profile tabs hide
				// the button. The foru tab shows it with the citation key page. Any other value
				// shows it with the search tips page. For example, msg.what equal to
				// foru.ordinal() gives hideInfoButton false and infoButtonCitationKey true.
				boolean browse = msg.what == MedlSearchContainer.PrimeTab.browse.ordinal();
				boolean foru = msg.what == MedlSearchContainer.PrimeTab.foru.ordinal();
				boolean profile = msg.what == MedlSearchContainer.PrimeTab.profile.ordinal();
				hideInfoButton = browse || profile;
				infoButtonCitationKey = foru;
				invalidateOptionsMenu();
				return false;
			}
		}));
	}

	/**
	 * Each call starts a new thread that reads the base URL, customer key and creator ID and sends
	 * statistics; nothing is reported back to the caller.
	 */
	public static void startRoutine(final UBActivity activity) {
		// send stats to server
		new Thread(new Runnable() {
			@Override
			public void run() {
				PropsLoader pl = PropsLoader.getProperties(activity);
				String baseUrl = pl.getBaseUrl(activity);
				String customerKey = pl.getCustomerKey();
				String creatorId = PropsLoader.getCreatorId(activity);
				Statistics stats = new Statistics();
				stats.send(activity, baseUrl, customerKey, creatorId, getNAOForStats(activity));
			}
		}).start();
	}

	public static void contactServerAndSync(final UBActivity activity) {
		// This handler is built on the calling thread, so the syncs are started on that thread.
		// Favorites sync first, its callback starts the notes sync, and the last callback does
		// nothing.
		final Handler postProfileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
				SyncFavorites sf = SyncFavorites.getSyncFavorites(activity);
				sf.sync(true, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        SyncNotes sn = SyncNotes.getSyncNotes(activity);
                        sn.sync(true, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                return false;
                            }
                        }));
                        return false;
                    }
                }));
				return false;
            }
        });
		// Background thread: it gets the messaging token and registers it, then loads profile
		// data. Only after that does it signal postProfileHandler, so the syncs always follow the
		// profile fetch.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String fcmToken = FirebaseInstanceId.getInstance().getToken();
				GCM.registerWithServer(activity.getApplicationContext(), fcmToken);
				PropsLoader pl = PropsLoader.getProperties(activity);
				String customerKey = pl.getCustomerKey();
				Profile p = new Profile(activity, customerKey);
				String baseUrl = pl.getBaseUrl(activity);
				p.getProfileDataFromWeb(activity, baseUrl);
				postProfileHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	// canonical statics

	public static boolean activityResult(UBActivity activity, MedlSearchContainer msc, Intent data) {
		// Prime views are refreshed on every result, whatever the request.
		if (msc != null) msc.updatePrimeViews();
		Bundle extras = null;
		if (data != null) extras = data.getExtras();
		// A go_home extra returns true only from the home activity. Elsewhere it returns false, so
		// the caller continues with its default handling.
		if (extras != null && extras.getString(IntentExtraField.go_home.name()) != null) {
			if (activity.getIsHomeActivity()) return true; // stop at first home in stack
		}
		return false;
	}

	public static void showTipsDialog(Activity activity, MedlineCategory medlCat, String title, String keyword) {
		if (activity == null) return;
		// The keyword is appended directly to the category base URL. medlCat must be non-null;
		// only a null activity is checked.
		String url = medlCat.getBaseUrl() + keyword;
		Dialog tipsDialog = new Dialog(activity, R.style.large_dialog_style);
		InAppWebView iawv = new InAppWebView(activity, url, null);
		tipsDialog.setTitle(title);
		tipsDialog.setContentView(iawv.getView());
		tipsDialog.show();
	}

}
