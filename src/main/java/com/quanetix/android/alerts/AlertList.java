package com.quanetix.android.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The tablet home's list of alerts (beside favorites and history): each an AlertView; a dismissed
 * one leaves the list, and the list's frame hides when none are left.
 */
public class AlertList extends Fragment {

    private static final String ARG_ALERTS = "alerts";

    private LinearLayout listLL;
    private ArrayList<UBAlert> alerts = new ArrayList<>();

    public static AlertList newInstance(ArrayList<UBAlert> alerts) {
        AlertList fragment = new AlertList();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ALERTS, alerts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<UBAlert> given = getArguments().getParcelableArrayList(ARG_ALERTS);
            if (given != null)
                alerts = given;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(inflater.getContext());
        listLL = new LinearLayout(inflater.getContext());
        listLL.setOrientation(LinearLayout.VERTICAL);
        sv.addView(listLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (UBAlert alert : alerts)
            addAlert(inflater, alert);
        return sv;
    }

    private void addAlert(LayoutInflater inflater, UBAlert alert) {
        final LinearLayout item = (LinearLayout) inflater.inflate(R.layout.alert_slide_ll, listLL, false);
        AlertView av = new AlertView(requireActivity(), alert, (RelativeLayout) item.findViewById(R.id.alert_rl));
        av.setAlertDismissListener(new AlertView.AlertDismissListener() {
            @Override
            public void onDismiss(UBAlert dismissed) {
                listLL.removeView(item);
                alerts.remove(dismissed);
                hideWhenEmpty();
            }

            @Override
            public void onDismissType(int tag) {
                // the list's views stand in the order of alerts
                for (UBAlert a : UBAlert.getAlertsToRemove(new ArrayList<>(alerts), tag)) {
                    listLL.removeViewAt(alerts.indexOf(a));
                    alerts.remove(a);
                }
                hideWhenEmpty();
            }
        });
        listLL.addView(item);
    }

    private void hideWhenEmpty() {
        if (listLL.getChildCount() == 0 && getActivity() != null) {
            View frame = getActivity().findViewById(R.id.alert_list_fl);
            if (frame != null)
                frame.setVisibility(View.GONE);
        }
    }
}
