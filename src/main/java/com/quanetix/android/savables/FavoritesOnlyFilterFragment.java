package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavoritesDB;

/**
 * The favorites filter popup of the saved-items screens: the filters and the tags
 * (FavoritesFilterRecyclerAdapter). A choice goes to the screen's handleFilterSelection(FilterType,
 * tag), which applies it and closes the popup; the close button just closes it.
 */
public class FavoritesOnlyFilterFragment extends Fragment {

    private static final String ARG_FILTER_TYPE = "filterType";
    private static final String ARG_FILTER_TAG = "filterTag";

    public FavoritesOnlyFilterFragment() {
        // Required empty public constructor
    }

    public static FavoritesOnlyFilterFragment newInstance(FavoritesFilterRecyclerAdapter.FilterType activeFilter, String activeTag) {
        FavoritesOnlyFilterFragment f = new FavoritesOnlyFilterFragment();
        Bundle args = new Bundle();
        // A null filter is stored as -1 and read back as no active filter.
        args.putInt(ARG_FILTER_TYPE, activeFilter == null ? -1 : activeFilter.ordinal());
        args.putString(ARG_FILTER_TAG, activeTag);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.saved_item_filter_frag_ll, container, false);
        Context context = inflater.getContext();
        // Missing arguments count as no active filter and no tag.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        int ord = args.getInt(ARG_FILTER_TYPE, -1);
        FavoritesFilterRecyclerAdapter.FilterType active =
                ord < 0 ? null : FavoritesFilterRecyclerAdapter.FilterType.values()[ord];

        RecyclerView rv = v.findViewById(R.id.filter_rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(new FavoritesFilterRecyclerAdapter(context, active, args.getString(ARG_FILTER_TAG),
                FavoritesDB.getInstance(context).getAllTags(), !UBActivity.isMedlApp(context),
                new MedlineCategory(context).getMedlineEnabled(),
                new FavoritesFilterRecyclerAdapter.OnFilterSelectedListener() {
                    @Override
                    public void onFilterSelected(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
                        // The popup does not close itself here; the screen closes it when it
                        // handles the choice.
                        deliverFilterSelection(FavoritesOnlyFilterFragment.this, type, tag);
                    }
                }));

        Button close = v.findViewById(R.id.filter_close_b);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterPopup(FavoritesOnlyFilterFragment.this);
            }
        });
        return v;
    }

    /** Hands a chosen filter (FilterType or NoteFilter) to the saved-items screen hosting the popup. */
    static void deliverFilterSelection(Fragment popup, Object selected, String tag) {
        Activity a = popup.getActivity();
        if (a instanceof SavedItemTabletActivity)
            ((SavedItemTabletActivity) a).handleFilterSelection(selected, tag);
        else if (a instanceof SavedItemActivity)
            ((SavedItemActivity) a).handleFilterSelection(selected, tag);
    }

    /** Takes the popup away (it was added to the back stack under its class name). */
    static void closeFilterPopup(Fragment popup) {
        // A detached popup has no fragment manager, and then nothing is popped.
        FragmentManager fm = popup.getFragmentManager();
        if (fm != null)
            fm.popBackStack(popup.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
