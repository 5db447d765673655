package com.quanetix.android.savables;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of the favorites filter popup: the three views of all favorites (grouped by kind,
 * by date, by name), one kind only (records, citations, searches), the pinned ones, then one row
 * per tag under a "TAGS" header. The active choice is highlighted; a tap tells the listener.
 */
public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<FavoritesFilterRecyclerAdapter.FilterViewHolder> {

    /** The filters; ALL_* are the ones kept from one run to the next (PropsLoader's sticky filter). */
    public enum FilterType {
        /**
         * FavoritesOnlyFilterFragment passes these as ordinals in its arguments. Reordering the
         * constants changes which filter a stored ordinal means.
         */
        ALL_DATE, ALL_GROUP, ALL_NAME, RECORDS, CITATIONS, SEARCHES, PINS, TAGS
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(FilterType type, String tag);
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FILTER = 1;

    /** One row: a filter (with its tag for TAGS) or a header (type null). */
    private static final class Entry {
        /**
         * A null type marks a header row.
         */
        final FilterType type;
        final String tag;
        final String label;

        Entry(FilterType type, String tag, String label) {
            this.type = type;
            this.tag = tag;
            this.label = label;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final FilterType activeType;
    private final String activeTag;
    private final OnFilterSelectedListener listener;

    /**
     * records, medline: whether record favorites and MEDLINE favorites (citations, searches) can
     * exist in this app, so that their filters are offered. The tag "pin" is offered as PINS only.
     */
    public FavoritesFilterRecyclerAdapter(Context context, FilterType activeType, String activeTag, List<String> tags,
                                          boolean records, boolean medline, OnFilterSelectedListener listener) {
        this.activeType = activeType;
        // A null tag becomes "", so the tag comparison in onBindViewHolder cannot meet null.
        this.activeTag = activeTag == null ? "" : activeTag;
        this.listener = listener;
        // The rows are in list order, not enum order: ALL_GROUP comes first.
        entries.add(new Entry(FilterType.ALL_GROUP, null, context.getString(R.string.favs_filter_all_group)));
        entries.add(new Entry(FilterType.ALL_DATE, null, context.getString(R.string.favs_filter_all_date)));
        entries.add(new Entry(FilterType.ALL_NAME, null, context.getString(R.string.favs_filter_all_name)));
        if (records)
            entries.add(new Entry(FilterType.RECORDS, null, context.getString(R.string.favs_filter_records)));
        if (medline) {
            entries.add(new Entry(FilterType.CITATIONS, null, context.getString(R.string.favs_filter_citations)));
            entries.add(new Entry(FilterType.SEARCHES, null, context.getString(R.string.favs_filter_searches)));
        }
        // PINS is always offered, even when no favorite is pinned.
        entries.add(new Entry(FilterType.PINS, null, context.getString(R.string.favs_filter_pins)));
        List<Entry> tagEntries = new ArrayList<>();
        if (tags != null)
            for (String tag : tags)
                if (!"pin".equals(tag))
                    tagEntries.add(new Entry(FilterType.TAGS, tag, tag));
        // The header appears only when at least one tag other than "pin" exists.
        if (!tagEntries.isEmpty()) {
            entries.add(new Entry(null, null, context.getString(R.string.favs_filter_tags_header)));
            entries.addAll(tagEntries);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header and filter rows use different layouts, so the view type must follow whether type
        // is null.
        return entries.get(position).type == null ? VIEW_TYPE_HEADER : VIEW_TYPE_FILTER;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_HEADER ? R.layout.favorites_filter_header_tv : R.layout.favorites_filter_item_tv;
        return new FilterViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        final Entry e = entries.get(position);
        holder.tv.setText(e.label);
        // A header takes no tap and keeps its layout's background.
        if (e.type == null) {
            holder.tv.setOnClickListener(null);
            return;
        }
        // A TAGS row is active only when its tag matches too; the other rows match on type alone.
        boolean active = e.type == activeType && (e.type != FilterType.TAGS || activeTag.equals(e.tag));
        // Both branches set the background, so a recycled holder never keeps the highlight of
        // another row.
        holder.tv.setBackgroundResource(active ? R.drawable.color_lv_pressed : R.drawable.color_lv_normal);
        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap does nothing.
                if (listener != null)
                    listener.onFilterSelected(e.type, e.tag);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView tv;

        FilterViewHolder(TextView tv) {
            super(tv);
            this.tv = tv;
        }
    }
}
