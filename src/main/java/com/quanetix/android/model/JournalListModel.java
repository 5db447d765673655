/*
 * Backs a list of one journal category's journals, preceded by a banner row that is always at
 * position 0. The constructor fills the journal vector from the category once, and getItem shifts
 * list positions down by one to reach it. getView reuses a row layout and shows either its banner
 * part or its list-item part. A journal row is highlighted when its position equals
 * curSelectedJournal, which setCurSelectedJournal stores as a list position that counts the banner
 * row.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class JournalListModel extends ListModel {

	private JournalCategory category;
	/**
	 * Filled once in the constructor and not reloaded afterwards.
	 */
	private Vector<Journal> journals = new Vector<Journal>();
	private Activity activity;
	/**
	 * -1 means nothing is highlighted. The value is compared with list positions, so the journal
	 * at vector index 2 is highlighted by passing 3.
	 */
	private int curSelectedJournal = -1;

	public JournalListModel(Activity activity, JournalCategory category)
	{
		this.activity = activity;
		this.category = category;
		category.getJournals(activity, journals);
	}
	
	public int getCount() {
		// The count always includes the banner row, so an empty category still reports 1.
		return (journals.size() + 1); // Add a place for the Banner.
	}

	public Object getItem(int pos) {
		// Only valid for positions 1 and up; position 0 is the banner and has no journal.
		return journals.get(pos - 1);
	}

	public long getItemId(int pos) {
		return pos;
	}

    public View getView(int position, View convertView, ViewGroup parent) 
    {
		// Shares the index row layout, which must contain list_item_ll and banner_ll.
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		
		LinearLayout listItemLl = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		LinearLayout bannerLl = (LinearLayout) rl.findViewById(R.id.banner_ll);

		
		// The first item is really just a banner.
		if(position == 0)
		{
			listItemLl.setVisibility(View.GONE);
			bannerLl.setVisibility(View.VISIBLE);
			// The whole row is passed, and the banner frames are looked up anywhere inside it.
			setJournalsBanner(rl);
		}
		else
		{
			Journal jnl = (Journal) getItem(position);
			
			listItemLl.setVisibility(View.VISIBLE);
			bannerLl.setVisibility(View.GONE);

			// Handle the 'tapped' item's background color. 
			listItemLl.setBackgroundResource( (position == curSelectedJournal) ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad );

			// The selected row gets white text on the selected gradient; every other row gets
			// black text on the normal gradient.
			TextView tv = (TextView) listItemLl.findViewById(R.id.index_list_item_tv);
			// Handle the text color depending on it's 'tapped' state.
			tv.setTextColor( (position == curSelectedJournal) ? 
					Color.WHITE : Color.BLACK);
			
	        tv.setText(jnl.getTitle(activity));
	        ImageView iconView = (ImageView) listItemLl.findViewById(R.id.index_list_item_iv);
	        // Every journal uses the same file icon.
	        iconView.setImageResource(R.drawable.index_file);
			
		}
	    return rl;
	}
	
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the banner at position 0 is disabled.
        if (position > 0)
            return true;
        else
            return false; // The Banner.
    }
    
    /**
   	 * this method handles setting the journal banner. 
   	 */
   	private void setJournalsBanner(ViewGroup parent) 
    {
    	FrameLayout portFl = (FrameLayout)parent.findViewById(R.id.banner_phone_port_fl);
    	FrameLayout tabletFl = (FrameLayout)parent.findViewById(R.id.banner_tab_fl);
    	ImageView bannerImageView = null;
    	
    	// Tablet mode shows the tablet frame and phone portrait shows the portrait frame. Phone
    	// landscape hides both frames and sets no image.
    	if(UBActivity.getTabMode())
    	{
    		if(portFl != null)
    			portFl.setVisibility(View.GONE);
    		
    		if(tabletFl != null)
    			tabletFl.setVisibility(View.VISIBLE);
    		
    		bannerImageView = (ImageView)tabletFl.findViewById(R.id.tab_iv);
    	}
    	else
    	{
    		if(tabletFl != null)
    			tabletFl.setVisibility(View.GONE);
    		
    		if(UBActivity.isLandscape(activity))
    		{
    			if(portFl != null)
    			portFl.setVisibility(View.GONE);
    		}
    		else
    		{
    			if(portFl != null)
    				portFl.setVisibility(View.VISIBLE);
    			
    			bannerImageView = (ImageView)portFl.findViewById(R.id.phone_port_iv);
    		}
    	}
    	
   		if(bannerImageView != null)
   		{
   			// Only "banner1242" is tried, with no fallback to another property.
   			byte[] imgBuf = category.getPropertyBytes(activity, "banner1242");
   			if(imgBuf != null)
   				bannerImageView.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(imgBuf)));			
   		}
    }
    
    /**
     * Takes a list position that counts the banner row; the change shows once the list redraws its
     * rows.
     */
    public void setCurSelectedJournal(int curSelectedJnl) 
    {
		this.curSelectedJournal = curSelectedJnl;
	}
}
