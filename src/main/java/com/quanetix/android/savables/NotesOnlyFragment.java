package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.utility.LineDividerItemDecoration;

/**
 * The notes page of the saved-items screens: the notes (NotesOnlyAdapter) under a filter button
 * and the name of the active filter. The filter button asks the host for the filter popup
 * (onFilterClick); taps go to the host's OnSavedItemClickListener.
 */
public class NotesOnlyFragment extends Fragment implements Updatable {

    private SavedItemFragmentListener listener;
    private OnSavedItemClickListener clickListener;
    private NotesOnlyAdapter adapter;
    private TextView filterTV;

    /**
     * The system recreates fragments through this public no-argument constructor, so it must stay.
     */
    public NotesOnlyFragment() {
        // Required empty public constructor
    }

    public static NotesOnlyFragment newInstance() {
        return new NotesOnlyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required of the host, and attaching to anything else fails here.
        // onAttach runs before onCreate, so clickListener is set when the adapter gets it.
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
        // Rechecked before the adapter reads the notes. The filter popup decides by
        // hasBlueNotesResource whether to offer blue and screen-name filters.
        UBActivity.recheckBlueNotesResource(getActivity());
        // Made in onCreate, so the filter survives a recreated view, and showFilterName then shows
        // the kept filter.
        adapter = new NotesOnlyAdapter(getActivity());
        adapter.setOnNoteItemClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SavedItemRecyclerView rv = view.findViewById(R.id.recycler_notes);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        rv.setEmptyView(view.findViewById(R.id.notes_empty_ll), view.findViewById(R.id.notes_no_match_tv));
        rv.addItemDecoration(new LineDividerItemDecoration(
                ContextCompat.getDrawable(getContext(), R.drawable.list_item_divider_gray)));

        filterTV = view.findViewById(R.id.notes_filter_tv);
        // Runs after filterTV is found, so the name shown is that of the filter the adapter
        // already holds.
        showFilterName();
        Button filterB = view.findViewById(R.id.notes_filter_b);
        filterB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onFilterClick();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so a filter set while no view exists only updates the adapter. Its name is shown
        // again in onViewCreated.
        filterTV = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void showFilterName() {
        if (filterTV == null)
            return;
        NoteFilter f = adapter.getFilter();
        // A null filter shows the same title as the popup's "all" choice.
        filterTV.setText(f == null ? getString(R.string.notes_filter_all) : f.getTitle());
    }

    /** Shows only the notes the filter lets through. */
    public void setFilterType(NoteFilter filter) {
        // Before onCreate the adapter is null and the filter is dropped.
        if (adapter == null)
            return;
        adapter.setFilter(filter);
        showFilterName();
    }

    /** Reads the notes again (keeping the filter). */
    @Override
    public void update(boolean updateAsset) {
        // The filter is kept and the selection cleared by refresh; updateAsset is ignored.
        if (adapter != null)
            adapter.refresh();
    }
}
