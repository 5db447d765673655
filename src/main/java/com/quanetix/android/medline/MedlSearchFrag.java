/*
 * Shows a scrolling list of search limits for either a classic or a clinical layout, lets the user
 * pick each limit's value from a single-choice dialog, and turns the picks into a SearchData of
 * parallel term and value arrays. newInstance stores the type in the arguments, onCreate reads it,
 * and onCreateView picks the adapter from it, so the type has to be in place before the view is
 * created. Each adapter's binding step records the bound limit rows and the search button, and
 * getSearchData and setSearchButtonEnabled read that state later. The static getSearchData also
 * serves openMedlActivityWithSearchStr, which passes no limits at all.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MedlSearchFrag.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MedlSearchFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MedlSearchFrag extends Fragment {
	/**
	 * onCreateView compares these names with the argument string, and any string other than
	 * "clinical" gets the classic layout.
	 */
	public static enum SearchType {
		classic,
		clinical
	};
	
	// the fragment initialization parameters
	private static final String ARG_SEARCH_TYPE = "searchType";
	
	/**
	 * Read from the arguments in onCreate and dereferenced in onCreateView, so it must be supplied
	 * through newInstance.
	 */
	private String searchType;
	private OnFragmentInteractionListener mListener;
	/**
	 * Must be set before the button row's holder is created, because ButtonViewHolder attaches its
	 * click listener only if this is non-null at construction; setting it later does not reach an
	 * existing button.
	 */
	private MedlSearchContainer msc = null;
	/**
	 * Created in onCreateView, so setSearchButtonEnabled and getSearchData can only be used after
	 * the view exists.
	 */
	private SearchLimitsAdapter sla;
	
	public MedlSearchFrag() {
		// Required empty public constructor
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param searchType The search type. It should either be 'classic' or 'clinical'.
	 * @return A new instance of fragment MedlSearchFrag.
	 */
	public static MedlSearchFrag newInstance(String searchType) {
		// The type is kept in the arguments Bundle rather than a field so that it is restored when
		// the system recreates the fragment.
		MedlSearchFrag msf = new MedlSearchFrag();
		Bundle args = new Bundle();
		args.putString(ARG_SEARCH_TYPE, searchType);
		msf.setArguments(args);
		return msf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			searchType = getArguments().getString(ARG_SEARCH_TYPE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context c = this.getContext();
		
		RecyclerView rv = new RecyclerView(c);
		RecyclerView.LayoutManager llm = new LinearLayoutManager(c);
		rv.setHasFixedSize(true);
		rv.setLayoutManager(llm);
		
		// Exact, case-sensitive match against "clinical"; for example "Clinical" falls through to
		// the classic adapter.
		if (searchType.equals(SearchType.clinical.name())) {
			sla = new ClinicalSearchLimitsAdapter();
		} else {
			// For "classic" or any other search type besides "clinical", let's use the
			// "classic" search layout.
			PropsLoader.getProperties(c);
			String creatorId = PropsLoader.getCreatorId(c);
			// A creator id of "ubnc" in any letter case adds a Journals row, which moves every
			// later classic row down by one.
			boolean isUbncVer = creatorId.equalsIgnoreCase("ubnc");
			
			sla = new ClassicSearchLimitsAdapter(isUbncVer);
		}
		
		rv.setAdapter(sla);
		
		// Log the medline view to firebase analytics
		Activity act = getActivity();
		// getActivity is null when the fragment is not attached, so the analytics event is skipped
		// then; the cast expects the application object to be a UBAndroid.
		if (act != null) {
			((UBAndroid)act.getApplication()).logFirebaseAnalyticsEvent(
					UBAndroid.AnalyticsView.medline_view, "", act.getClass().getSimpleName(), "");
		}
		return rv;
	}
	
	public void setMedlSearchContainer(MedlSearchContainer msc) {
		this.msc = msc;
	}
	
	/**
	 * Has an effect only once the adapter has bound its button row, because the button reference
	 * is captured at bind time.
	 */
	public void setSearchButtonEnabled(boolean enabled) {
		sla.setSearchButtonEnabled(enabled);
	}
	
	/**
	 * Uses only the limit rows that have been bound so far, in the order they were last bound.
	 */
	public SearchData getSearchData(String subject, String searchType) {
		return sla.getSearchData(subject, searchType);
	}
	
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener interface, otherwise attaching fails with a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Base for both layouts; it holds the limit rows and the search button that the subclasses
	 * capture in onBindViewHolder.
	 */
	private abstract class SearchLimitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Its order sets the order of the limit pairs in SearchData.
		 */
		protected ArrayList<LimitViewHolder> lvhArr = new ArrayList<LimitViewHolder>();
		protected Button searchB = null;
		
		protected SearchData getSearchData(String subject, String searchType) {
			return MedlSearchFrag.getSearchData(subject, searchType, lvhArr);
		}
		
		public void setSearchB(Button searchB) {
			this.searchB = searchB;
		}
		
		public void setSearchButtonEnabled(boolean enabled) {
			if (searchB != null) {
				searchB.setEnabled(enabled);
			}
		}
		
		/**
		 * The header text is set once at creation, which works because each header view type
		 * always carries the same string.
		 */
		public class HeaderViewHolder extends RecyclerView.ViewHolder {
			public HeaderViewHolder(TextView tv, int resID) {
				super(tv);
				tv.setText(resID);
			}
		}
		   
		public class ButtonViewHolder extends RecyclerView.ViewHolder {
			private Button b;
			public ButtonViewHolder(Button b) {
				super(b);
				this.b = b;
				b.setText(R.string.search);
				if (msc != null) {
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							msc.searchButtonClick(v);
						}
					});
				}
			}
			
			public Button getSearchButton() {
				return b;
			}
		}
	}
	
	private class ClassicSearchLimitsAdapter extends SearchLimitsAdapter {
		/**
		 * limPosJournals starts at -1 so that in the shorter layout no position ever matches the
		 * Journals branch.
		 */
		private int numListItems, limPosFullText, limPosJournals = -1, limPosLanguage, limPosSubject,
				limPosPubType, limPosPubDate, searchButtonPosition;
		
		/**
		 * Non-"ubnc" layout: 6 rows, with full text at 0, language 1, subject 2, publication type
		 * 3, date 4 and the button at 5. The "ubnc" layout inserts Journals at 1, shifts the rest
		 * by one and puts the button at 6.
		 */
		public ClassicSearchLimitsAdapter(boolean isUbncVer) {
			if (isUbncVer) {
				numListItems = 7;
				limPosFullText = 0;
				limPosJournals = 1;
				limPosLanguage = 2;
				limPosSubject = 3;
				limPosPubType = 4;
				limPosPubDate = 5;
				searchButtonPosition = 6;
			} else {
				numListItems = 6;
				limPosFullText = 0;
				limPosLanguage = 1;
				limPosSubject = 2;
				limPosPubType = 3;
				limPosPubDate = 4;
				searchButtonPosition = 5;
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			// View type 0 is the search button and 1 is a limit row; only the button position
			// yields 0.
			int type = 1;
			if (position == searchButtonPosition)
				type = 0;
			
			return type;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder rvh;
			
			if (viewType == 0) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_b, parent, false);
				rvh = new ButtonViewHolder((Button)v);
			} else {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_limit_ll, parent, false);
				
				rvh = new LimitViewHolder((LinearLayout) v);
			}
			
			return rvh;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int itemType = getItemViewType(position);
			
			if (itemType == 0) {
				// The button is captured here so that setSearchButtonEnabled can reach it later.
				setSearchB(((ButtonViewHolder)holder).getSearchButton());
			} else if (itemType == 1) {
				LimitViewHolder curLvh = (LimitViewHolder)holder;
				
				CharSequence[] choices = null;
				String[] values = null;
				
				if (position == limPosFullText) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_no_limit),
							getString(R.string.medl_choice_full_text_only),
							getString(R.string.medl_choice_free_full_text_only)};
					// Values line up with choices by index. The empty value "" splits to a single
					// element, so getSearchData emits an empty term and an empty value for "no
					// limit".
					values = new String[] { "", "FT=t", "FTFREE=t" };
					
					curLvh.setStrings(getString(R.string.medl_limit_full_text), choices, values, 0);
					
				} else if (position == limPosJournals) {
					choices = new CharSequence[] { "All", "Nursing Journals"};
						values = new String[] { "", "njournals=on" };
					
						// Starts on index 1, so "njournals=on" is selected by default, unlike the
						// other rows, which start on 0.
						curLvh.setStrings("Journals", choices, values, 1);
				} else if (position == limPosLanguage) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_all),
							getString(R.string.medl_choice_english)};
					values = new String[] { "", "language=english" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_language), choices, values, 0);
				} else if (position == limPosSubject) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_all),
							getString(R.string.medl_choice_humans_only)};
					values = new String[] { "", "mesh=human" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_subject), choices, values, 0);
				} else if (position == limPosPubType) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_all),
							getString(R.string.medl_choice_journal_article),
							getString(R.string.medl_choice_case_reports),
							getString(R.string.medl_choice_clinical_trial),
							getString(R.string.medl_choice_randomized_controlled_trial),
							getString(R.string.medl_choice_controlled_clinical_trial),
							getString(R.string.medl_choice_meta_analysis),
							getString(R.string.medl_choice_review),
							getString(R.string.medl_choice_practice_guideline),
							getString(R.string.medl_choice_systematic_review),
							getString(R.string.medl_choice_cpc),
							getString(R.string.medl_choice_editorial),
							getString(R.string.medl_choice_letter),
							getString(R.string.medl_choice_news)};
					// Index-parallel to the 14 choices above, with "+" standing for spaces in the
					// value; for example, choice 2 (case reports) yields "pubtype=Case+Reports".
					values = new String[] { "", "pubtype=Journal+Article", "pubtype=Case+Reports", 
							"pubtype=Clinical+Trial",
							"pubtype=Randomized+Controlled+Trial", "pubtype=Controlled+Clinical+Trial",
							"pubtype=Meta+Analysis",
							"pubtype=Review", "pubtype=Practice+Guideline",
							"pubtype=Systematic+Review", "pubtype=Clinical+Conference", "pubtype=Editorial", 
							"pubtype=Letter", 
							"pubtype=News"	};
					
					curLvh.setStrings(
							getString(R.string.medl_limit_pub_type), choices, values, 0);
				} else if (position == limPosPubDate) {
					choices = new CharSequence[] { 
							getString(R.string.medl_choice_no_limit),
							getString(R.string.medl_choice_30_days),
							getString(R.string.medl_choice_60_days),
							getString(R.string.medl_choice_90_days),
							getString(R.string.medl_choice_180_days),
							getString(R.string.medl_choice_1_year),
							getString(R.string.medl_choice_2_years),
							getString(R.string.medl_choice_5_years),
							getString(R.string.medl_choice_10_years) };
					// The values count days, so choosing "1 year" (index 5) yields "pubdate=365".
					values = new String[] { "", "pubdate=30", "pubdate=60",
							"pubdate=90", "pubdate=180", "pubdate=365", "pubdate=730",
							"pubdate=1825", "pubdate=3650" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_pub_date), choices, values, 0);
				}
				
				// Removing before adding keeps a recycled holder from appearing twice and moves it
				// to the end. A holder whose position matched no limit is dropped.
				lvhArr.remove(curLvh);
				if (choices != null)
					lvhArr.add(curLvh);
			}
		}
		
		@Override
		public int getItemCount() {
			return numListItems;
		}
	}
	
	/**
	 * Fixed layout of 7 rows: 0 is the filters header, 1 category, 2 emphasis, 3 the limits
	 * header, 4 full text, 5 language and 6 the search button.
	 */
	private class ClinicalSearchLimitsAdapter extends SearchLimitsAdapter {
		@Override
		public int getItemViewType(int position) {
			// Header rows are 0 and 1, the button is 2, and 3 is a limit row; only positions 0, 3
			// and 6 map to a type other than 3.
			int type = 3;
			if (position == 0)
				type = 0;
			else if (position == 3)
				type = 1;
			else if (position == 6)
				type = 2;
			
			return type;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder rvh;
			
			if (viewType == 0) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_limit_header_tv, parent, false);
				rvh = new HeaderViewHolder((TextView) v, R.string.filters);
			} else if (viewType == 1) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_limit_header_tv, parent, false);
				rvh = new HeaderViewHolder((TextView) v, R.string.limits);
			} else if (viewType == 2) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_b, parent, false);
				rvh = new ButtonViewHolder((Button)v);
			} else {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				View v = li.inflate(R.layout.medl_search_limit_ll, parent, false);
				
				rvh = new LimitViewHolder((LinearLayout) v);
			}
			
			return rvh;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int itemType = getItemViewType(position);
			
			if (itemType == 3) {
				LimitViewHolder curLvh = (LimitViewHolder)holder;
				
				CharSequence[] choices = null;
				String[] values = null;
				
				if (position == 1) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_therapy),
							getString(R.string.medl_choice_diagnosis),
							getString(R.string.medl_choice_etiology),
							getString(R.string.medl_choice_prognosis),
							getString(R.string.medl_choice_clinical_prediction_guides)};
					// No empty value here, so category and emphasis always add a pair; the default
					// index 0 gives "category=Therapy".
					values = new String[] { "category=Therapy", "category=Diagnosis", 
							"category=Etiology",
							"category=Prognosis", "category=Clinical+Prediction+Guides" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_category), choices, values, 0);
					
				} else if (position == 2) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_precision),
							getString(R.string.medl_choice_completeness)};
					values = new String[] { "emphasis=Precision", "emphasis=Completeness" };
					
					curLvh.setStrings(getString(R.string.medl_limit_emphasis), choices, values, 0);
				} else if (position == 4) {
					choices = new CharSequence[] { 
							getString(R.string.medl_choice_no_limit),
							getString(R.string.medl_choice_full_text_only),
							getString(R.string.medl_choice_free_full_text_only)};
					values = new String[] { "", "FT=t", "FTFREE=t" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_full_text), choices, values, 0);
				} else if (position == 5) {
					choices = new CharSequence[] {
							getString(R.string.medl_choice_all),
							getString(R.string.medl_choice_english)};
					values = new String[] { "", "language=english" };
					
					curLvh.setStrings(
							getString(R.string.medl_limit_language), choices, values, 0);
				}
				
				lvhArr.remove(curLvh);
				if (choices != null)
					lvhArr.add(curLvh);
				
			}
		}
		
		@Override
		public int getItemCount() {
			// Must stay at 7 to match the positions hard-coded in getItemViewType and
			// onBindViewHolder.
			return 7;
		}
	}
	
	/**
	 * One limit row: it shows the limit's name and current choice, and tapping it opens a dialog
	 * to change the choice.
	 */
	public class LimitViewHolder extends RecyclerView.ViewHolder 
			implements View.OnClickListener {
		private TextView limitNameTV;
		private TextView limitValueTV;
		private CharSequence[] choices = null;
		private String[] values = null;
		private int curChoice = 0;
		
		public LimitViewHolder(LinearLayout v) {
			super(v);
			limitNameTV = (TextView) v.findViewById(R.id.limit_name_tv);
			limitValueTV = (TextView) v.findViewById(R.id.limit_value_tv);
			v.setOnClickListener(this);
		}
		
		/**
		 * choice must be a valid index into choices, and values must be index-parallel to choices,
		 * because getValue reads values[curChoice].
		 */
		public void setStrings(String limitName, CharSequence[] choices, String[] values, int choice) {
			limitNameTV.setText(limitName);
			limitValueTV.setText(choices[choice]);
			
			this.choices = choices;
			this.values = values;
			curChoice = choice;
		}
		
		public void setChoice(int choice) {
			curChoice = choice;
			limitValueTV.setText(choices[choice]);
		}
		
		@Override
		public void onClick(View view) {
			// getContext here is the enclosing fragment's context, reachable because this is an
			// inner class.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			// The current choice is shown checked, and picking any item updates the row and closes
			// the dialog at once, with no confirm button.
			builder.setSingleChoiceItems(choices, curChoice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					setChoice(i);
					dialogInterface.dismiss();
				}
			});
			builder.setTitle(limitNameTV.getText());
			builder.create().show();
		}
		
		public String getName() {
			return limitNameTV.getText().toString();
		}
		
		// returns the value associated with the current choice
		public String getValue() {
			if (values != null) {
				String v = values[curChoice];
				if (v != null) {
					return v;
				}
			}
			
			return null;
		}
	}
	
	// Builds the search terms and values: the search type, the query, then one "name=value" pair per limit
	public static SearchData getSearchData(String subject, String searchType, ArrayList<LimitViewHolder> lvhArr) {
		// A null list counts as no limits, so ("aspirin", "M", null) gives terms [st, keywords]
		// and values [M, aspirin].
		if (lvhArr == null) {
			lvhArr = new ArrayList<LimitViewHolder>();
		}
		
		int size = lvhArr.size();
		String[] searchTerms = new String[size + 2];
		String[] searchValues = new String[size + 2];
		
		searchTerms[0] = "st";
		searchValues[0] = searchType;
		
		// Only the type "C" sends the query as "subject"; every other type sends it as "keywords".
		searchTerms[1] = (searchType.equals("C")) ? "subject" : "keywords";
		searchValues[1] = subject;
		
		for (int i = 2; i < searchTerms.length; i++) {
			LimitViewHolder curLvh = lvhArr.get(i - 2);
			if (curLvh != null) {
				if (curLvh.getValue() != null) {
					// "pubtype=Journal+Article" splits into term "pubtype" and value
					// "Journal+Article". A value with no "=" or with more than one gives an empty
					// term and value.
					String[] nameValueStrArr = curLvh.getValue().split("=");
					searchTerms[i] = nameValueStrArr.length == 2 ? nameValueStrArr[0] : "";
					searchValues[i] = nameValueStrArr.length == 2 ? nameValueStrArr[1] : "";
				}
			}
		}
		
		return new SearchData(searchTerms, searchValues, 0);
	}
	
	public static void openMedlActivityWithSearchStr(Activity medlineSearchActivity, String str) {
		// Opens a search only when the Medline category reports itself enabled, using the classic
		// type "M" and no limits.
		final MedlineCategory mCatMedline = new MedlineCategory(medlineSearchActivity);
		
		if (mCatMedline.getMedlineEnabled()) {
			SearchData searchData = MedlSearchFrag.getSearchData(str, "M", null);
			if (searchData != null)
				UBActivity.openMedlineActivity(medlineSearchActivity, mCatMedline, searchData);
		}
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
