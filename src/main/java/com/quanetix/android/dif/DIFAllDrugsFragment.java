package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The "All drugs" tab: the category's drugs, narrowed by the text typed above them. Tapping a
 * drug selects it (every code its name stands for) or, when selected, removes it.
 */
public class DIFAllDrugsFragment extends Fragment {

	private EditText searchET;
	private DrugListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dif_all_drugs_ll, container, false);
		searchET = (EditText) v.findViewById(R.id.dif_search_et);
		ListView lv = (ListView) v.findViewById(R.id.dif_drugs_lv);
		lv.setEmptyView(v.findViewById(R.id.dif_drugs_empty_tv));
		// Starts empty; the refresh at the end of onCreateView fills it.
		adapter = new DrugListAdapter(getActivity(), null);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle((Drug) adapter.getItem(position));
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads the list from the category file.
				refresh();
			}
		});
		refresh();
		return v;
	}

	/** Reloads the drugs that match the search text, with their selection state. */
	public void refresh() {
		Activity activity = getActivity();
		// Before the view exists, or once detached, there is nothing to fill.
		if (adapter == null || activity == null)
			return;
		ArrayList<Drug> drugs = DIFDB.getInstance(activity).getAllDrugs(searchET.getText().toString());
		adapter.setDrugs(drugs, DIFSelectedDB.getInstance(activity).getSelectedDrugItems(activity, false).keySet());
	}

	/** Empties the search text, which lists all drugs again. */
	public void clearSearch() {
		if (searchET != null)
			searchET.setText("");
	}

	private void toggle(Drug drug) {
		Activity activity = getActivity();
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
		if (adapter.isSelected(drug)) {
			selectedDB.removeDrug(drug);
		} else {
			// A name may stand for several codes. Each code is stored as its own selected drug
			// under the shared name, with an empty generic.
			for (int id : drug.getIds())
				selectedDB.addDrug(new Drug(id, drug.getName(), ""));
		}
		// Inside the finder, the activity refreshes both lists and the banner; anywhere else, only
		// this list is reloaded.
		if (activity instanceof DIFActivity)
			((DIFActivity) activity).onSelectionChanged();
		else
			refresh();
	}
}
