package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * Browses a content category's index: first its tabs (IndexNodeModel, under the category's banner
 * row), then the lists and sub-lists a tap opens (IndexListModel). A tapped record goes to the item
 * handler as obj = its url ("code-toc-page[#anchor]") and arg1 = its index type (2 for an exam).
 * After each move the action-bar handler gets obj = the list's name (null at the tabs). An
 * IndexNodeCategory starts at, and never goes above, its own tab. Alphabetical lists get a
 * jump-to field; a pull refreshes through the screen (its OnRefreshListener).
 */
public class IndexView extends LinearLayout {

	private final UBActivity activity;
	private ContentCategory category;
	private final Handler itemHandler;
	private final Handler actionBarHandler;

	private IndexManager indexManager;
	private IndexNodeModel nodeModel;
	private IndexListModel listModel;
	/**
	 * stack and scrollStack always grow and shrink together. scrollStack[i] is the first visible
	 * row of the list under stack[i], which goBack restores. An empty stack means the tabs are
	 * shown.
	 */
	private final ArrayList<Index> stack = new ArrayList<Index>();
	private final ArrayList<Integer> scrollStack = new ArrayList<Integer>();
	/**
	 * Lists below this depth are never popped. It is 1 when an IndexNodeCategory's own tab was
	 * found, else 0.
	 */
	private int rootDepth = 0;
	private boolean hasBannerImage = false;
	private String curUrl = null;

	private final ListView listView;
	private final EditText jumpToET;
	private final View jumpToLL;
	private final SwipeRefreshLayout swipeLayout;

