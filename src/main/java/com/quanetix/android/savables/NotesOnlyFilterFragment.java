package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The notes filter popup of the saved-items screens: all notes, one colour, the user's own blue
 * notes and the shared blue notes of each other user (by screen name). A choice goes to the
 * screen's handleFilterSelection(NoteFilter, null); the close button just closes the popup.
 */
public class NotesOnlyFilterFragment extends Fragment {

    // the active filter travels as Serializable
    private static final String ARG_ACTIVE_FILTER = "activeFilter";
    private static final String ACTIVE_MARK = "\u2713 ";

    public NotesOnlyFilterFragment() {
        // Required empty public constructor
    }

    public static NotesOnlyFilterFragment newInstance(NoteFilter activeFilter) {
        NotesOnlyFilterFragment f = new NotesOnlyFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ACTIVE_FILTER, activeFilter);
        f.setArguments(args);
        return f;
    }

    /** The filters to offer, "all" first. */
    public static ArrayList<NoteFilter> getFilters(Context context) {
        ArrayList<NoteFilter> filters = new ArrayList<>();
        filters.add(new NoteFilter(context.getString(R.string.notes_filter_all)));
        boolean blue = UBActivity.hasBlueNotesResource();
        for (Note.Color c : Note.Color.values()) {
            if (c == Note.Color.blue && !blue)
                continue;
            filters.add(new NoteFilter(NoteFilter.Type.COLOR, context.getString(R.string.notes_filter_color, c.name()), c.name()));
        }
        if (blue) {
            filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, NoteFilter.MY_BLUE_VALUE, NoteFilter.MY_BLUE_VALUE));
            Set<String> names = new LinkedHashSet<>();
            for (Note n : NotesDB.getInstance(context).getAllNotes(context, true))
                if (n.getType() == Note.Type.PBN && n.getScreenName() != null && n.getScreenName().length() > 0)
                    names.add(n.getScreenName());
            for (String name : names)
                filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, NoteFilter.INDIVIDUAL_BLUE_PREFIX + name,
                        NoteFilter.INDIVIDUAL_BLUE_PREFIX + name));
        }
        return filters;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.saved_item_filter_frag_ll, container, false);
        // this popup lists its filters in a ListView (NotesFilterListAdapter) instead of the RecyclerView
        v.findViewById(R.id.filter_rv).setVisibility(View.GONE);
        ListView lv = v.findViewById(R.id.filter_lv);
        lv.setVisibility(View.VISIBLE);
        final ArrayList<NoteFilter> filters = getFilters(inflater.getContext());
        lv.setAdapter(new NotesFilterListAdapter(getActivity(), filters, null));
        NoteFilter active = getArguments() == null ? null : (NoteFilter) getArguments().getSerializable(ARG_ACTIVE_FILTER);
        if (active != null)
            for (int i = 0; i < filters.size(); i++)
                if (filters.get(i).getType() == active.getType() && filters.get(i).getValue().equals(active.getValue()))
                    filters.get(i).setTitle(ACTIVE_MARK + filters.get(i).getTitle());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoteFilter chosen = filters.get(position);
                if (chosen.getTitle().startsWith(ACTIVE_MARK))
                    chosen.setTitle(chosen.getTitle().substring(ACTIVE_MARK.length()));
                FavoritesOnlyFilterFragment.deliverFilterSelection(NotesOnlyFilterFragment.this, chosen, null);
            }
        });

        Button close = v.findViewById(R.id.filter_close_b);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoritesOnlyFilterFragment.closeFilterPopup(NotesOnlyFilterFragment.this);
            }
        });
        return v;
    }
}
