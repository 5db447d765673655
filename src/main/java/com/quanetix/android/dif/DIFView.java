package com.quanetix.android.dif;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

import java.util.ArrayList;

/**
 * The drug-interaction finder's three pages, one shown at a time: the drugs (DIFDrugsView), the
 * interactions among the selected drugs (by name or by significance, the two interaction
 * fragments that DIFActivity puts in this page's containers) and the additive effects and
 * duplicates among them.
 */
public class DIFView extends ViewFlipper {

	/**
	 * These are indexes of the children in the order the constructor adds them; reordering the
	 * addView calls changes what each page number shows.
	 */
	public static final int DRUGS_PAGE = 0;
	public static final int INTERACTIONS_PAGE = 1;
	public static final int EFFECTS_DUPES_PAGE = 2;

	private final DIFActivity activity;
	private final DIFDrugsView drugsView;
	private final TextView interactionsSummaryTV;
	private final TextView effectsSummaryTV;
	private final EffectsDupesAdapter effectsDupesAdapter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DIFView(DIFActivity activity, DrugInteractionsCategory dic) {
		super(activity);
		this.activity = activity;
		LayoutParams match = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = LayoutInflater.from(activity);

		drugsView = new DIFDrugsView(activity, dic, this);
		addView(drugsView, match);

		LinearLayout interactionsPage = (LinearLayout) inflater.inflate(R.layout.dif_interactions_ll, this, false);
		interactionsSummaryTV = (TextView) interactionsPage.findViewById(R.id.dif_interactions_summary_tv);
		final FrameLayout byNameFL = (FrameLayout) interactionsPage.findViewById(R.id.dif_name_fl);
		final FrameLayout bySignificanceFL = (FrameLayout) interactionsPage.findViewById(R.id.dif_significance_fl);
		TabLayout tabs = (TabLayout) interactionsPage.findViewById(R.id.dif_interactions_tabs);
		// The listener is added after the tabs, so this first selection fires nothing; the
		// significance container is hidden by hand to match.
		tabs.addTab(tabs.newTab().setText(R.string.dif_by_name), true);
		tabs.addTab(tabs.newTab().setText(R.string.dif_by_significance));
		bySignificanceFL.setVisibility(View.GONE);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position 0 is the "by name" tab, because it was added first.
				boolean byName = tab.getPosition() == 0;
				byNameFL.setVisibility(byName ? View.VISIBLE : View.GONE);
				bySignificanceFL.setVisibility(byName ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		addView(interactionsPage, match);

		LinearLayout effectsPage = (LinearLayout) inflater.inflate(R.layout.dif_effects_dupes_ll, this, false);
		effectsSummaryTV = (TextView) effectsPage.findViewById(R.id.dif_effects_summary_tv);
		ListView effectsLV = (ListView) effectsPage.findViewById(R.id.dif_effects_lv);
		effectsLV.setEmptyView(effectsPage.findViewById(R.id.dif_effects_empty_tv));
		effectsDupesAdapter = new EffectsDupesAdapter(activity);
		effectsLV.setAdapter(effectsDupesAdapter);
		addView(effectsPage, match);
	}

	public DIFDrugsView getDrugsView() {
		return drugsView;
	}

	/** Reloads both interaction lists with the interactions among all selected drugs. */
	public void refreshInterations() {
		InteractionNameFragment byName = activity.getInteractionNameFragment();
		InteractionSignificanceFragment bySignificance = activity.getInteractionSignificanceFragment();
		// A fragment that does not exist yet or has no view is skipped.
		if (byName != null && byName.getView() != null)
			byName.refresh();
		if (bySignificance != null && bySignificance.getView() != null)
			bySignificance.refresh();
	}

	/** Reloads both interaction lists with drug's interactions with the other selected drugs only. */
	public void refreshInteractionsOf(final Drug drug) {
		// Runs on the main thread. arg1 is the number of drug's interactions, and only the by-name
		// list is given this handler, so the summary is set once.
		Handler shown = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				interactionsSummaryTV.setText(activity.getString(R.string.dif_interactions_of, msg.arg1, drug.getName()));
				return true;
			}
		});
		InteractionNameFragment byName = activity.getInteractionNameFragment();
		InteractionSignificanceFragment bySignificance = activity.getInteractionSignificanceFragment();
		if (byName != null && byName.getView() != null)
			byName.refreshWithSingle(drug, shown, null);
		if (bySignificance != null && bySignificance.getView() != null)
			bySignificance.refreshWithSingle(drug, null, null);
	}

	/** Reloads the effects and duplicates among the selected drugs, read on a worker thread. */
	public void refreshEffectsDupes() {
		// The databases are opened with the application context.
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DrugEffectItem> effects = DIFDB.getInstance(context).getEffects();
				final ArrayList<DuplicateDrugsItem> dupes = DIFSelectedDB.getInstance(context).getDuplicates(null);
				// The adapter and the summary are changed only on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						effectsDupesAdapter.set(effects, dupes);
						effectsSummaryTV.setText(activity.getString(R.string.dif_effects_dupes_summary, effects.size(), dupes.size()));
					}
				});
			}
		}).start();
	}

	/** Shows the number of interactions among all selected drugs above the interaction lists. */
	public void setInteractionsCount(int interactions) {
		// Exactly one interaction uses its own string; every other count, 0 included, goes through
		// the counted format.
		interactionsSummaryTV.setText(interactions == 1
				? activity.getString(R.string.dif_one_interaction_summary)
				: activity.getString(R.string.dif_interactions_summary, interactions));
	}

	/** Rows of the effects and duplicates page: a header, then one row per effect or duplicate. */
	private static class EffectsDupesAdapter extends BaseAdapter {

		private final Context context;
		/**
		 * Each row is either a header String or an item. A header is added only when its section
		 * has items: for example, 2 effects and no duplicates give 3 rows.
		 */
		private final ArrayList<Object> rows = new ArrayList<Object>();

		EffectsDupesAdapter(Context context) {
			this.context = context;
		}

		void set(ArrayList<DrugEffectItem> effects, ArrayList<DuplicateDrugsItem> dupes) {
			rows.clear();
			if (!effects.isEmpty()) {
				rows.add(context.getString(R.string.dif_effects_header));
				rows.addAll(effects);
			}
			if (!dupes.isEmpty()) {
				rows.add(context.getString(R.string.dif_duplicates_header));
				rows.addAll(dupes);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Type 1 is a header and type 0 an item, matching getItemViewType, so a recycled view
			// always has the layout its row needs.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof String ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row on this page reacts to taps.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			boolean header = row instanceof String;
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(context).inflate(header ? R.layout.dif_interaction_header_row : R.layout.dif_interaction_row, parent, false);
			TextView title = (TextView) v.findViewById(R.id.dif_row_title_tv);
			if (header) {
				title.setText((String) row);
				return v;
			}
			TextView detail = (TextView) v.findViewById(R.id.dif_row_detail_tv);
			if (row instanceof DrugEffectItem) {
				title.setText(((DrugEffectItem) row).getEffect());
				detail.setText(TextUtils.join(", ", ((DrugEffectItem) row).getDrugNames()));
			} else {
				// set adds only Strings, DrugEffectItems and DuplicateDrugsItems, so any other row
				// here is a duplicate.
				title.setText(DIFActivity.drugReplaces(((DuplicateDrugsItem) row).getGenericDupe()));
				detail.setText(TextUtils.join(", ", ((DuplicateDrugsItem) row).getDrugNames()));
			}
			return v;
		}
	}
}
