package com.quanetix.android.dif;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Rows of drugs for the two tabs of the drug page: on "All drugs" each row has a check box that
 * shows whether the drug is selected; on "Selected drugs" each row has a remove button instead.
 * A row shows the drug's name and, below it, its generics (when they differ from the name) and
 * its class.
 */
public class DrugListAdapter extends BaseAdapter {

	public interface OnRemoveListener {
		void onRemove(Drug drug);
	}

	private final Activity activity;
	private final OnRemoveListener removeListener;
	private ArrayList<Drug> drugs = new ArrayList<Drug>();
	/**
	 * Selection is matched by name, so a Drug object from another list with the same name counts
	 * as selected.
	 */
	private HashSet<String> selectedNames = new HashSet<String>();

	/** With a remove listener the rows are those of the selected drugs. */
	public DrugListAdapter(Activity activity, OnRemoveListener removeListener) {
		this.activity = activity;
		this.removeListener = removeListener;
	}

	public void setDrugs(ArrayList<Drug> drugs, Collection<String> selectedNames) {
		// The drug list is kept as given. The names are copied, so later changes to the caller's
		// collection do not affect the rows; null means none are selected.
		this.drugs = drugs;
		this.selectedNames = selectedNames == null ? new HashSet<String>() : new HashSet<String>(selectedNames);
		notifyDataSetChanged();
	}

	public boolean isSelected(Drug drug) {
		return selectedNames.contains(drug.getName());
	}

	@Override
	public int getCount() {
		return drugs.size();
	}

	@Override
	public Object getItem(int position) {
		return drugs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(activity).inflate(R.layout.dif_drug_row, parent, false);
		final Drug drug = drugs.get(position);
		((TextView) row.findViewById(R.id.dif_drug_name_tv)).setText(drug.getName());

		StringBuilder detail = new StringBuilder();
		ArrayList<String> generics = new ArrayList<String>();
		// Generics equal to the name ignoring case are left out. For example, "Ibuprofen" with
		// generics ibuprofen and codeine shows "(codeine)".
		for (String g : drug.getGenerics())
			if (!g.equalsIgnoreCase(drug.getName()))
				generics.add(g);
		if (!generics.isEmpty())
			detail.append(DIFActivity.drugReplaces("(" + TextUtils.join(", ", generics) + ")"));
		if (drug.getClassName().length() > 0)
			detail.append(detail.length() > 0 ? " " : "").append(drug.getClassName());
		TextView detailTV = (TextView) row.findViewById(R.id.dif_drug_detail_tv);
		detailTV.setText(detail);
		// The detail line is hidden when empty so the row keeps no blank line.
		detailTV.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

		CheckBox cb = (CheckBox) row.findViewById(R.id.dif_drug_cb);
		Button remove = (Button) row.findViewById(R.id.dif_drug_remove_b);
		// Both controls are set on every bind, because a recycled row may have shown the other
		// tab's control.
		if (removeListener == null) {
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(isSelected(drug));
			remove.setVisibility(View.GONE);
		} else {
			cb.setVisibility(View.GONE);
			remove.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind, so a recycled row removes the drug it now
			// shows rather than the one it showed earlier.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeListener.onRemove(drug);
				}
			});
		}
		return row;
	}
}
