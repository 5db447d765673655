package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.SavedItem;

import java.util.HashMap;
import java.util.List;

/**
 * The saved-items panel of the tablet home: the newest few favorites, notes (when the account has
 * notes) and recent items, each section with a "View all" link (view_all handler, with the
 * section's ViewAllClickType). Taps and holds go to the handlers as in FavsAndHistoryView. The
 * handlers are looked up at each tap, so the caller may add some after making the view.
 */
public class FavsAndHistoryMiniView {

    /** Items shown per section. */
    public static final int MAX_ITEMS = 4;

    private final ViewGroup root;
    private final HashMap<FavsAndHistoryView.CallbackType, Handler> callbacks;

    public FavsAndHistoryMiniView(UBActivity activity, RelativeLayout container,
                                  HashMap<FavsAndHistoryView.CallbackType, Handler> callbacks) {
        // A null map becomes an empty one, so lookups in send never see null. A map passed in is
        // kept as is, so handlers the caller adds to it later are found.
        this.callbacks = callbacks == null ? new HashMap<FavsAndHistoryView.CallbackType, Handler>() : callbacks;
        root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.favs_and_history_mini_ll, container, false);
        // Without a container the root is inflated but attached nowhere; the caller places it
        // through getView.
        if (container != null) {
            container.removeAllViews();
            container.addView(root);
        }
        setUpViewAll(R.id.fah_favs_view_all_tv, FavsAndHistoryView.ViewAllClickType.favorites);
        setUpViewAll(R.id.fah_notes_view_all_tv, FavsAndHistoryView.ViewAllClickType.notes);
        setUpViewAll(R.id.fah_history_view_all_tv, FavsAndHistoryView.ViewAllClickType.history);
        // The first draw reads favorites and history from their files; later redraws may reuse the
        // lists.
        initialize(activity, null, true);
    }

    public View getView() {
        return root;
    }

    private void setUpViewAll(int id, final FavsAndHistoryView.ViewAllClickType type) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavsAndHistoryView.send(callbacks, FavsAndHistoryView.CallbackType.view_all, type);
            }
        });
    }

    /** Redraws the sections from the lists as last read; done (may be null) gets message 0. */
    public void initialize(Activity activity, Handler done) {
        initialize(activity, done, false);
    }

    /** Redraws the sections; fromDB reads favorites and history again from their files first (after a sync). */
    public void initialize(Activity activity, Handler done, boolean fromDB) {
        fill(activity, FavsAndHistoryView.ViewAllClickType.favorites, R.id.fah_favs_items_ll, R.id.fah_favs_empty_tv, fromDB);
        // Without a notes resource the whole notes section is hidden and its list is not read at
        // all.
        boolean notes = UBActivity.hasNotesResource(activity);
        root.findViewById(R.id.fah_notes_section_ll).setVisibility(notes ? View.VISIBLE : View.GONE);
        if (notes)
            fill(activity, FavsAndHistoryView.ViewAllClickType.notes, R.id.fah_notes_items_ll, R.id.fah_notes_empty_tv, fromDB);
        fill(activity, FavsAndHistoryView.ViewAllClickType.history, R.id.fah_history_items_ll, R.id.fah_history_empty_tv, fromDB);
        // Sent only after every section is filled; done gets no message otherwise.
        if (done != null)
            done.sendEmptyMessage(0);
    }

    private void fill(final Activity activity, final FavsAndHistoryView.ViewAllClickType type, int itemsId, int emptyId,
                      boolean fromDB) {
        LinearLayout itemsLL = root.findViewById(itemsId);
        TextView emptyTV = root.findViewById(emptyId);
        // Rows are dropped first, so repeated initialize calls never pile up duplicates.
        itemsLL.removeAllViews();
        List<SavedItem> items = FavsAndHistoryView.getItems(activity, type, MAX_ITEMS, fromDB);
        // The empty text shows only when the section has no items at all.
        emptyTV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (final SavedItem item : items) {
            View row = inflater.inflate(R.layout.favs_and_history_item_rl, itemsLL, false);
            FavsAndHistoryView.bindRow(activity, row, item);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavsAndHistoryView.sendClick(activity, callbacks, item);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The result of send is passed on, so a hold with no matching handler is not
                    // consumed.
                    return FavsAndHistoryView.sendLongClick(callbacks, item, type);
                }
            });
            itemsLL.addView(row);
        }
    }
}
