/*
 * Shows the drug interaction list sorted by significance, loading it in the background while a
 * progress bar is shown. onCreateView inflates the layout and calls refresh, which hides the list
 * and asks an InteractionListAdapter to reload with postThreadUIHandler as its completion handler.
 * When the load finishes, that handler reads the interactions record code from category 602 and
 * shows the list. It then installs a click listener that opens a record for the tapped item,
 * unless its severity is "N". The opened screen's result returns through onActivityResult and goes
 * to the host activity through mCallback, which onAttach sets.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

public class InteractionSignificanceFragment extends Fragment {

    /**
     * This is a separate declaration from the one in InteractionNameFragment, so a host showing
     * both fragments must implement each interface.
     */
    public interface InteractionSelectedListener {
        public void onInteractionSelected(int position);
    }
    public InteractionSelectedListener mCallback;

    private final String TAG = "IntSignificanceFragment";
    private InteractionListAdapter interactionListAdapter = null;
    private ListView significanceLV;
    private ProgressBar progressBar;
    private RelativeLayout significanceRL;



    /**
     * Runs after the adapter's threaded refresh completes, and relies on progressBar and
     * significanceLV already being set by onCreateView.
     */
    private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message arg0) {
            progressBar.setVisibility(View.GONE);
            significanceLV.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            // The code is read once for each completion message and captured by the click listener
            // below, so every click uses the value read at load time.
            String interactionsCode = CategoriesDB.getCategoriesDB(activity).getCategory(activity, 602).getProperty(activity, PropsLoader.Property.interactionskey.name());
            significanceLV.setAdapter(interactionListAdapter);
            significanceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                    DrugInteractionItem item = (DrugInteractionItem) interactionListAdapter.getItem(arg2);
                    // If the property is not numeric, the error is logged and destination stays 0.
                    int destination = 0;
                    try {
                        destination = Integer.parseInt(interactionsCode);
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "InteractionSignificanceFragment.onItemClick() -> " + nfe.getMessage());
                    }
                    // Significance header rows open the interactions record parsed above, while
                    // every other row opens its own code. For example, a header row with property
                    // "17" opens record 17.
                    if (item.getType() != DrugInteractionItem.Type.SIG_HEADER_ITEM) {
                        destination = item.getCode();
                    }
                    String severityVal = item.getSeverity();
                    // Rows whose severity is "N", in any case, do nothing when tapped.
                    if (!severityVal.equalsIgnoreCase("N")) {
                        RecordUrl url = new RecordUrl(destination, 0);
                        IndexRecord irec = new IndexRecord(url, null);
                        // Both branches differ only in the target screen: the combined
                        // index-and-record screen in tab mode, the record-only screen otherwise.
                        if (UBActivity.getTabMode()) {
                            Intent recordIntent = new Intent();
                            recordIntent.setClass(activity, IndexAndRecActivity.class);
                            recordIntent.putExtra(UBActivity.IntentExtraField.record.name(), irec);
                            // The fragment's startActivityForResult sends the result back to this
                            // fragment's onActivityResult.
                            startActivityForResult(recordIntent, 0);
                        } else {
                            Intent recordIntent = new Intent();
                            recordIntent.setClass(activity, RecordActivity.class);
                            recordIntent.putExtra(UBActivity.IntentExtraField.record.name(), irec);
                            startActivityForResult(recordIntent, 0);
                        }
                    }
                }
            });
            // Returning false lets the Handler's own handleMessage run, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    /**
     * Passed to the adapter as its list handler, and it consumes every message without acting on
     * it.
     */
    private Handler drugListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message arg0) {
                return true;
        }
    });

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        significanceRL = (RelativeLayout)inflater.inflate(R.layout.interactions_significance_fragment, null);
        progressBar = significanceRL.findViewById(R.id.pb);
        significanceLV = significanceRL.findViewById(R.id.interactions_lv);
        significanceLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
        // Divider height is in pixels.
        significanceLV.setDividerHeight(3);
        significanceLV.requestFocus();
        // Loading begins once the views exist, so refresh must not be called before onCreateView.
        refresh();
        return significanceRL;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that the host activity implements the interface we need
        try {
            mCallback = (InteractionSelectedListener) activity;
        } catch (Exception cce) {
            throw new RuntimeException(activity.toString()
                    + " must implement InteractionSelectedListener");
        }
    }

    /**
     * The list and warning banner stay hidden until postThreadUIHandler shows the list, and only
     * refreshWithSingle shows the banner.
     */
    public void refresh() {
        progressBar.setVisibility(View.VISIBLE);
        significanceLV.setVisibility(View.GONE);
        significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE);
        // The adapter is built lazily once and reused for later refreshes.
        if (interactionListAdapter == null) {
            interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
        }
        interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.SIGNIFICANCE, postThreadUIHandler);
    }


    /**
     * Reveals the warning banner and adds one drug through the adapter, reporting through the
     * caller's handlers.
     */
    public void refreshWithSingle(Drug drug, Handler postSingeAddHandler, Handler backgroundSingleThreadHander) {
        significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);
        if (interactionListAdapter == null) {
            interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
        }
        interactionListAdapter.refreshWithSingleThreaded(drug, InteractionListAdapter.Sort.SIGNIFICANCE, postSingeAddHandler, backgroundSingleThreadHander);
    }

//TODO also implemented in InteractionNameFragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }
        // Missing data or extras send 0 to the host. A go_home extra outside tab mode sends -1.
        // Any other case sends nothing.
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
        // Selects the first row after header views, scrolling the list back to its start.
        significanceLV.setSelectionAfterHeaderView();
    }
}