	public IndexView(UBActivity activity, ContentCategory category, Handler itemHandler, Handler actionBarHandler) {
		super(activity);
		this.activity = activity;
		this.itemHandler = itemHandler;
		this.actionBarHandler = actionBarHandler;
		setOrientation(VERTICAL);
		activity.getLayoutInflater().inflate(R.layout.index_view_ll, this, true);
		listView = (ListView) findViewById(R.id.index_lv);
		jumpToET = (EditText) findViewById(R.id.jump_to_et);
		jumpToLL = findViewById(R.id.jump_to_ll);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (activity instanceof SwipeRefreshLayout.OnRefreshListener)
			swipeLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) activity);
		activity.setSwipeLayout(swipeLayout);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemTapped(position);
			}
		});
		jumpToET.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				Index index = getCurrentIndex();
				if (index == null || s.length() == 0)
					return;
				int pos = index.findEntry(s.toString());
				if (pos >= 0)
					listView.setSelection(pos);
			}
		});
		setCategory(category);
	}

	/** Shows the tabs of category (or, for an IndexNodeCategory, its tab). */
	private void setCategory(ContentCategory cat) {
		category = cat;
		// A new category drops every open list and saved place before its index is read.
		stack.clear();
		scrollStack.clear();
		rootDepth = 0;
		indexManager = new IndexManager();
		indexManager.read(activity, cat.getName(), false, PropsLoader.getCreatorId(activity));
		nodeModel = new IndexNodeModel(activity, cat, true);
		// The banner counts as present if either of the two properties has bytes.
		hasBannerImage = cat.getPropertyBytes(activity, "banner1242") != null || cat.getPropertyBytes(activity, "banner") != null;
		if (cat instanceof IndexNodeCategory) {
			IndexNodeCategory inc = (IndexNodeCategory) cat;
			Index tab = indexManager.getIndex(inc.getIndexNodePosition());
			if (tab != null) {
				// The scroll is 0 because there is no list beneath this tab to return to.
				push(tab, 0);
				rootDepth = 1;
			}
		}
		showCurrent();
	}

	private Index getCurrentIndex() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void onItemTapped(int position) {
		Index index = getCurrentIndex();
		if (index == null) {
			// Row 0 of the tabs is the banner row, so a tap on it does nothing.
			if (position == 0)
				return;
			IndexNode node = (IndexNode) nodeModel.getItem(position);
			// The list position is not the tab number; the model maps one to the other.
			int tab = nodeModel.getRealIndexNodePosition(position);
			if (node.isRecord()) {
				sendItem(node.getCode() + "-0-0", 1);
			} else {
				Index tabIndex = indexManager.getIndex(tab);
				if (tabIndex != null)
					openIndex(tabIndex);
			}
			return;
		}
		IndexEntry e = (IndexEntry) listModel.getItem(position);
		if (e == null)
			return;
		if (e.isSubindex())
			openIndex(index.getSubIndex(e, position));
		else
			sendItem(e.getUrl(), e.getCatindType());
	}

	private void sendItem(String url, int type) {
		if (itemHandler == null)
			return;
		Message msg = new Message();
		msg.obj = url;
		msg.arg1 = type;
		itemHandler.sendMessage(msg);
	}

	private void openIndex(Index index) {
		// Save the place in the current list before showCurrent swaps the adapter; after the swap
		// the position would belong to the new list.
		push(index, listView.getFirstVisiblePosition());
		showCurrent();
		listView.setSelection(0);
	}

	private void push(Index index, int scroll) {
		stack.add(index);
		scrollStack.add(scroll);
	}

	private void showCurrent() {
		Index index = getCurrentIndex();
		// Clearing fires afterTextChanged with an empty text, which returns without moving the
		// selection.
		jumpToET.setText("");
		if (index == null) {
			listModel = null;
			listView.setFastScrollEnabled(false);
			listView.setAdapter(nodeModel);
			jumpToLL.setVisibility(View.GONE);
		} else {
			listModel = new IndexListModel(activity, category, index);
			listModel.setCurUrl(curUrl);
			listView.setAdapter(listModel);
			listView.setFastScrollEnabled(listModel.hasSections());
			// The jump-to field shows only on alphabetical lists of more than 20 entries: 21 shows
			// it, 20 hides it.
			jumpToLL.setVisibility(index.isAlphabetical() && index.getSize() > 20 ? View.VISIBLE : View.GONE);
		}
		if (actionBarHandler != null) {
			Message msg = new Message();
			msg.obj = index == null ? null : index.getName();
			actionBarHandler.sendMessage(msg);
		}
	}

	public boolean canGoBack() {
		return stack.size() > rootDepth;
	}

	/** Back to the list above (keeping its place). */
	public void goBack() {
		if (!canGoBack())
			return;
		stack.remove(stack.size() - 1);
		int scroll = scrollStack.remove(scrollStack.size() - 1);
		showCurrent();
		// The selection is restored only after showCurrent, because setting the adapter resets it.
		listView.setSelection(scroll);
	}

	/** Back to the tabs (or the IndexNodeCategory's tab). */
	public void goAllTheWayBack() {
		while (stack.size() > rootDepth) {
			stack.remove(stack.size() - 1);
			scrollStack.remove(scrollStack.size() - 1);
		}
		showCurrent();
		listView.setSelection(0);
	}

	/** Whether the banner of the category shows: at the tabs, when the category has one. */
	public boolean getListTopBannerVisible() {
		return getCurrentIndex() == null && hasBannerImage;
	}

	/**
	 * Opens tab node (0-based) of cat, then, along path, the sub-lists named there one after the
	 * other ("Respiratory/Asthma"); a name that is not found ends the walk.
	 */
	public void setIndexNode(ContentCategory cat, int node, String path) {
		// Categories are compared by code, so the same category only unwinds to its root instead
		// of reading its index again.
		if (cat != null && (category == null || cat.getCatCode() != category.getCatCode()))
			setCategory(cat);
		else
			goAllTheWayBack();
		// At rootDepth 1 the IndexNodeCategory's own tab is already open, and node is ignored.
		if (rootDepth == 0) {
			Index tab = indexManager.getIndex(node);
			if (tab == null)
				return;
			openIndex(tab);
		}
		if (path == null || path.length() == 0)
			return;
		// "Respiratory/Asthma" opens two sub-lists in turn. A blank name, as in "/Asthma", ends
		// the walk before anything more opens.
		for (String name : path.split("/")) {
			Index index = getCurrentIndex();
			if (index == null || name.trim().length() == 0)
				return;
			int pos = index.findEntry(name.trim());
			// findEntry gives a negative position when the name is not found.
			IndexEntry e = pos < 0 ? null : index.getItem(activity, category, pos);
			if (e == null || !e.isSubindex())
				return;
			openIndex(index.getSubIndex(e, pos));
		}
	}

	/** Draws the lists again (favorites, history and exam progress may have changed). */
	public void updateFavsAndHistory() {
		notifyListModelChange();
	}

	public void notifyListModelChange() {
		if (listModel != null)
			listModel.refresh();
		if (nodeModel != null)
			nodeModel.notifyDataSetChanged();
	}

	/** Highlights the entry of the record on screen. */
	public void setCurURL(String url) {
		curUrl = url;
		if (listModel != null)
			listModel.setCurUrl(url);
	}

	public EditText getJumpToET() {
		return jumpToET;
	}

	public ContentCategory getCategory() {
		return category;
	}

	public SwipeRefreshLayout getSwipeLayout() {
		return swipeLayout;
	}
}
