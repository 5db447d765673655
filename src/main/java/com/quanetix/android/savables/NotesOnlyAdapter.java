package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The notes of the saved-items screens, newest first, optionally filtered (NoteFilter). Each row
 * shows the icon of the note's category, the title of its record or citation, the highlighted
 * text in the note's colour and the note. Notes whose record is no longer on the device are left
 * out.
 */
public class NotesOnlyAdapter extends SavedItemAdapter {

    private final Activity activity;
    private ArrayList<Note> notes = new ArrayList<>();
    private int unfilteredCount = 0;
    private NoteFilter filter = null;
    private OnSavedItemClickListener clickListener;
    /**
     * Tab mode is read once at construction; rows are highlighted as selected only in tab mode.
     */
    private final boolean selectable = UBActivity.getTabMode();
    /**
     * -1 means no row is selected.
     */
    private int selectedItem = -1;

    public NotesOnlyAdapter(Activity activity) {
        this.activity = activity;
        // The database is read already in the constructor, so an adapter is filled before the list
        // shows it.
        refresh();
    }

    public void setOnNoteItemClickListener(OnSavedItemClickListener listener) {
        clickListener = listener;
    }

    /** Shows only the notes the filter lets through; null shows all. */
    public void setFilter(NoteFilter filter) {
        this.filter = filter;
        refresh();
    }

    public NoteFilter getFilter() {
        return filter;
    }

    /** Reads the notes again. */
    public void refresh() {
        NotesDB ndb = NotesDB.getInstance(activity);
        ArrayList<Note> all = ndb.getAllNotes(activity, true);
        removeNotesOfAbsentRecords(activity, all);
        // The count excludes notes on absent records. If every note lost its record, the list
        // shows the empty view, not the no-match view.
        unfilteredCount = all.size();
        // An ALL filter is treated as no filter, so no second query runs.
        if (filter == null || filter.getType() == NoteFilter.Type.ALL) {
            notes = all;
        } else {
            notes = ndb.getFilteredNotes(activity, filter);
            // The filtered query is checked again, so a filtered list never shows a note the
            // unfiltered count left out.
            removeNotesOfAbsentRecords(activity, notes);
        }
        // The selection is cleared because its position referred to the old list.
        selectedItem = -1;
        notifyDataSetChanged();
    }

    /**
     * Drops, in place, the notes on records that are no longer on the device (their category or
     * the record itself is gone). Notes on MEDLINE citations (category 364) always stay.
     */
    public static void removeNotesOfAbsentRecords(Context context, ArrayList<Note> notes) {
        // A null or empty list is left as it is.
        if (notes == null || notes.isEmpty())
            return;
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        for (Iterator<Note> it = notes.iterator(); it.hasNext(); ) {
            Note n = it.next();
            ContentCategory cat = catDB.getCategory(context, n.getCatcode());
            // MEDLINE notes stay even when no category is found for them. Every other note costs
            // one category lookup and one presence check.
            if (n.getCatcode() != MedlineCategory.MEDLINE_CATCODE
                    && (cat == null || !new IndexRecord(new RecordUrl(n.getCode()), cat).isPresent(context)))
                it.remove();
        }
    }

    @Override
    public int getUnfilteredItemCount() {
        return unfilteredCount;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public Note getItem(int position) {
        return notes.get(position);
    }

    @Override
    public SavedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item_small_fl, parent, false);
        return new NoteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SavedItemViewHolder holder, int position) {
        final Note note = notes.get(position);
        // The listeners keep this bind's position. refresh rebinds all rows through
        // notifyDataSetChanged, so the position matches the current list.
        final int pos = position;
        holder.updateUI(note, position);
        if (selectable)
            holder.setSelected(pos == selectedItem);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note's ID goes into the set shared by all saved-item lists.
                setClickedOnThisSession(note.getID());
                if (clickListener != null)
                    clickListener.onSavedItemClick(note);
                // Only the old and new rows are rebound. Tapping the selected row again changes
                // nothing, and old is skipped when it is -1.
                if (selectable && selectedItem != pos) {
                    int old = selectedItem;
                    selectedItem = pos;
                    if (old > -1)
                        notifyItemChanged(old);
                    notifyItemChanged(pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null)
                    clickListener.onSavedItemLongClick(note);
                // Returning true consumes the hold, so no tap follows it.
                return true;
            }
        });
    }

    /** The excerpt a note row shows: the start of the highlighted text, at most the note's length. */
    public static String getExcerpt(Note note) {
        // Example: start "abcdefgh" with length 3 gives "abc". Length 0, or 8 and above, gives the
        // whole string, and a null start gives "".
        String start = note.getStartLocation() == null ? "" : note.getStartLocation();
        int len = note.getLength();
        return len > 0 && len < start.length() ? start.substring(0, len) : start;
    }

    public class NoteViewHolder extends SavedItemViewHolder {

        private final ImageView icon;
        private final TextView title, content, noteText;

        NoteViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon_iv);
            title = v.findViewById(R.id.title_tv);
            content = v.findViewById(R.id.content_tv);
            noteText = v.findViewById(R.id.note_tv);
        }

        @Override
        public void updateUI(Object savableObject, int position) {
            // Anything but a Note leaves the row as it is.
            if (!(savableObject instanceof Note))
                return;
            Note note = (Note) savableObject;
            ContentCategory cat;
            // MEDLINE notes get the citation icon from a new MedlineCategory instead of a category
            // from the database.
            if (note.getCatcode() == MedlineCategory.MEDLINE_CATCODE) {
                MedlineCategory mc = new MedlineCategory(activity);
                mc.setIconType(MedlineCategory.IconType.notes_citation);
                cat = mc;
            } else {
                cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, note.getCatcode());
            }
            CatImageCache.getCatImageCache().getCatIcon(activity, cat, icon, false);
            title.setText(note.getTitle());
            content.setText(getExcerpt(note));
            content.setBackgroundColor(Note.getColor(note.getColor(), activity));
            noteText.setText(note.getNote());
            // An empty or null note hides its line.
            noteText.setVisibility(note.getNote() == null || note.getNote().length() == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setSelected(boolean isSelected) {
            // Both states are set on every bind because rows are recycled.
            itemView.setBackgroundResource(isSelected ? R.drawable.color_lv_pressed : R.drawable.color_lv_normal);
        }
    }
}
