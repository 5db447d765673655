package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The MEDLINE journals (argument "medlCat", the MedlineCategory), from the server:
 * GET MEDLINE base + "journals?ck=&lt;key&gt;" gives
 * {"status":1, "journals":[{"id":"&lt;id&gt;", "name":"..", "count":&lt;citations&gt;, "latest":&lt;year&gt;}, ...]}
 * ({"status":0, "message":".."} on failure). A tap opens the journal's citations, the feed
 * getJournalFeedUrl (in MedlResultsFrag's list format), under the journal's name.
 */
public class MedlJournalsFrag extends Fragment {

    public static final String PARAM_MEDL_CAT = "medlCat";

    /** One journal of the list. */
    public static class Journal {
        public final String id, name;
        public final int count, latest;

        Journal(JSONObject jo) {
            // Missing fields read as "" and 0.
            id = jo.optString("id");
            name = jo.optString("name");
            count = jo.optInt("count");
            latest = jo.optInt("latest");
        }
    }

    private MedlineCategory mc;
    private final List<Journal> journals = new ArrayList<>();
    private BaseAdapter adapter;
    private View progress;
    private TextView emptyTV;

    public MedlJournalsFrag() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mc = getArguments().getParcelable(PARAM_MEDL_CAT);
        if (mc == null)
            mc = new MedlineCategory(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medl_journals_frag_rl, container, false);
        progress = v.findViewById(R.id.progress_wheel_rl);
        emptyTV = v.findViewById(R.id.journals_empty_tv);
        ListView lv = v.findViewById(R.id.journals_lv);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return journals.size();
            }

            @Override
            public Object getItem(int position) {
                return journals.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they change when the list is read again.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list gives one.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_journal_item_rl, parent, false);
                Journal j = journals.get(position);
                ((TextView) row.findViewById(R.id.journal_name_tv)).setText(j.name);
                ((TextView) row.findViewById(R.id.journal_count_tv)).setText(
                        parent.getContext().getResources().getQuantityString(R.plurals.medl_journal_citations, j.count, j.count, j.latest));
                return row;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index journals directly, since the list has no header rows.
                Journal j = journals.get(position);
                Activity a = getActivity();
                if (a != null)
                    UBActivity.openMedlineActivity(a, mc, null, false, false, j.name, null, getJournalFeedUrl(a, mc, j.id));
            }
        });
        // Must run after the adapter is set; initView returns early while adapter is null.
        initView(getActivity());
        return v;
    }

    public static String getJournalsUrl(Context context, MedlineCategory mc) {
        return mc.getBaseUrl() + "journals?ck=" + PropsLoader.getProperties(context).getCustomerKey();
    }

    /** The feed of a journal's citations. */
    public static String getJournalFeedUrl(Context context, MedlineCategory mc, String journalId) {
        return mc.getBaseUrl() + "journalfeed?ck=" + PropsLoader.getProperties(context).getCustomerKey()
                + "&id=" + android.net.Uri.encode(journalId);
    }

    /** Reads the journals from the server again. */
    public void initView(Activity activity) {
        if (activity == null || adapter == null)
            return;
        progress.setVisibility(View.VISIBLE);
        emptyTV.setVisibility(View.GONE);
        // The Handler takes the calling thread's looper, so showJournals runs on the UI thread.
        // msg.obj is the reply text, or null.
        PalmHelper.getWebDataInThread(getJournalsUrl(activity, mc), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                showJournals((String) msg.obj);
                return false;
            }
        }));
    }

    private void showJournals(String reply) {
        // The reply can arrive after the fragment is detached, when getString would throw.
        if (!isAdded())
            return;
        // Cleared first, so a failed reload leaves the list empty with its message.
        journals.clear();
        String message = getString(R.string.medl_journals_none);
        if (reply == null) {
            message = getString(R.string.no_connection_short_msg);
        } else {
            try {
                JSONObject jo = new JSONObject(reply);
                // A missing status or any status other than 1 shows the server's message, or the
                // "none" text.
                if (jo.optInt("status") != 1) {
                    message = jo.optString("message", message);
                } else {
                    JSONArray ja = jo.optJSONArray("journals");
                    for (int i = 0; ja != null && i < ja.length(); i++)
                        journals.add(new Journal(ja.getJSONObject(i)));
                    // Journals are marked seen only after a good reply.
                    MedlResultsFrag.markJournalsSeen(getActivity());
                }
            } catch (JSONException e) {
                message = getString(R.string.medl_results_error);
            }
        }
        adapter.notifyDataSetChanged();
        progress.setVisibility(View.GONE);
        emptyTV.setText(message);
        // The message shows only when no journal is listed.
        emptyTV.setVisibility(journals.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
