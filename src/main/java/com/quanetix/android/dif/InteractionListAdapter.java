package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The interactions among the selected drugs (DIFDB.getInteractions), sorted by drug names or
 * grouped by significance level under a header per level. The lists are read on a worker thread;
 * the adapter changes its rows on the main thread and then tells its list handler and the
 * caller's handler (arg1 = the number of interactions).
 */
public class InteractionListAdapter extends BaseAdapter {

	public enum Sort {
		NAME, SIGNIFICANCE
	}

	private final Activity activity;
	private final Handler listHandler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
	private final AtomicInteger generation = new AtomicInteger();

	public InteractionListAdapter(Activity activity, Handler listHandler) {
		this.activity = activity;
		this.listHandler = listHandler;
	}

	/** Reloads the interactions among all selected drugs; done gets a message when the rows changed. */
	public void refreshThreaded(Sort sort, Handler done) {
		load(null, sort, done, null);
	}

	/**
	 * Reloads only drug's interactions with the other selected drugs. backgroundHandler gets the
	 * count as soon as it is known, postHandler once the rows changed; either may be null.
	 */
	public void refreshWithSingleThreaded(Drug drug, Sort sort, Handler postHandler, Handler backgroundHandler) {
		load(drug, sort, postHandler, backgroundHandler);
	}

	private void load(final Drug single, final Sort sort, final Handler done, final Handler background) {
		final Context context = activity.getApplicationContext();
		final int gen = generation.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DrugInteractionItem> found = arrange(DIFDB.getInstance(context).getInteractions(single), sort);
				final int count = countInteractions(found);
				if (background != null)
					background.sendMessage(background.obtainMessage(0, count, 0));
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (gen == generation.get()) {
							items = found;
							notifyDataSetChanged();
						}
						if (listHandler != null)
							listHandler.sendMessage(listHandler.obtainMessage(0, count, 0));
						if (done != null)
							done.sendMessage(done.obtainMessage(0, count, 0));
					}
				});
			}
		}).start();
	}

	private static ArrayList<DrugInteractionItem> arrange(ArrayList<DrugInteractionItem> found, Sort sort) {
		final Comparator<DrugInteractionItem> byTitle = new Comparator<DrugInteractionItem>() {
			@Override
			public int compare(DrugInteractionItem a, DrugInteractionItem b) {
				return a.getTitle().compareToIgnoreCase(b.getTitle());
			}
		};
		if (sort == Sort.NAME) {
			Collections.sort(found, byTitle);
			return found;
		}
		Collections.sort(found, new Comparator<DrugInteractionItem>() {
			@Override
			public int compare(DrugInteractionItem a, DrugInteractionItem b) {
				if (a.getSignificance() != b.getSignificance())
					return a.getSignificance() < b.getSignificance() ? -1 : 1;
				return byTitle.compare(a, b);
			}
		});
		ArrayList<DrugInteractionItem> grouped = new ArrayList<DrugInteractionItem>();
		int level = Integer.MIN_VALUE;
		for (DrugInteractionItem item : found) {
			if (item.getSignificance() != level) {
				level = item.getSignificance();
				grouped.add(DrugInteractionItem.newSignificanceHeader(level));
			}
			grouped.add(item);
		}
		return grouped;
	}

	private static int countInteractions(ArrayList<DrugInteractionItem> list) {
		int n = 0;
		for (DrugInteractionItem item : list)
			if (item.getType() == DrugInteractionItem.Type.INTERACTION_ITEM)
				n++;
		return n;
	}

	/** The number of interactions shown, headers not counted. */
	public int getInteractionsCount() {
		return countInteractions(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrugInteractionItem item = items.get(position);
		boolean header = item.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM;
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(activity).inflate(header ? R.layout.dif_interaction_header_row : R.layout.dif_interaction_row, parent, false);
		TextView title = (TextView) row.findViewById(R.id.dif_row_title_tv);
		if (header) {
			title.setText(activity.getString(R.string.dif_significance_level, item.getSignificance()));
		} else {
			title.setText(item.getTitle());
			TextView detail = (TextView) row.findViewById(R.id.dif_row_detail_tv);
			detail.setText("N".equalsIgnoreCase(item.getSeverity())
					? activity.getString(R.string.dif_no_interaction)
					: activity.getString(R.string.dif_significance_level, item.getSignificance()));
		}
		return row;
	}
}
