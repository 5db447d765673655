/*
 * Hosts a search screen inside a UBActivity: it builds a SearchView, can pre-fill and run a search
 * from its argument string, and opens whatever entry the user picks. SearchView reports a pick by
 * sending a Message holding an IndexEntry to recLaunchHandler, which builds a Record and either
 * hands it back to the calling record screen or starts a record or exam screen. The tab index and
 * search text are saved in onSaveInstanceState and put back in onActivityCreated, which runs after
 * onCreateView has set sv. Voice recognition results reach the search field only when they are
 * passed to doActivityResult.
 */
package com.quanetix.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment  {
    /**
     * Bundle key written by newInstance and read back in onCreate; both sides must use this same
     * constant.
     */
    private static final String SEARCH_DATA_PARAM = "search_data";
    private String initSearchData=null;
    private SearchView sv;
    private boolean comingFromRecordActivity = false;

    /**
     * searchData may be null, in which case onCreateView fills in nothing and starts no search.
     */
    public static SearchFragment newInstance(String searchData) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_DATA_PARAM, searchData);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor instead of
        // newInstance, which leaves initSearchData null.
        if (getArguments()!=null) {
            initSearchData = getArguments().getString(SEARCH_DATA_PARAM);
        }
        // a record screen that opens the search marks it with the extra record, and gets the pick back
        comingFromRecordActivity = getActivity() != null && getActivity().getIntent().hasExtra(UBActivity.IntentExtraField.record.name());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout searchViewLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
        PackageManager pm=getActivity().getPackageManager();
        List<ResolveInfo> activities=pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        UBActivity ubactivity = (UBActivity) getActivity();
        // If there is no activity, an empty placeholder view is returned and sv stays null; the
        // save and restore methods check sv for null.
        if (ubactivity==null) return new View(getContext());
        sv = new SearchView(ubactivity, searchViewLL, null, recLaunchHandler);
        EditText editText = (EditText) sv.findViewById(R.id.search_et);
        UBAndroid app = (UBAndroid) ubactivity.getApplication();
        // Builds with full-text search log an analytics event and run fulltextSearchFromRecord;
        // other builds pass the same text to startSearchThread.
        if (initSearchData != null) {
            editText.setText(initSearchData, TextView.BufferType.EDITABLE);
            if (UBActivity.hasFulltextSearch()) {
                app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, editText.getText().toString(), getClass().getSimpleName(), "");
                sv.fulltextSearchFromRecord(ubactivity);
            } else {
                sv.startSearchThread(editText.getText().toString());
            }
        }
        editText.requestFocus();
        return sv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two keys must match the keys read in onActivityCreated, or the tab and text will
        // not come back after recreation.
        if (sv != null && outState != null) {
            outState.putInt("searchViewTab", sv.getCurTabIndex());
            outState.putString("searchViewETText", sv.getETText());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UBActivity ubActivity = (UBActivity)getActivity();
        // savedInstanceState is null on first creation, so the saved tab and text are restored
        // only when the fragment is recreated.
        if (ubActivity != null && sv != null && savedInstanceState != null) {
            int tabIx = savedInstanceState.getInt("searchViewTab", 0);
            String mySearch = savedInstanceState.getString("searchViewETText", "");
            sv.setCurTabIndex(ubActivity, tabIx, mySearch);
        }
    }

    /**
     * Every path returns false, so the message is never reported as handled by this callback.
     */
    private Handler recLaunchHandler= new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            UBActivity ub = (UBActivity)getActivity();
            // A pick that arrives after the fragment has left its activity is dropped.
            if (ub == null) return false;

            final IndexEntry ie = (IndexEntry) msg.obj;

            if (ie != null) {
                Context context = getContext();
                int catCode = ie.getCatCode();
                ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(context, catCode);
                Record r = Record.createRecord(context, ie.getUrl(), cat, null);
                // The search string is copied onto the record only when the entry has one.
                if (ie.getSearchString() != null) {
                    r.setSearchString(ie.getSearchString());
                }

                Intent iObj = new Intent();
                // record type 2 is an exam
                if (r.getType(context) == 2) {
                    iObj.putExtra(UBActivity.IntentExtraField.record.name(), r);
                    if(comingFromRecordActivity) {
                        iObj.putExtra(UBActivity.IntentExtraField.exam_link.name(), ie.getUrl());
                        ub.setResult(Activity.RESULT_FIRST_USER, iObj);
                        ub.finish();
                    } else {
                        iObj.setClass(ub, ExamActivity.class);
                        startActivityForResult(iObj, 0);
                    }
                } else {
                    iObj.putExtra(UBActivity.IntentExtraField.record.name(), r);
                    if(comingFromRecordActivity) {
                        ub.setResult(Activity.RESULT_FIRST_USER, iObj);
                        ub.finish();
                    } else {
                        Class c = null;
                        // if tabMode, then use IndexAndRecActivity otherwise use just RecordActivity
                        if (UBActivity.getTabMode()) {
                            c = IndexAndRecActivity.class;
                        } else {
                            c = RecordActivity.class;
                        }
                        iObj.setClass(ub, c);
                        startActivityForResult(iObj, 0);
                    }
                }
            }

            return false;
        }
    });

    /**
     * Returns true only for an OK result of the voice request. The first entry of the recognizer's
     * result list replaces the text in the search field; an empty or missing list leaves the field
     * unchanged but still returns true.
     */
    public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if (requestCode==SearchView.VOICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> voiceResults = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (voiceResults != null && voiceResults.size() > 0) {
                    EditText et=(EditText) sv.findViewById(R.id.search_et);

                    et.setText(voiceResults.get(0));
                }
                ret = true;
            }

        }

        return ret;


    }
}
