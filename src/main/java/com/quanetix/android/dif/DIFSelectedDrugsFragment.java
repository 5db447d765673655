package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The "Selected drugs" tab: the drugs picked so far, each with a remove button, and a button that
 * removes them all. Tapping a drug shows its interactions with the others.
 */
public class DIFSelectedDrugsFragment extends Fragment {

	private DrugListAdapter adapter;
	private Button clearAllB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dif_selected_drugs_ll, container, false);
		ListView lv = (ListView) v.findViewById(R.id.dif_selected_lv);
		// The empty view shows in place of the list whenever the adapter has no rows.
		lv.setEmptyView(v.findViewById(R.id.dif_selected_empty_tv));
		// Because a remove listener is given, the adapter shows a remove button on each row
		// instead of a check box.
		adapter = new DrugListAdapter(getActivity(), new DrugListAdapter.OnRemoveListener() {
			@Override
			public void onRemove(Drug drug) {
				DIFSelectedDB.getInstance(getActivity()).removeDrug(drug);
				selectionChanged();
			}
		});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
				// Only a DIFActivity can show interactions; in any other host a tap does nothing.
				if (activity instanceof DIFActivity)
					((DIFActivity) activity).showInteractionsOf((Drug) adapter.getItem(position));
			}
		});
		clearAllB = (Button) v.findViewById(R.id.dif_clear_all_b);
		clearAllB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DIFSelectedDB.getInstance(getActivity()).removeAllDrugs();
				selectionChanged();
			}
		});
		// The adapter and the button exist only from here on, so calls to refresh before this
		// point return at its guard.
		refresh();
		return v;
	}

	/** Reloads the selected drugs. */
	public void refresh() {
		Activity activity = getActivity();
		// Called from outside, possibly before onCreateView or while detached; clearAllB is set
		// together with adapter, so it is never null past this check.
		if (adapter == null || activity == null)
			return;
		ArrayList<Drug> drugs = DIFSelectedDB.getInstance(activity).getSelectedDrugs(activity);
		// No selected names are passed, because this list has no check boxes.
		adapter.setDrugs(drugs, null);
		// Clear all is enabled only when there is something to remove.
		clearAllB.setEnabled(!drugs.isEmpty());
	}

	/**
	 * The host DIFActivity handles the change; without one, only this list reloads.
	 */
	private void selectionChanged() {
		Activity activity = getActivity();
		if (activity instanceof DIFActivity)
			((DIFActivity) activity).onSelectionChanged();
		else
			refresh();
	}
}
