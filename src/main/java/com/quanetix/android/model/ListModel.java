package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

/**
 * Base of the app's list adapters: each row is a RelativeLayout inflated from a row layout, or the
 * recycled one the list hands back.
 */
public abstract class ListModel extends BaseAdapter
{
	/**
	 * The row to fill: convertView when the list recycles one of this model's rows, else a new
	 * row inflated from layoutId.
	 */
	protected RelativeLayout getRelativeLayout(Activity activity, View convertView, int layoutId)
	{
		// A convertView of another view type is not reused; a new row is inflated instead.
		if (convertView instanceof RelativeLayout)
			return (RelativeLayout) convertView;
		// With no parent, the layout_ attributes on the row layout's root are not applied.
		return (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
	}
}
