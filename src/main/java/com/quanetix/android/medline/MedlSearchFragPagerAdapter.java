/*
 * Provides a two-page pager whose page 1 is the clinical search and whose other position is the
 * classic search, and hands each page the shared container. It keeps references to the live
 * fragments so that button state and search-data requests reach the pages.
 */
package com.quanetix.android.medline;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MedlSearchFragPagerAdapter extends FragmentPagerAdapter {
	
	private MedlSearchFrag msfClassicRef = null;
	private MedlSearchFrag msfClinicalRef = null;
	private MedlSearchContainer msc;
	
	public MedlSearchFragPagerAdapter(FragmentManager fm, MedlSearchContainer msc) {
		super(fm);
		this.msc = msc;
	}
	
	// this is used when the fragment has to be created
	@Override
	public Fragment getItem(int position) {
		MedlSearchFrag msf;
		if (position != 1) {
			msf = MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.classic.name());
		} else {
			msf = MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.clinical.name());
		}
		msf.setMedlSearchContainer(msc);
		
		return msf;
	}
	
	// keeps a reference to the fragment for each page
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The FragmentManager may hand back an existing fragment here without calling getItem, so
		// the references and the container are set on every call.
		MedlSearchFrag retObj = (MedlSearchFrag)super.instantiateItem(container, position);
		
		if (position != 1)
			msfClassicRef = retObj;
		else
			msfClinicalRef = retObj;
		
		retObj.setMedlSearchContainer(msc);
		
		return retObj;
	}
	
	public void setSearchButtonEnabled(boolean enabled) {
		if (msfClassicRef != null)
			msfClassicRef.setSearchButtonEnabled(enabled);
		if (msfClinicalRef != null)
			msfClinicalRef.setSearchButtonEnabled(enabled);
	}
	
	/**
	 * Expects that page's fragment to be instantiated with its view created; "M" sends the query
	 * as keywords and "C" as subject.
	 */
	public SearchData getSearchData(int posInSearchViewPager, String newStrQuery) {
		if (posInSearchViewPager != 1) {
			return msfClassicRef.getSearchData(newStrQuery, "M");
		} else {
			return msfClinicalRef.getSearchData(newStrQuery, "C");
		}
	}
	
	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence cs = "Clinical";
		if (position != 1) {
			cs = "Classic";
		} 
		return cs;
	}
}
