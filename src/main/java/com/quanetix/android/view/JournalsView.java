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
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.Journal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The journals of a journal category under its banner (JournalListModel), with the category's
 * icon and name above and a search button. A tapped journal goes to the item handler as arg1 = its
 * id and obj = its name.
 */
public class JournalsView extends LinearLayout {

	// the journal lists on screen, reloaded when the account's journals may have changed
	private static final ArrayList<WeakReference<JournalsView>> shown = new ArrayList<WeakReference<JournalsView>>();

	private final UBActivity activity;
	private final JournalCategory category;
	private final Handler itemHandler;
	private final ListView listView;
	private JournalListModel model;

	public JournalsView(UBActivity activity, JournalCategory category, Handler itemHandler, View.OnClickListener searchClickListener) {
		super(activity);
		this.activity = activity;
		this.category = category;
		this.itemHandler = itemHandler;
		setOrientation(VERTICAL);
		activity.getLayoutInflater().inflate(R.layout.journals_view_ll, this, true);
		listView = (ListView) findViewById(R.id.journals_lv);
		View searchB = findViewById(R.id.journals_search_b);
		if (searchClickListener != null)
			searchB.setOnClickListener(searchClickListener);
		else
			searchB.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the banner, so a tap on it does nothing.
				if (position == 0)
					return;
				// The model is read at tap time because reload replaces it.
				Journal j = (Journal) model.getItem(position);
				model.setCurSelectedJournal(position);
				model.notifyDataSetChanged();
				if (JournalsView.this.itemHandler != null) {
					Message msg = new Message();
					msg.arg1 = j.id;
					msg.obj = j.getTitle(JournalsView.this.activity);
					JournalsView.this.itemHandler.sendMessage(msg);
				}
			}
		});
		reload();
		updateCatIconAndTitle(activity);
		synchronized (shown) {
			shown.add(new WeakReference<JournalsView>(this));
		}
	}

	/** Reads the category's journal list again. */
	public void reload() {
		// A fresh model each time, so the highlighted journal is lost.
		model = new JournalListModel(activity, category);
		listView.setAdapter(model);
	}

	/** Shows the category's icon and name (again, as after a rotation). */
	public void updateCatIconAndTitle(UBActivity act) {
		ImageView iv = (ImageView) findViewById(R.id.journals_cat_iv);
		TextView tv = (TextView) findViewById(R.id.journals_cat_tv);
		tv.setText(category.getName());
		CatImageCache.getCatImageCache().getCatIcon(act, category, iv, false);
	}

	public JournalCategory getCategory() {
		return category;
	}

	/**
	 * After the account's journals were changed on the server's page: a content sync brings the
	 * new journal list, and every journal list on screen reloads it.
	 */
	public static void updateJournalsFromWeb(UBActivity act) {
		act.callOpenSync(true, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				reloadShown();
				// Returning false lets the Handler's own handleMessage run too, which does nothing
				// here.
				return false;
			}
		}));
		// Lists reload at once with the data on hand, and again when the sync reports back.
		reloadShown();
	}

	public static void reloadShown() {
		synchronized (shown) {
			// Walking backwards keeps a removal from skipping the next entry.
			for (int i = shown.size() - 1; i >= 0; i--) {
				JournalsView v = shown.get(i).get();
				if (v == null)
					shown.remove(i);
				else
					v.reload();
			}
		}
	}
}
