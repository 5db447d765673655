package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

/**
 * The About tab of the MEDLINE-only app: the app's name and version, whether the account is
 * signed in, the help pages (search tips, citation key, citation graph help) and a button that
 * syncs the favorites and notes with the server now.
 */
public class MedlProfileFrag extends Fragment {

    public MedlProfileFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medl_profile_frag_ll, container, false);
        final Activity activity = getActivity();

        TextView versionTV = v.findViewById(R.id.profile_version_tv);
        versionTV.setText(getString(R.string.medl_profile_version, UBActivity.getBuildString(activity)));
        String ck = PropsLoader.getProperties(activity).getCustomerKey();
        TextView accountTV = v.findViewById(R.id.profile_account_tv);
        // A null or empty customer key counts as signed out.
        accountTV.setText(ck == null || ck.length() == 0 ? R.string.medl_profile_signed_out : R.string.medl_profile_signed_in);

        setUpHelp(v, R.id.profile_search_tips_b, R.string.medl_help_search_tips, "medl_searchtips");
        setUpHelp(v, R.id.profile_citation_key_b, R.string.medl_help_citation_key, "citationkey");
        setUpHelp(v, R.id.profile_graph_help_b, R.string.medl_help_graph, "graph-help");

        final Button syncB = v.findViewById(R.id.profile_sync_b);
        syncB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until both syncs have replied, so a second tap cannot
                // start another pair of syncs while one is running.
                syncB.setEnabled(false);
                SyncFavorites.getSyncFavorites(activity).sync(false, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Notes sync starts only after the favorites sync replies, so the two run
                        // one after the other, never at once.
                        SyncNotes.getSyncNotes(activity).sync(false, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The button is re-enabled even when the fragment has been
                                // detached; only the toast needs the fragment to still be added.
                                syncB.setEnabled(true);
                                if (isAdded())
                                    Toast.makeText(activity, R.string.medl_profile_synced, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }));
                        return false;
                    }
                }));
            }
        });
        return v;
    }

    private void setUpHelp(View v, int buttonId, final int titleId, final String page) {
        v.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // The fragment can be detached when the tap arrives, and then no dialog is shown.
                if (activity != null)
                    MedlineActivity.showTipsDialog(activity, new MedlineCategory(activity), getString(titleId), page);
            }
        });
    }
}
