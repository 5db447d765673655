/*
 * A note-editing panel shown in a dialog, with a text field, four colour buttons, and delete,
 * cancel and save buttons. The constructor inflates the layout, paints the field in the note's
 * colour and wires the buttons. showNotesDialog must then be called with the view itself to
 * display it. Colour buttons change the Note at once; cancel restores the colour remembered at
 * construction, while save and delete post ACTION_SAVE or ACTION_DELETE, with the note, to the
 * given Handler and close the dialog. For read-only notes every editing control is hidden except
 * cancel.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.UnsupportedEncodingException;

public class NotesView extends RelativeLayout {
	private final String TAG="NotesView";
    /**
     * Sent as Message.what to the handler; NotesListAdapter's handler switches on these values.
     */
    public static final int ACTION_CANCEL= 0;
    public static final int ACTION_SAVE= 1;
    public static final int ACTION_DELETE= 2;

    private RelativeLayout rl;
    private EditText etNote;
    private Dialog notesDialog;
    private Activity activity;
    private Note note;
    
    /**
     * Holds the note's colour when the panel opened, so cancel can restore it.
     */
    private Note.Color curColor = Note.Color.pink;
    
    public NotesView(final Activity a, final Handler notesHandler, final Note note) {
    		super(a);
    		activity = a;
        this.note = note;
        // Save and delete both use this one Message; each path sends it and then closes the
        // dialog.
        final Message msg = new Message();
        LayoutInflater inflater = a.getLayoutInflater();
        rl = (RelativeLayout) inflater.inflate(R.layout.notes_edit_rl, null);
        etNote = (EditText) (rl.findViewById(R.id.et_notes));
        etNote.setText(note.getNote());
        
        // This has to come after etNote is found, because colorClick paints etNote.
        colorClick(this.note.getColor());
        curColor = this.note.getColor();
        
        ImageButton pink = (ImageButton) rl.findViewById(R.id.bt_notes_pink);
        ImageButton green = (ImageButton) rl.findViewById(R.id.bt_notes_green);
        ImageButton yellow = (ImageButton) rl.findViewById(R.id.bt_notes_yellow);
        ImageButton blue = (ImageButton) rl.findViewById(R.id.bt_notes_blue);
        

        // Colour choices are written into the note right away, before save, which is why cancel
        // has to revert them.
        pink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
                note.setColor(Note.Color.pink);
            }
        });

        green.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
                note.setColor(Note.Color.green);
            }
        });

        yellow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
                note.setColor(Note.Color.yellow);
            }
        });
        
        blue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
                note.setColor(Note.Color.blue);
            }
        });


        ImageButton delete = (ImageButton) rl.findViewById(R.id.bt_notes_delete);
        ImageButton cancel = (ImageButton) rl.findViewById(R.id.bt_notes_cancel);
        ImageButton save = (ImageButton) rl.findViewById(R.id.bt_notes_save);

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // Deletion is only posted after the user confirms with Yes.
                new AlertDialog.Builder(a)
                 .setMessage(R.string.notes_delete_confirmation)
                 .setCancelable(false)
                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         msg.what = ACTION_DELETE;
                         msg.obj = note;
                         msg.setTarget(notesHandler);
                         msg.sendToTarget();
                         closeNotesDialog();
                     }
                 })
                 .setNegativeButton("No", null)
                 .show();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the colour needs restoring, because typed text reaches the note only on
                // save.
                revertColor();
                closeNotesDialog();
            }
        });
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Encodes the text as UTF-8 and decodes it with the platform default charset,
            	// which on Android is UTF-8. If encoding throws, the note is saved with an empty
            	// string.
            	String nutt = "";
        			try {
				byte utf8[];
				utf8 = etNote.getText().toString().getBytes("UTF-8");
        			
        		   nutt = new String(utf8);
        		} catch (UnsupportedEncodingException e) {
        			Log.e(TAG, e.getMessage());
        		}
            	
                note.setNote(nutt);
                msg.what = ACTION_SAVE;
                msg.obj = note;
                msg.setTarget(notesHandler);
                msg.sendToTarget();
                closeNotesDialog();
            }
        });


        // Read-only notes can be viewed and dismissed with cancel, but not changed.
        if (!this.note.isEditable()) {
            etNote.setFocusable(false);
            delete.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            pink.setVisibility(View.GONE);
            green.setVisibility(View.GONE);
            yellow.setVisibility(View.GONE);
            blue.setVisibility(View.GONE);
        }
        
        // The blue button is also hidden when UBActivity reports no blue-notes resource, even on
        // editable notes.
        if (!UBActivity.hasBlueNotesResource()){
        	blue.setVisibility(View.GONE);
        }
        
        // Places the inflated panel centred inside this view.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rl, rlp);
    }
    
    /**
     * Paints the text field to match a colour; a value outside the four listed cases gets yellow.
     */
    private void colorClick(Note.Color color){
        switch (color) {
        case pink:
        	etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
			break;
			
        case green:
        	etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
			break;
			
        case yellow:
        	etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
			break;
        
        case blue:
        	etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
			break;
			
        default:
        	etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
			break;
			
		}
    }
    
    /**
     * Returns the id of the colour's button, not a colour value; a value outside the four listed
     * cases maps to the yellow button.
     */
    public static int getColor(Note.Color color){
    	
        switch (color) {
        case pink:
			return R.id.bt_notes_pink;
        case green:
			return R.id.bt_notes_green;
			
        case yellow:
        	return R.id.bt_notes_yellow;
			
        case blue:
        	return R.id.bt_notes_blue;
			
        default: 
        	return R.id.bt_notes_yellow;
		}
    }

    /**
     * contentView becomes the dialog's content, and callers pass this same NotesView. Both modes
     * fill the screen, and tab mode also centres it and sets 0.5 dim.
     */
    public void showNotesDialog(NotesView contentView) {

        notesDialog = new Dialog(activity, R.style.no_heading_dialog_style);
        notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notesDialog.setContentView(contentView);

        notesDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = notesDialog.getWindow().getAttributes();

        float scale = getContext().getResources().getDisplayMetrics().density;
		if(UBActivity.getTabMode()) {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The two flags are separate bits, so adding them gives the same value as the bitwise
            // OR in the tab branch.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND + WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        notesDialog.getWindow().setAttributes(lp);
        notesDialog.show();
    }
    
    private void revertColor () {
    		note.setColor(curColor);
    }

    // hides the keyboard and dismisses the dialog
    public void closeNotesDialog() {
    		etNote.clearFocus();
        // Before showNotesDialog has run, notesDialog is null and only focus is cleared.
        if (notesDialog != null) {
            notesDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
            notesDialog.dismiss();
        }
    }

}
