package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.R;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.LineDividerItemDecoration;

/**
 * The favorites page of the saved-items screens: a search field and a filter button above the
 * favorites (FavoritesOnlyAdapter). Typing asks the host to search (onSearched), the filter button
 * asks it for the filter popup (onFilterClick); pulling the list down syncs the favorites with the
 * server and then reads them again (onRefreshed). Taps go to the host's OnSavedItemClickListener.
 */
public class FavoritesOnlyFragment extends Fragment implements Updatable {

    private SavedItemFragmentListener listener;
    private OnSavedItemClickListener clickListener;
    private FavoritesOnlyAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The system recreates fragments through this public no-argument constructor, so it must stay.
     */
    public FavoritesOnlyFragment() {
        // Required empty public constructor
    }

    public static FavoritesOnlyFragment newInstance() {
        return new FavoritesOnlyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required of the host. Attaching to anything else fails here, instead
        // of later when a tap or search has nowhere to go.
        if (context instanceof SavedItemFragmentListener && context instanceof OnSavedItemClickListener) {
            listener = (SavedItemFragmentListener) context;
            clickListener = (OnSavedItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SavedItemFragmentListener and "
                    + "OnSavedItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made in onCreate, not with the view, so its filter, search and selection
        // outlive a destroyed and recreated view. clickListener is already set because onAttach
        // runs before onCreate.
        adapter = new FavoritesOnlyAdapter(getActivity());
        adapter.setOnFavoriteItemClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SavedItemRecyclerView rv = view.findViewById(R.id.recycler_favorites);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        rv.setEmptyView(view.findViewById(R.id.favorites_empty_ll), view.findViewById(R.id.favorites_no_match_tv));
        rv.addItemDecoration(new LineDividerItemDecoration(
                ContextCompat.getDrawable(getContext(), R.drawable.list_item_divider_gray), true));

        EditText searchET = view.findViewById(R.id.favorites_search_et);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // listener is null after onDetach, and an edit arriving then is dropped.
                // afterTextChanged fires for every edit, so clearing the field searches with an
                // empty string.
                if (listener != null)
                    listener.onSearched(s.toString());
            }
        });

        Button filterB = view.findViewById(R.id.favorites_filter_b);
        filterB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onFilterClick();
            }
        });

        refreshLayout = view.findViewById(R.id.favorites_srl);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Context context = getContext();
                // A pull can finish after the fragment has left its host, and without a context
                // there is nothing to sync with.
                if (context == null)
                    return;
                // The Handler is made here on the main thread, so handleMessage runs there and may
                // touch views. Any message ends the refresh, whatever it carries.
                SyncFavorites.getSyncFavorites(context).sync(false, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // refreshLayout is nulled in onDestroyView, so a sync that outlives the
                        // view finds null here and only the spinner update is skipped.
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        // The list is re-read and the host told only while the fragment is added.
                        // update(false) keeps the selected row.
                        if (isAdded()) {
                            update(false);
                            if (listener != null)
                                listener.onRefreshed();
                        }
                        return false;
                    }
                }));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a sync still running does not hold or touch the spinner of a destroyed
        // layout.
        refreshLayout = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /** Shows only the favorites of a kind (or, for TAGS, with the tag). */
    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
        // Before onCreate the adapter is null and the filter is dropped, not kept for later.
        if (adapter == null || type == null)
            return;
        // Only TAGS uses the tag; for other kinds the tag is ignored.
        if (type == FavoritesFilterRecyclerAdapter.FilterType.TAGS)
            adapter.setFilterTag(tag);
        else
            adapter.setFilterType(type);
    }

    /** Shows the favorites whose title contains the text (all favorites, newest first). */
    public void setSearchString(String query) {
        // A null query searches with an empty string.
        if (adapter != null)
            adapter.setSearchString(query == null ? "" : query);
    }

    /** Reads the favorites and tags again; updateAsset also clears the selected row. */
    @Override
    public void update(boolean updateAsset) {
        if (adapter == null)
            return;
        adapter.refreshFromDB();
        if (updateAsset)
            adapter.resetSelection();
    }

    /**
     * Redraws every row from the adapter's current data without reading the database; update
     * re-reads it.
     */
    public void notifyRecyclerViewDataChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
