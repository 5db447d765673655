/*
 * Shows a list of notes in one of two row layouts and keeps that list in step with the notes
 * database. Large rows show the note text in its colour with edit and delete buttons. Small rows
 * show the record's category icon, title, an excerpt and the note. Editing opens a NotesView
 * dialog, which reports save, delete or cancel back through notesHandler; the handler writes the
 * change through NotesDB and refreshes the list. filterNotes and refresh replace the backing list
 * with a new database query, first passing it through NotesOnlyAdapter.removeNotesOfAbsentRecords.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.savables.NotesOnlyAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {
    private ArrayList<Note> noteItems;
    private Activity activity;
    private ListType listType;
    private Handler refreshNotesListView;
    /**
     * Receives what NotesView posts: msg.what is one of NotesView's ACTION_ codes and msg.obj is
     * the edited Note. Returning false leaves any other code unhandled.
     */
    private Handler notesHandler = new Handler(
            new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                	NotesDB ndb = NotesDB.getInstance(activity);
                    Note note = (Note)msg.obj;
                    switch (msg.what) {
                        case NotesView.ACTION_SAVE:

                        	// A blue note is stored as MBN and any other colour as MLU on a
                        	// MEDLINE citation (catcode 364) or FTD on a record, so the type must
                        	// be set again on every save in case the colour changed.
                        	if (note.getColor() == Note.Color.blue)
                        		note.setType(Note.Type.MBN);
                        	else
                        		note.setType(note.getCatcode() == MedlineCategory.MEDLINE_CATCODE ? Note.Type.MLU : Note.Type.FTD);
                        	
                        	ndb.updateNote(note);
                            notifyDataSetChanged();
                        	break;

                        // The note leaves the database and the list.
                        case NotesView.ACTION_DELETE:
                            // The dialog was built with the list's own Note instance, so removing
                            // by object finds that entry.
                            noteItems.remove(note);
                            notifyDataSetChanged();
                            notifyDataSetInvalidated();
                            ndb.removeNote(note);
                            break;

                        case NotesView.ACTION_CANCEL:
                            break;

                        default:
                            return false;
                    }
                    return true;
                }
            }
    );

    /**
     * Rows start in the large layout until setListType switches them.
     */
    public NotesListAdapter(Activity a, ArrayList<Note> notesList, Handler refreshNotesListView) {
        activity = a;
        this.noteItems = notesList;
        this.listType = ListType.NOTES_LIST_LARGE;
        this.refreshNotesListView = refreshNotesListView;
        
        NotesOnlyAdapter.removeNotesOfAbsentRecords(a, notesList);
    }

    public int getCount() {
        return noteItems.size();
    }

    public Object getItem(int position) {
        return noteItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Logs each call, then picks the row builder for the current listType; an unmatched type also
     * gets the large row.
     */
    public View getView(final int position, View row, ViewGroup parent) {
    	Log.i("jjjsync", "NotesListAdapter.getView(), position: " + position);
        switch (listType) {
            case NOTES_LIST_LARGE: return getViewLarge(activity, position, row, parent);
            case NOTES_LIST_SMALL: return getViewSmall(position, row, parent);
            default: return getViewLarge(activity, position, row, parent);
        }
    }

    /**
     * Tapping the note text and pressing the edit button both open the same editing dialog on the
     * note at this position. Delete asks for confirmation first.
     */
    public View getViewLarge(final Activity a, final int position, View row, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.note_item_large_rl, null);

        TextView note = (TextView)vi.findViewById(R.id.note_tv);
        ImageButton editButton = (ImageButton)vi.findViewById(R.id.bt_notes_edit);
        ImageButton deleteButton = (ImageButton)vi.findViewById(R.id.bt_notes_delete);

        note.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                NotesView notesView = new NotesView(a, notesHandler, noteItems.get(position));
                notesView.showNotesDialog(notesView);
            }

        });


        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NotesView notesView = new NotesView(a, notesHandler, noteItems.get(position));
                notesView.showNotesDialog(notesView);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	final NotesDB ndb = new NotesDB(a);
            	final Note noteToDelete = noteItems.get(position);
            	new AlertDialog.Builder(a)
                .setMessage(R.string.notes_delete_confirmation)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The database delete comes first, then the entry at this index is removed
                    	// and the list redrawn. The owner is then told through
                    	// refreshNotesListView with message 0.
                    	ndb.removeNote(noteToDelete); // now delete it from the db
                        removeNote(position);
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();
                        if (refreshNotesListView != null){
                        	refreshNotesListView.sendEmptyMessage(0);
                        }
                        
                        // Once the last note is gone, the hosting activity is closed.
                        if (getCount() == 0 && a != null){
                        	a.finish();
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
            }
        });

        // Read-only notes lose both buttons, so tapping the text to open the view is the only
        // action left.
        if (!noteItems.get(position).isEditable()) {
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }

        note = (TextView)vi.findViewById(R.id.note_tv);
        note.setBackgroundColor(Note.getColor(noteItems.get(position).getColor(), a));
        note.setText(noteItems.get(position).getNote());

        return vi;
    }

    /**
     * Uses the Medline citation icon for catcode 364 and otherwise the category stored for the
     * note's catcode.
     */
    public View getViewSmall(int position, View row, ViewGroup parent) {
        ContentCategory cat;
        Note note = noteItems.get(position);
        
        // catcode 364 marks a Medline citation note
        if (note.getCatcode() == MedlineCategory.MEDLINE_CATCODE){
        	cat = new MedlineCategory(activity);
        	((MedlineCategory)cat).setIconType(MedlineCategory.IconType.notes_citation); 
        }
        else {
        	CategoriesDB db = CategoriesDB.getCategoriesDB(activity);
        	cat = db.getCategory(activity, note.getCatcode());
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.note_item_small_fl, null);

        ImageView imageView = (ImageView)vi.findViewById(R.id.icon_iv);

        imageView.setVisibility(View.VISIBLE);
        TextView title = (TextView)vi.findViewById(R.id.title_tv);
        title.setText(note.getTitle());
        TextView content = (TextView)vi.findViewById(R.id.content_tv);
        
        // When the length is under 50, the start location is cut to that many characters; e.g.
        // length 20 shows its first 20. getStartLocation must then be at least getLength
        // characters long, or substring throws.
        if (note.getLength() < 50)
            content.setText(note.getStartLocation().substring(0, note.getLength()));
        else
            content.setText(note.getStartLocation());
        TextView noteTextView = (TextView)vi.findViewById(R.id.note_tv);
        noteTextView.setText(note.getNote());

        // The icon is loaded into imageView through the shared category image cache.
        CatImageCache.getCatImageCache().getCatIcon(activity, cat, imageView, false);

        content.setBackgroundColor(Note.getColor(note.getColor(), activity));
        return vi;
    }
    

    /**
     * removeNote and addNote change only the in-memory list; callers must notify the adapter
     * themselves.
     */
    public void removeNote(int position) {
        noteItems.remove(position);
    }

    public void addNote(Note note) {
        noteItems.add(note);
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }
    
    /**
     * Replaces the backing list with a new one. After this, the list passed to the constructor no
     * longer feeds the adapter.
     */
    public void filterNotes(NoteFilter noteFilter) {
        NotesDB ndb = NotesDB.getInstance(activity);
        // Update the content
        ArrayList<Note> newNotes = ndb.getFilteredNotes(activity, noteFilter);
        NotesOnlyAdapter.removeNotesOfAbsentRecords(activity, newNotes);
        noteItems = newNotes;

        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    public void refresh() {
        NotesDB ndb = NotesDB.getInstance(activity);

        // Update the content
        ArrayList<Note> newNotes = ndb.getAllNotes(activity, true);
        NotesOnlyAdapter.removeNotesOfAbsentRecords(activity, newNotes);
        noteItems = newNotes;

        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }
    
    /**
     * Orders notes oldest first by getTime; e.g. times 5, 2, 9 become 2, 5, 9. It does not notify
     * the adapter, so the caller must redraw.
     */
    public void sort()
    {
    	Collections.sort(noteItems, new Comparator<Note>(){
         public int compare(Note a, Note b) {
             if (a.getTime() > b.getTime())
                return 1;
             else if (a.getTime() < b.getTime())
            	 return -1;
             else
            	 return 0;
         }
        });
    }


    /**
     * Selects which row builder getView uses.
     */
    public static enum ListType {
        NOTES_LIST_LARGE,
        NOTES_LIST_SMALL,
    };

}
