package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of all notes, newest first, in the small row layout (icon, title, highlighted text,
 * note). Given a MEDLINE category (argument "isMedl"), only the notes on MEDLINE citations. A tap
 * opens the note's record or citation at the note; holding a note offers its removal.
 */
public class NotesFragment extends Fragment {

    public static final String ARG_MEDLINE_CATEGORY = "isMedl";

    private ListView lv;
    private boolean medlineOnly = false;

    public NotesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Rechecked each time the fragment is created, before any note is read.
        UBActivity.recheckBlueNotesResource(getActivity());
        // Only the argument's type matters: any MedlineCategory restricts the list to MEDLINE
        // notes. Missing arguments or another type show all notes.
        medlineOnly = args != null && args.getParcelable(ARG_MEDLINE_CATEGORY) instanceof MedlineCategory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notes_ll, container, false);
        lv = v.findViewById(R.id.notes_frag_lv);
        lv.setEmptyView(v.findViewById(R.id.notes_frag_empty_tv));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap arriving after the fragment has left its activity is ignored.
                Activity a = getActivity();
                if (a != null)
                    SavedItemActivity.openSavedItem(a, (Note) parent.getItemAtPosition(position));
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Activity a = getActivity();
                if (a != null)
                    SavedItemActivity.showRemoveNoteDialog(a, (Note) parent.getItemAtPosition(position), new Runnable() {
                        @Override
                        public void run() {
                            // The list is re-read when the dialog runs this callback.
                            refresh();
                        }
                    });
                // Returning true even without an activity consumes the hold, so it never also
                // counts as a tap.
                return true;
            }
        });
        // onResume refreshes again; this first call fills the list as soon as the view exists.
        refresh();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // a note may have been edited or removed in the page it was opened in
        refresh();
    }

    /** Reads the notes again. */
    public void refresh() {
        Activity a = getActivity();
        // Before onCreateView, or without an activity, there is nothing to fill and the call does
        // nothing.
        if (a == null || lv == null)
            return;
        ArrayList<Note> notes = NotesDB.getInstance(a).getAllNotes(a, true);
        // The MEDLINE restriction removes notes in place from the freshly read list. Notes on
        // absent records are not dropped here, unlike in NotesOnlyAdapter.
        if (medlineOnly)
            for (Iterator<Note> it = notes.iterator(); it.hasNext(); )
                if (it.next().getCatcode() != MedlineCategory.MEDLINE_CATCODE)
                    it.remove();
        // A new adapter is built on every refresh rather than updating the old one.
        NotesListAdapter adapter = new NotesListAdapter(a, notes, null);
        adapter.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
        lv.setAdapter(adapter);
    }
}
