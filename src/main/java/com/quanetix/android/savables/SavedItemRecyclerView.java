package com.quanetix.android.savables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView of saved items that shows a view of its own instead of an empty list: the empty
 * view when there are no items at all, the no-match view (when given) when items exist but the
 * filter or search leaves none.
 */
public class SavedItemRecyclerView extends RecyclerView {

    private View emptyView;
    private View noMatchView;

    /**
     * Only whole-list changes, inserts and removals can change the item count. Range changes and
     * moves are not watched.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyViews();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViews();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViews();
        }
    };

    public SavedItemRecyclerView(Context context) {
        super(context);
    }

    public SavedItemRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SavedItemRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // The observer moves to the new adapter, so the old adapter's changes no longer toggle
        // these views.
        if (old != null)
            old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(observer);
        // Checked at once because the new adapter may already be empty, with no change notice
        // coming.
        updateEmptyViews();
    }

    /** emptyView: shown when there are no items; noMatchView (may be null): when none passes the filter. */
    public void setEmptyView(View emptyView, View noMatchView) {
        this.emptyView = emptyView;
        this.noMatchView = noMatchView;
        updateEmptyViews();
    }

    private void updateEmptyViews() {
        Adapter adapter = getAdapter();
        // Until an adapter is set, both views keep their current visibility.
        if (adapter == null)
            return;
        boolean noItems = adapter.getItemCount() == 0;
        // Without a no-match view, or with an adapter that is not a SavedItemAdapter, an empty
        // list always shows the empty view. Example: 0 shown of 5 unfiltered gives no-match; 0 of
        // 0 gives the empty view.
        boolean noneAtAll = noItems && (!(adapter instanceof SavedItemAdapter)
                || ((SavedItemAdapter) adapter).getUnfilteredItemCount() == 0 || noMatchView == null);
        if (emptyView != null)
            emptyView.setVisibility(noneAtAll ? VISIBLE : GONE);
        if (noMatchView != null)
            noMatchView.setVisibility(noItems && !noneAtAll ? VISIBLE : GONE);
    }
}
