package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.savables.NotesOnlyAdapter;
import com.quanetix.android.savables.SavedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One list of saved items: the favorites, the recent items (history) or the notes, newest first.
 * A tap on a record (or a note on one) goes to the rec_click handler with the Record, a tap on a
 * MEDLINE citation or search (or a note on a citation) to medline_click with the
 * MedlineDBSavable; holding a favorite goes to fav_popup_dialog with the FavMedRecord, holding a
 * note to notes_popup_dialog with the Note. The handlers are looked up at each tap, so the map may
 * be filled after the view is made. FavsAndHistoryMiniView shows the first few of each list.
 */
public class FavsAndHistoryView extends ListView {

    /** The handlers a saved-items view reports to (see the class comment); view_all gets a ViewAllClickType. */
    public enum CallbackType {
        rec_click, view_all, medline_click, fav_popup_dialog, notes_popup_dialog
    }

    /** The lists (the ordinal travels as the extra favorites_or_history_or_notes). */
    public enum ViewAllClickType {
        favorites, history, notes
    }

    private final Activity activity;
    private final ViewAllClickType type;
    private final Map<CallbackType, Handler> callbacks;
    private final ArrayList<SavedItem> items = new ArrayList<>();
    private final BaseAdapter adapter;

    public FavsAndHistoryView(Activity activity, ViewAllClickType type, HashMap<CallbackType, Handler> callbacks) {
        super(activity);
        this.activity = activity;
        this.type = type;
        // A null map becomes an empty one, so send never sees null; a given map is kept, so
        // handlers added to it later are found.
        this.callbacks = callbacks == null ? new HashMap<CallbackType, Handler>() : callbacks;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.favs_and_history_item_rl, parent, false);
                // Rows are recycled, so bindRow has to reset whatever an earlier item set; that is
                // why it clears the second line's color first.
                bindRow(FavsAndHistoryView.this.activity, row, items.get(position));
                return row;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendClick(FavsAndHistoryView.this.activity, FavsAndHistoryView.this.callbacks, items.get(position));
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return sendLongClick(FavsAndHistoryView.this.callbacks, items.get(position), FavsAndHistoryView.this.type);
            }
        });
        // The list is read from the files as soon as the view is made.
        refresh();
    }

    public ViewAllClickType getType() {
        return type;
    }

    /** Reads the list again. */
    public void refresh() {
        items.clear();
        // Integer.MAX_VALUE means no limit; favorites and history are read again from their files.
        items.addAll(getItems(activity, type, Integer.MAX_VALUE, true));
        adapter.notifyDataSetChanged();
    }

    /** The newest max items of a list; fromDB reads favorites and history again from their files. */
    public static List<SavedItem> getItems(Context context, ViewAllClickType type, int max, boolean fromDB) {
        List<SavedItem> out = new ArrayList<>();
        switch (type) {
            case notes:
                // Notes are always read anew whatever fromDB says. Notes whose record is gone are
                // dropped before counting against max.
                ArrayList<Note> notes = NotesDB.getInstance(context).getAllNotes(context, true);
                NotesOnlyAdapter.removeNotesOfAbsentRecords(context, notes);
                out.addAll(notes);
                break;
            case history:
                HistoryDB hdb = HistoryDB.getInstance(context);
                if (fromDB)
                    hdb.refresh();
                out.addAll(hdb.getList());
                break;
            // Covers favorites.
            default:
                FavoritesDB fdb = FavoritesDB.getInstance(context);
                if (fromDB)
                    fdb.refresh();
                out.addAll(fdb.getList());
        }
        // Keeps the first max items in the list's own order. The sublist is copied so the result
        // is not a view of out. Example: 10 items with max 4 give a new list of the first 4.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /** Shows a saved item in a favs_and_history_item_rl row: its icon, title and a second line. */
    public static void bindRow(Activity activity, View row, SavedItem item) {
        ImageView icon = row.findViewById(R.id.fah_item_iv);
        TextView title = row.findViewById(R.id.fah_item_title_tv);
        TextView sub = row.findViewById(R.id.fah_item_sub_tv);
        // Reset because a recycled row may still carry an earlier note's color; only notes set one
        // again.
        sub.setBackgroundColor(0);
        if (item instanceof Note) {
            Note note = (Note) item;
            // A note on a MEDLINE item gets the citation icon; any other note gets its category's
            // icon.
            if (note.getCatcode() == MedlineCategory.MEDLINE_CATCODE)
                icon.setImageResource(R.drawable.medl_favs_citation_icon);
            else
                CatImageCache.getCatImageCache().getCatIcon(activity,
                        CategoriesDB.getCategoriesDB(activity).getCategory(activity, note.getCatcode()), icon, false);
            title.setText(note.getTitle());
            // An empty or null note text falls back to the excerpt.
            String text = note.getNote() == null || note.getNote().length() == 0 ? NotesOnlyAdapter.getExcerpt(note) : note.getNote();
            sub.setText(text);
            sub.setBackgroundColor(Note.getColor(note.getColor(), activity));
        } else if (item instanceof FavMedRecord) {
            FavMedRecord fmr = (FavMedRecord) item;
            title.setText(fmr.getTitle());
            Record r = fmr.getRecord();
            // A record gets its category's icon and name; with no record the item is a MEDLINE
            // search or, otherwise, a citation.
            if (r != null) {
                CatImageCache.getCatImageCache().getCatIcon(activity, r.getCategory(activity), icon, false);
                sub.setText(r.getCategory(activity) == null ? "" : r.getCategory(activity).getName());
            } else if (fmr.getSavableType() == SavableContract.SavableType.search) {
                icon.setImageResource(R.drawable.medl_favs_search_icon);
                sub.setText(R.string.medl_search_subtext);
            } else {
                icon.setImageResource(R.drawable.medl_favs_citation_icon);
                sub.setText(R.string.medl_citation_subtext);
            }
        }
    }

    /** Sends a tap on an item to rec_click (a Record) or medline_click (a MedlineDBSavable). */
    public static void sendClick(Context context, Map<CallbackType, Handler> callbacks, SavedItem item) {
        FavMedRecord fmr = null;
        if (item instanceof Note) {
            Note note = (Note) item;
            fmr = note.toFavMedRec(context);
            // The note's record or citation is sent with the anchor note-<DBID>.
            fmr.setAnchor("note-" + note.getDBID());
        } else if (item instanceof FavMedRecord) {
            fmr = (FavMedRecord) item;
        }
        if (fmr == null)
            return;
        Record r = fmr.getRecord();
        MedlineDBSavable m = fmr.getMedlineSavable();
        // A Record wins. With no Record, medline_click gets whatever getMedlineSavable returned.
        send(callbacks, r != null ? CallbackType.rec_click : CallbackType.medline_click, r != null ? r : m);
    }

    /** Sends a held favorite to fav_popup_dialog, a held note to notes_popup_dialog; false when neither applies. */
    public static boolean sendLongClick(Map<CallbackType, Handler> callbacks, SavedItem item, ViewAllClickType list) {
        if (item instanceof Note)
            return send(callbacks, CallbackType.notes_popup_dialog, item);
        // Only a favorite held in the favorites list opens fav_popup_dialog; held in history it
        // returns false and the hold is not consumed.
        if (item instanceof FavMedRecord && list == ViewAllClickType.favorites)
            return send(callbacks, CallbackType.fav_popup_dialog, item);
        return false;
    }

    static boolean send(Map<CallbackType, Handler> callbacks, CallbackType type, Object obj) {
        Handler h = callbacks.get(type);
        // No handler for the type means nothing is sent and the result is false.
        if (h == null)
            return false;
        Message msg = Message.obtain();
        msg.obj = obj;
        h.sendMessage(msg);
        return true;
    }
}
