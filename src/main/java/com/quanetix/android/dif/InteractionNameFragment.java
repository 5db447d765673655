/*
 * Shows the drug interaction list sorted by name, loading it in the background while a progress
 * bar is shown. onCreateView inflates the layout and calls refresh, which hides the list and asks
 * an InteractionListAdapter to reload with postThreadUIHandler as its completion handler. When
 * that handler runs, it swaps the progress bar for the list, attaches the adapter and installs a
 * click listener that opens a record screen for the tapped item. The result of that screen comes
 * back through onActivityResult and is passed to the host activity through mCallback, which
 * onAttach sets.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class InteractionNameFragment extends Fragment {

    /**
     * The host activity must implement this nested interface, and onAttach enforces that.
     * onActivityResult below passes 0 or -1 as the position, not a list index.
     */
    public interface InteractionSelectedListener {
        public void onInteractionSelected(int position);
    }
    public InteractionSelectedListener mCallback;

    private InteractionListAdapter interactionListAdapter = null;
    private ListView nameLV;
    private ProgressBar progressBar;
    private RelativeLayout significanceRL = null;


    /**
     * Runs once the adapter's threaded refresh posts to it, and it assumes onCreateView has
     * already set progressBar and nameLV.
     */
    private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message arg0) {
            progressBar.setVisibility(View.GONE);
            nameLV.setVisibility(View.VISIBLE);
            nameLV.setAdapter(interactionListAdapter);
            nameLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                    // arg2 is the tapped row's index in the adapter, and the item's code becomes
                    // the record to open.
                    DrugInteractionItem item = (DrugInteractionItem)interactionListAdapter.getItem(arg2);
                    int destination = item.getCode();
                    RecordUrl url = new RecordUrl(destination, 0);
                    IndexRecord irec = new IndexRecord(url, null);
                    Intent recordIntent = new Intent();
                    // Tab mode opens the combined index-and-record screen, and otherwise the
                    // record-only screen is used.
                    if (UBActivity.getTabMode()) {
                        recordIntent.setClass(getActivity(), IndexAndRecActivity.class);
                    } else {
                        recordIntent.setClass(getActivity(), RecordActivity.class);
                    }
                    recordIntent.putExtra(UBActivity.IntentExtraField.record.name(), irec);
                    // Because this uses the fragment's startActivityForResult, the result is
                    // delivered to this fragment's onActivityResult below.
                    startActivityForResult(recordIntent, 0);
                }
            });
            // Returning false lets the Handler's own handleMessage run afterwards, which does
            // nothing for a plain Handler.
            return false;
        }
    });

    /**
     * Given to the adapter as its list handler, and it consumes every message without acting on
     * it.
     */
    private Handler drugListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message arg0) {
                return true;
        }
    });


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        significanceRL = (RelativeLayout)inflater.inflate(R.layout.interactions_significance_fragment, null);
        progressBar = significanceRL.findViewById(R.id.pb);
        nameLV = significanceRL.findViewById(R.id.interactions_lv);
        nameLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
        // Divider height is in pixels.
        nameLV.setDividerHeight(3);
        nameLV.requestFocus();
        // Loading starts as soon as the views exist, so refresh must never run before this point
        // or its view fields are still null.
        this.refresh();
        return significanceRL;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity.
            mCallback = (InteractionSelectedListener) activity;
        } catch (Exception cce) {
            throw new RuntimeException(activity.toString()
                    + " must implement InteractionSelectedListener");
        }
    }


    /**
     * The list and warning banner stay hidden until postThreadUIHandler shows the list again, and
     * the banner stays hidden because only refreshWithSingle reveals it.
     */
    public void refresh() {
        progressBar.setVisibility(View.VISIBLE);
        nameLV.setVisibility(View.GONE);
        significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE);
        // The adapter is created once and reused across later refreshes and single-drug additions.
        if (interactionListAdapter == null) {
            interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
        }
        if (interactionListAdapter != null) {
            interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.NAME, postThreadUIHandler);
        }
    }


    /**
     * Shows the warning banner and adds one drug through the adapter, with the caller's handlers
     * receiving the background and completion messages.
     */
    public void refreshWithSingle(Drug drug, Handler postSingeAddHandler, Handler backgroundSingleThreadHander) {
        significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);
        if (interactionListAdapter == null) {
            interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
        }
        interactionListAdapter.refreshWithSingleThreaded(drug, InteractionListAdapter.Sort.NAME, postSingeAddHandler, backgroundSingleThreadHander);
    }


//TODO also implemented in InteractionSignificanceFragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }
        // With no data or no extras the host gets 0. With a go_home extra outside tab mode it gets
        // -1. Extras without go_home, or any result in tab mode, send nothing.
        if (extras != null) {
            String goHome = extras.getString(UBActivity.IntentExtraField.go_home.name());
            if (null != goHome && !UBActivity.getTabMode()) {
                mCallback.onInteractionSelected(-1);
            }
        } else {
            mCallback.onInteractionSelected(0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void scrollToTop() {
        // Selects the first row after any header views, which brings the list back to its start.
        nameLV.setSelectionAfterHeaderView();
    }


}
