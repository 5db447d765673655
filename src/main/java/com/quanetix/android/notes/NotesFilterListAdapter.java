/*
 * Binds a list of NoteFilter entries to plain one-line rows, each showing the filter's title in
 * black. Rows are tinted by filter kind: colour filters get their colour from getColor, and
 * screen-name filters, or any filter whose value reads "My Blue Notes", get the blue note tint.
 * Each getView call inflates a new row.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListAdapter extends BaseAdapter {
	private ArrayList<NoteFilter> noteFilterItems;
    private Activity activity;

    public NotesFilterListAdapter(Activity a, ArrayList<NoteFilter> notesFilterItems, Handler h) {
        activity = a;
        this.noteFilterItems = notesFilterItems;
    }

    public int getCount() {
        return noteFilterItems.size();
    }

    public Object getItem(int position) {
        return noteFilterItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	final NoteFilter filter = noteFilterItems.get(position);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent and not reusing convertView means every call builds a fresh
        // row.
        View vi = inflater.inflate(android.R.layout.simple_list_item_1, null);
        TextView line1 = (TextView) vi.findViewById(android.R.id.text1);
        line1.setTextColor(activity.getResources().getColor(android.R.color.black));
        line1.setText(filter.getTitle());
        
        // A colour filter's value is a colour name such as "green", which getColor turns into a
        // resource colour.
        if (filter.getType() == NoteFilter.Type.COLOR){
        		line1.setBackgroundColor(getColor(activity, filter.getValue()));
        }
        else if (filter.getType() == NoteFilter.Type.SCREENNAME || filter.getValue().equalsIgnoreCase("My Blue Notes"))
        		line1.setBackgroundColor(activity.getResources().getColor(R.color.notes_individual_blue));

        return vi;
    }
    
    /**
     * Returns 0 when there is no context. Any name other than the four listed, e.g. "red", falls
     * back to pink. The color string must not be null, because switching on a null String throws
     * NullPointerException.
     */
    public static int getColor(Context activity, String color){
    	if (activity == null)
    		return 0;
    	
    	Resources res = activity.getResources();
    	
		switch (color){
		case "pink":
			return res.getColor(R.color.notes_pink);
			
		case "green":
			return res.getColor(R.color.notes_green);
			
		case "blue":
			return res.getColor(R.color.notes_blue);
		
		case "yellow":
			return res.getColor(R.color.notes_yellow);
		
		default:
			return res.getColor(R.color.notes_pink);
		}
    }
}
