package com.quanetix.android.dif;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.quanetix.android.R;

/**
 * The two tabs of the drug page, "All drugs" and "Selected drugs" (DIFDrugsView.ALL_DRUGS_TAB_POS
 * and SELECTED_DRUGS_TAB_POS), as fragments of the activity's FragmentManager: each page is added
 * once under a tag made from the pager's id and its position, and detached and attached again as
 * the pager needs it, so a restored activity finds its pages again.
 */
public class DIFFragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private final DIFActivity activity;
	private FragmentTransaction curTransaction = null;
	private Fragment currentPrimaryItem = null;
	private DIFAllDrugsFragment allDrugsFragment = null;
	private DIFSelectedDrugsFragment selectedDrugsFragment = null;

	public DIFFragmentPagerAdapter(FragmentManager fragmentManager, DIFActivity activity) {
		this.fragmentManager = fragmentManager;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(position == DIFDrugsView.ALL_DRUGS_TAB_POS ? R.string.dif_all_drugs : R.string.dif_selected_drugs);
	}

	private Fragment newPage(int position) {
		return position == DIFDrugsView.ALL_DRUGS_TAB_POS ? new DIFAllDrugsFragment() : new DIFSelectedDrugsFragment();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		// The tags and the container both use the pager's id; without an id, the pages could not
		// be found again.
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("the pager of DIFFragmentPagerAdapter needs an id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();
		// A fragment restored under this tag is attached again instead of being created a second
		// time.
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			curTransaction.attach(fragment);
		} else {
			fragment = newPage(position);
			curTransaction.add(container.getId(), fragment, tag);
		}
		// Pages other than the current one start with menu and visibility hint off; setPrimaryItem
		// turns them on.
		if (fragment != currentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		// Remembered so the refresh methods reach the live fragment, including one restored by the
		// manager.
		if (fragment instanceof DIFAllDrugsFragment)
			allDrugsFragment = (DIFAllDrugsFragment) fragment;
		else
			selectedDrugsFragment = (DIFSelectedDrugsFragment) fragment;
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();
		// Detached, not removed: the fragment and its state stay in the manager for the next
		// instantiateItem.
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// Does not throw when the activity's state is already saved. Running the transaction
			// at once gives the fragments their views before the pager calls isViewFromObject.
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page's view is its fragment's view, which exists only after the transaction has run.
		return ((Fragment) object).getView() == view;
	}

	/** Reloads the "Selected drugs" tab. */
	public void refreshSelected() {
		if (selectedDrugsFragment != null)
			selectedDrugsFragment.refresh();
	}

	/** Reloads the "All drugs" tab. */
	public void refreshAll() {
		if (allDrugsFragment != null)
			allDrugsFragment.refresh();
	}

	/** Empties the search text of the "All drugs" tab, which lists every drug again. */
	public void clearAndResetFindDrugsList() {
		if (allDrugsFragment != null)
			allDrugsFragment.clearSearch();
	}
}
