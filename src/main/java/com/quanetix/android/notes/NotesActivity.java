package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import java.util.ArrayList;

/**
 * The notes of one record or citation (extra notes_record = its code; extra cat_code = its
 * category, MEDLINE citations by default), each with its colour, edit and delete buttons. A
 * note edited or deleted here changes in its page when the user goes back (the caller reloads its
 * notes on this screen's result); deleting the last note closes the screen. Without
 * notes_record it shows all notes (NotesFragment).
 */
public class NotesActivity extends UBActivity {

    private NotesListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity_ll);
        recheckBlueNotesResource(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.category_notes);
        }
        // whatever happens here, the caller reloads its notes
        setResult(RESULT_OK);

        Bundle extras = getIntent().getExtras();
        String recordCode = extras == null ? null : extras.getString(IntentExtraField.notes_record.name());
        ListView lv = findViewById(R.id.notes_lv);
        TextView emptyTV = findViewById(R.id.notes_empty_tv);
        if (recordCode == null || recordCode.trim().length() == 0) {
            lv.setVisibility(View.GONE);
            emptyTV.setVisibility(View.GONE);
            NotesFragment nf = new NotesFragment();
            Bundle args = new Bundle();
            if (isMedlApp(this))
                args.putParcelable("isMedl", new MedlineCategory(this));
            nf.setArguments(args);
            if (!(getSupportFragmentManager().findFragmentById(R.id.notes_frag_fl) instanceof NotesFragment))
                getSupportFragmentManager().beginTransaction().add(R.id.notes_frag_fl, nf).commit();
            return;
        }

        int catCode = extras.getInt(IntentExtraField.cat_code.name(), MedlineCategory.MEDLINE_CATCODE);
        ArrayList<Note> notes = getNotesOf(catCode, recordCode.trim());
        if (!notes.isEmpty() && ab != null && notes.get(0).getTitle() != null && notes.get(0).getTitle().length() > 0)
            ab.setSubtitle(notes.get(0).getTitle());
        adapter = new NotesListAdapter(this, notes, null);
        adapter.setListType(NotesListAdapter.ListType.NOTES_LIST_LARGE);
        adapter.sort();
        lv.setAdapter(adapter);
        lv.setEmptyView(emptyTV);
    }

    /** The notes on the item with this code in this category, oldest first. */
    private ArrayList<Note> getNotesOf(int catCode, String code) {
        ArrayList<Note> notes = new ArrayList<>();
        int c;
        try {
            c = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return notes;
        }
        NotesDB ndb = NotesDB.getInstance(this);
        if (catCode == MedlineCategory.MEDLINE_CATCODE)
            return ndb.getNotesListByCode(this, c);
        for (Note n : ndb.getAllNotes(this, false))
            if (n.getCatcode() == catCode && n.getCode() == c)
                notes.add(n);
        return notes;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A handler for a held note of the tablet home's saved-items panel (msg.obj a Note): asks
     * before removing it, then redraws the mini view (when given) and messages done (when given).
     */
    public static Handler getNotesPopupDialogHandler(final UBActivity activity, final FavsAndHistoryMiniView miniView,
                                                     final Handler done) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!(msg.obj instanceof Note))
                    return false;
                final Note note = (Note) msg.obj;
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle()
                                + activity.getString(R.string.remove_note_msg_2_default))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NotesDB.getInstance(activity).removeNote(note);
                                if (miniView != null)
                                    miniView.initialize(activity, null, true);
                                if (done != null)
                                    done.sendEmptyMessage(0);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();
                return true;
            }
        });
    }
}
