package com.quanetix.android.model;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Record;

import java.util.ArrayList;

/**
 * A list of records (a record's crosslinks): each row shows the record's title and, beside its
 * category's icon, the category's name.
 */
public class RecordListModel extends ListModel {

	private final Activity activity;
	private final ArrayList<Record> recs = new ArrayList<Record>();

	public RecordListModel(Activity activity) {
		this.activity = activity;
	}

	/** The records to list; entries that are no Record are left out. */
	public void setRecs(ArrayList<Parcelable> list) {
		// The list is replaced, not extended. A null list leaves it empty.
		recs.clear();
		if (list != null)
			for (Parcelable p : list)
				if (p instanceof Record)
					recs.add((Record) p);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return recs.size();
	}

	@Override
	public Object getItem(int i) {
		return recs.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.record_list_item_rl);
		Record rec = recs.get(position);
		ContentCategory cat = rec.getCategory(activity);
		((TextView) rl.findViewById(R.id.record_list_item_tv)).setText(rec.getTitle(activity));
		TextView catTV = (TextView) rl.findViewById(R.id.record_list_item_cat_tv);
		// A record without a category shows no category name and no icon.
		catTV.setText(cat == null ? "" : cat.getName());
		ImageView iv = (ImageView) rl.findViewById(R.id.record_list_item_iv);
		// The row may be recycled from another record. Clearing first keeps that record's icon off
		// this row, including when this record has no category.
		iv.setImageDrawable(null);
		if (cat != null)
			CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
		return rl;
	}
}
