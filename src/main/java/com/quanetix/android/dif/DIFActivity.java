package com.quanetix.android.dif;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * The drug-interaction finder of a drug-interaction category (extra dif_category): the user picks
 * drugs and sees the interactions, additive effects and duplicates among them (DIFView's pages).
 * A tapped interaction opens its monograph; coming back from it with go_home (phone) leaves for
 * the home screen.
 */
public class DIFActivity extends UBActivity implements InteractionNameFragment.InteractionSelectedListener,
		InteractionSignificanceFragment.InteractionSelectedListener {

	private static final String NAME_FRAGMENT_TAG = "dif_by_name";
	private static final String SIGNIFICANCE_FRAGMENT_TAG = "dif_by_significance";
	private static final String PAGE_KEY = "dif_page";

	// the long salt names of the content and the short forms shown in their place
	private static final String[][] DRUG_REPLACES = {
			{" hydrochloride", " HCl"}, {" hydrobromide", " HBr"}, {"&amp;", "&"}
	};

	private DrugInteractionsCategory dic;
	private DIFView difView;
	private InteractionNameFragment nameFragment;
	private InteractionSignificanceFragment significanceFragment;
	private int bannerRequests;

	/** A drug name or list of generics as shown: the content's salt names shortened. */
	public static String drugReplaces(String text) {
		if (text == null)
			return null;
		for (String[] r : DRUG_REPLACES)
			text = text.replace(r[0], r[1]);
		return text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		dic = extras == null ? null : (DrugInteractionsCategory) extras.getParcelable(IntentExtraField.dif_category.name());
		if (dic == null) {
			finish();
			return;
		}
		// the selections live in one database for the whole app
		DIFSelectedDB.getInstance(getApplicationContext());
		DIFDB.getInstance(this).setCategory(dic);

		difView = new DIFView(this, dic);
		setContentView(difView);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getFragmentManager();
		nameFragment = (InteractionNameFragment) fm.findFragmentByTag(NAME_FRAGMENT_TAG);
		significanceFragment = (InteractionSignificanceFragment) fm.findFragmentByTag(SIGNIFICANCE_FRAGMENT_TAG);
		if (nameFragment == null || significanceFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			if (nameFragment == null) {
				nameFragment = new InteractionNameFragment();
				ft.add(R.id.dif_name_fl, nameFragment, NAME_FRAGMENT_TAG);
			}
			if (significanceFragment == null) {
				significanceFragment = new InteractionSignificanceFragment();
				ft.add(R.id.dif_significance_fl, significanceFragment, SIGNIFICANCE_FRAGMENT_TAG);
			}
			ft.commit();
		}

		int page = savedInstanceState == null ? DIFView.DRUGS_PAGE : savedInstanceState.getInt(PAGE_KEY, DIFView.DRUGS_PAGE);
		difView.setDisplayedChild(page);
		updateActionBar(page);
		refreshBanner();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (difView != null)
			outState.putInt(PAGE_KEY, difView.getDisplayedChild());
	}

	public InteractionNameFragment getInteractionNameFragment() {
		return nameFragment;
	}

	public InteractionSignificanceFragment getInteractionSignificanceFragment() {
		return significanceFragment;
	}

	/** The action bar for page (DIFView's pages): the category's name on the drugs page, else the page's. */
	public void updateActionBar(int page) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (page == DIFView.INTERACTIONS_PAGE)
				actionBar.setTitle(R.string.dif_interactions_title);
			else if (page == DIFView.EFFECTS_DUPES_PAGE)
				actionBar.setTitle(R.string.dif_effects_dupes_title);
			else
				actionBar.setTitle(dic.getName());
		}
		invalidateOptionsMenu();
	}

	/** Shows page with fresh content. */
	public void showPage(int page) {
		UBAndroid application = (UBAndroid) getApplication();
		if (page == DIFView.INTERACTIONS_PAGE) {
			difView.refreshInterations();
			application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view, "", getClass().getSimpleName(), "");
		} else if (page == DIFView.EFFECTS_DUPES_PAGE) {
			difView.refreshEffectsDupes();
			application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view, "", getClass().getSimpleName(), "");
		} else {
			difView.getDrugsView().refreshBothDrugLists();
			refreshBanner();
		}
		difView.setDisplayedChild(page);
		updateActionBar(page);
	}

	/** The interactions page with drug's interactions with the other selected drugs only. */
	public void showInteractionsOf(Drug drug) {
		difView.refreshInteractionsOf(drug);
		difView.setDisplayedChild(DIFView.INTERACTIONS_PAGE);
		updateActionBar(DIFView.INTERACTIONS_PAGE);
	}

	/** After a drug was selected or removed: both drug lists, the badge and the summary banner. */
	public void onSelectionChanged() {
		difView.getDrugsView().refreshBothDrugLists();
		refreshBanner();
	}

	/** Counts the selected drugs and what they give, then updates the banner and the page summaries. */
	public void refreshBanner() {
		final int request = ++bannerRequests;
		DIFDB.getBannerData(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (isFinishing() || request != bannerRequests)
					return true;
				difView.getDrugsView().updateBanner(dic, msg);
				difView.setInteractionsCount(msg.getData().getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name()));
				return true;
			}
		}), this);
	}

	/**
	 * Back from an interaction's monograph: -1 asks for the home screen; anything else leaves the
	 * finder as it is, with the counts brought up to date.
	 */
	@Override
	public void onInteractionSelected(int position) {
		if (position == -1)
			goHome(this);
		else
			refreshBanner();
	}

	@Override
	public void onBackPressed() {
		if (difView != null && difView.getDisplayedChild() != DIFView.DRUGS_PAGE)
			showPage(DIFView.DRUGS_PAGE);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.dif_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int page = difView == null ? DIFView.DRUGS_PAGE : difView.getDisplayedChild();
		menu.findItem(R.id.action_dif_interactions).setVisible(page != DIFView.INTERACTIONS_PAGE);
		menu.findItem(R.id.action_dif_effects).setVisible(page != DIFView.EFFECTS_DUPES_PAGE);
		menu.findItem(R.id.action_dif_clear).setVisible(page == DIFView.DRUGS_PAGE);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.action_dif_interactions) {
			showPage(DIFView.INTERACTIONS_PAGE);
			return true;
		} else if (id == R.id.action_dif_effects) {
			showPage(DIFView.EFFECTS_DUPES_PAGE);
			return true;
		} else if (id == R.id.action_dif_clear) {
			DIFSelectedDB.getInstance(this).removeAllDrugs();
			difView.getDrugsView().clearAndResetFindDrugsList();
			onSelectionChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
