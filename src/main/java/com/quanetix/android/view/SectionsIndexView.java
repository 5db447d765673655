package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecordSection;

/**
 * The sections of the record on screen as a list (a phone's bottom sheet). A tapped section goes
 * to the section handler as obj = its anchor ("page<n>") and arg1 = 1 (a tap in this list, so the
 * sheet may close); the top row sends the record's top ("page0" when there is such a section)
 * to the top handler the same way. updateView highlights the section on screen.
 */
public class SectionsIndexView extends LinearLayout {

	private final SectionsIndexAdapter adapter;
	private final ListView listView;

	public SectionsIndexView(UBActivity activity, SectionsIndexAdapter adapter, final Handler sectionHandler,
			ContentCategory category, final Handler topHandler) {
		super(activity);
		this.adapter = adapter;
		setOrientation(VERTICAL);
		activity.getLayoutInflater().inflate(R.layout.sections_index_view_ll, this, true);
		TextView titleTV = (TextView) findViewById(R.id.sections_index_title_tv);
		titleTV.setText(category == null ? activity.getString(R.string.sections) : category.getName());
		listView = (ListView) findViewById(R.id.sections_index_lv);
		// Without an adapter the list stays empty and updateView does nothing.
		if (adapter != null)
			listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IndexRecordSection irs = (IndexRecordSection) SectionsIndexView.this.adapter.getItem(position);
				// The anchor is "page" plus the section's page, e.g. "page12"; send adds arg1 = 1.
				send(sectionHandler, "page" + irs.page);
			}
		});
		findViewById(R.id.sections_index_top_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top is the first section's page; with no sections nothing is sent.
				if (SectionsIndexView.this.adapter != null && SectionsIndexView.this.adapter.getCount() > 0)
					send(topHandler, "page" + ((IndexRecordSection) SectionsIndexView.this.adapter.getItem(0)).page);
			}
		});
	}

	/**
	 * A null handler drops the message.
	 */
	private static void send(Handler handler, String anchor) {
		if (handler == null)
			return;
		Message msg = new Message();
		msg.obj = anchor;
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	/** Highlights the section with page page ("12") and brings it into the list's view. */
	public void updateView(String page) {
		if (adapter == null)
			return;
		adapter.setSelectedPage(page);
		int pos = adapter.getPositionOfPage(page);
		// A page not in the list (-1) leaves the scroll position alone.
		if (pos >= 0)
			listView.setSelection(pos);
	}
}
