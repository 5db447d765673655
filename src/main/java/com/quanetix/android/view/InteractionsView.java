package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.DrugsListModel;
import com.quanetix.android.model.IndexListModel;

/**
 * Finds the interactions among drugs of a drug-interaction category on one screen: the drug list
 * (the category's first tab; its sub-lists open in place) above the result (DrugsListModel: the
 * interactions found, by significance, then the chosen drugs). A tapped drug is added to or taken
 * from the choice; a tapped interaction or chosen drug opens its monograph through the item
 * handler (obj = its url "code-0-0", arg1 = 1).
 */
public class InteractionsView extends LinearLayout {

	private final UBActivity activity;
	private final DrugInteractionsCategory category;
	private final Handler itemHandler;
	private final IndexListModel drugsModel;
	private final DrugsListModel resultModel;
	private final ListView drugsLV;
	/**
	 * The drug lists opened so far, with the category's first tab at the bottom. The list stays
	 * empty when the model has no index.
	 */
	private final java.util.ArrayList<Index> stack = new java.util.ArrayList<Index>();

	public InteractionsView(UBActivity activity, DrugInteractionsCategory category, Handler itemHandler) {
		super(activity);
		this.activity = activity;
		this.category = category;
		this.itemHandler = itemHandler;
		setOrientation(VERTICAL);
		activity.getLayoutInflater().inflate(R.layout.interactions_view_ll, this, true);
		drugsLV = (ListView) findViewById(R.id.interactions_drugs_lv);
		ListView resultLV = (ListView) findViewById(R.id.interactions_result_lv);

		drugsModel = new IndexListModel(activity, category);
		resultModel = new DrugsListModel(activity, category);
		drugsLV.setAdapter(drugsModel);
		resultLV.setAdapter(resultModel);
		if (drugsModel.getIndex() != null)
			stack.add(drugsModel.getIndex());

		drugsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IndexEntry e = (IndexEntry) drugsModel.getItem(position);
				if (e == null)
					return;
				if (e.isSubindex()) {
					// The sub-list replaces the list in the same model and adapter, so the place
					// in the list above is not kept.
					Index sub = drugsModel.getIndex().getSubIndex(e, position);
					stack.add(sub);
					drugsModel.setIndex(sub);
					return;
				}
				// The entry is given the row it was tapped at before it joins or leaves the
				// choice.
				e.setIndexPosition(position);
				resultModel.addOrRemoveDrug(e);
				updateCount();
			}
		});
		resultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IndexEntry e = (IndexEntry) resultModel.getItem(position);
				// Rows the result model disables are not opened.
				if (e == null || !resultModel.isEnabled(position) || InteractionsView.this.itemHandler == null)
					return;
				Message msg = new Message();
				// The url is built from the drug's id, and arg1 = 1 as for any record.
				msg.obj = e.getId() + "-0-0";
				msg.arg1 = 1;
				InteractionsView.this.itemHandler.sendMessage(msg);
			}
		});
		findViewById(R.id.interactions_clear_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resultModel.removeAllDrugs(null);
				// The count is shown again after every change to the choice.
				updateCount();
			}
		});
		updateCatIcon();
		updateCount();
	}

	private void updateCount() {
		TextView tv = (TextView) findViewById(R.id.interactions_count_tv);
		tv.setText(activity.getString(R.string.drugs_chosen, resultModel.getNumDrugs()));
	}

	/** Whether a sub-list of drugs is open. */
	public boolean canGoBack() {
		// A size of 1 is the root list, which cannot be left.
		return stack.size() > 1;
	}

	/** Back to the list of drugs above. */
	public void goBack() {
		if (!canGoBack())
			return;
		stack.remove(stack.size() - 1);
		drugsModel.setIndex(stack.get(stack.size() - 1));
	}

	/** Shows the category's icon and name (again, as after a rotation). */
	public void updateCatIcon() {
		ImageView iv = (ImageView) findViewById(R.id.interactions_cat_iv);
		TextView tv = (TextView) findViewById(R.id.interactions_cat_tv);
		tv.setText(category.getName());
		CatImageCache.getCatImageCache().getCatIcon(activity, category, iv, false);
	}
}
