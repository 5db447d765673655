/*
 * Moves the long-lived web view and journal table-of-contents list into a newly supplied view
 * group, such as one from a rebuilt tablet layout. setNewRecordViewGroup detaches both from their
 * old frame layouts, creates them on first use, and adds them to the frames found in the new
 * group. When the web view already existed, it then copies visibility, enabled state, text and
 * click listeners from the old header and button views onto their counterparts in the new group.
 * After that it repoints the inherited fields at the new views.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;

public class RecordViewTablet extends RecordView {

	/**
	 * Passes every handler straight to RecordView; this subclass adds no state of its own.
	 */
	public RecordViewTablet(UBActivity act, ViewGroup recordViewVG, Handler pageHandler, Handler linkHandler,
			Handler tocHandler, Handler searchHandler, Handler graspHandler, Handler crosslinksHandler, Handler calculatorHandler, 
			Handler favoritesHandler, Handler tagHandler, Handler indexHandler) {
		
		super(act, recordViewVG, pageHandler, linkHandler, 
				tocHandler, searchHandler, graspHandler, crosslinksHandler, calculatorHandler, 
				favoritesHandler, tagHandler, indexHandler);
		

	}
	
	@Override
	public void setNewRecordViewGroup(ViewGroup newRecordViewGroup) {

		recordViewVG = newRecordViewGroup;

		// remove journalTOC from former activity, add a new journalTOCView, add in new spot
		if (journalTOCViewFL != null) {
			// A view that still has a parent cannot be added to another group, so the list is
			// first detached from the old frame.
			journalTOCViewFL.removeAllViews();
		}
		journalTOCViewFL = (FrameLayout)recordViewVG.findViewById(R.id.journal_toc_lv_fl);
		// Clears any children the new frame already holds before the list is added.
		journalTOCViewFL.removeAllViews();
		// The same JournalTOCView instance is reused across layouts, so its list keeps its
		// contents; only the first call builds one.
		if (journalTOCView == null) journalTOCView = new JournalTOCView(activity); // first time
		
		
		journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		
		// remove wvFL from former activity, add wvFL in new spot
		if (wvFL != null) {
			// Detaches the web view from the old frame for the same reason, so the addView below
			// does not fail.
			wvFL.removeAllViews();
		}
		
		wvFL = (FrameLayout)recordViewVG.findViewById(R.id.record_wv_fl);
		
		// wvExisted separates two cases. On the first call, setUpWVAndButtons wires the fresh web
		// view and buttons. On later calls, the state of the old layout must be carried over.
		boolean wvExisted = true;
		if (wv == null) { 
			wvExisted = false; // has not been created yet
			wv = new WebView(activity);
			setUpWVAndButtons();
		}
		wvFL.addView(wv);
		
		if (wvExisted) {
			// Only one of the two frames is made visible: a Journal record shows the
			// table-of-contents list, any other record shows the web view; with no record both
			// keep their layout's visibility.
			if (r != null) {
				if (r instanceof Journal) {
					journalTOCViewFL.setVisibility(View.VISIBLE);
				} else {
					wvFL.setVisibility(View.VISIBLE);
				}
			}
			
			LinearLayout buttonsLL = ((LinearLayout)recordViewVG.findViewById(R.id.buttons_ll));
			if (buttonsLL != null) {
				buttonsLL.setVisibility(View.VISIBLE);
			}
			
			// these are the views we need to replace
            TextView catTV = (TextView)recordViewVG.findViewById(R.id.category_tv);
            ImageView categoryIV = (ImageView)recordViewVG.findViewById(R.id.category_iv);
            RelativeLayout recordTitleRL = (RelativeLayout)recordViewVG.findViewById(R.id.record_title_rl);
            TextView recordTV = (TextView)recordViewVG.findViewById(R.id.record_title_tv);
            LinearLayout bottomRecButtonsLL = (LinearLayout)recordViewVG.findViewById(R.id.rec_buttons_ll);
            CheckBox favB = (CheckBox)recordViewVG.findViewById(R.id.favorite_b);
            Button sectionsB = (Button)recordViewVG.findViewById(R.id.sections_b);
            Button notesB = (Button)recordViewVG.findViewById(R.id.notes_b);
            Button findInPageB = (Button)recordViewVG.findViewById(R.id.find_in_page_b);
            Button graspInPageB = (Button)recordViewVG.findViewById(R.id.grasp_in_page_b);
            Button crosslinksB = (Button)recordViewVG.findViewById(R.id.crosslinks_b);
            Button calculatorsB = (Button)recordViewVG.findViewById(R.id.calculators_b);
            Button tagB = (Button)recordViewVG.findViewById(R.id.tag_b);
            Button indexB = (Button)recordViewVG.findViewById(R.id.index_b);

            // The fields still point at the old layout's views here, so they are the source of the
            // copy; this must run before the fields are reassigned below.
            if (catTV != null) cloneTextView(catTV, this.catTV);
            if (recordTitleRL != null) cloneLayout(recordTitleRL, this.recordTitleRL);
            if (recordTV != null) cloneTextView(recordTV, this.recordTV);
            if (bottomRecButtonsLL != null) cloneLayout(bottomRecButtonsLL, this.bottomRecButtonsLL);
            
            cloneButton(notesB, this.notesB, notesOCL);
            cloneButton(findInPageB, this.findInPageB, findInPageOCL);
            cloneButton(graspInPageB, this.graspInPageB, graspInPageOCL);
            cloneButton(crosslinksB, this.crosslinksB, crosslinksOCL);
            cloneButton(calculatorsB, this.calculatorsB, calculatorOCL);

            cloneButton(favB, this.favB, favoritesOCL);
            cloneButton(sectionsB, this.sectionsB, sectionsOCL);
            cloneButton(tagB, this.tagB, tagOCL);
            // The index button is always hidden in the rebuilt layout.
            indexB.setVisibility(View.GONE);
            
            // From here on the inherited fields refer to the new layout, so later updates act on
            // the visible views.
            this.catTV = catTV;
            this.recordTitleRL = recordTitleRL;
            this.recordTV = recordTV;
            this.bottomRecButtonsLL = bottomRecButtonsLL;
            this.favB = favB;
            this.sectionsB = sectionsB;
            this.notesB = notesB;
            this.findInPageB = findInPageB;
            this.graspInPageB = graspInPageB;
            this.crosslinksB = crosslinksB;
            this.calculatorsB = calculatorsB;
            this.tagB = tagB;
            
            // Notes and, for an IndexRecord, the tag and favorite buttons are refreshed against
            // the new views.
            if (r != null) { // only update if there is a record
            	this.updateNotes();
            	if (r instanceof IndexRecord) updateTagB(activity, 
            			(IndexRecord)r,
            			favoritesModel, tagB, favB);
            }
		}
	}
	
	/**
	 * Copies visibility and enabled state from the old button and installs the listener; if either
	 * button is null nothing is copied and no listener is set. A CheckBox fits here because it
	 * extends Button.
	 */
	private void cloneButton(Button dead, Button alive, View.OnClickListener ocl) {
		if (dead == null || alive == null) return;
        dead.setVisibility(alive.getVisibility()); 
        dead.setEnabled(alive.isEnabled());
        dead.setOnClickListener(ocl); 		
	}
	
	// layouts are ViewGroup subclasses
	private void cloneLayout(ViewGroup dead, ViewGroup alive) {
		// Only visibility is carried over; the layout's children are not touched.
		dead.setVisibility(alive.getVisibility());
	}

	private void cloneTextView(TextView dead, TextView alive) {
		dead.setVisibility(alive.getVisibility());
		// A TopTitleView gets its text through setTitle, which takes a String, so the old text is
		// cast; other text views receive the CharSequence unchanged.
		if (dead instanceof TopTitleView) {
			((TopTitleView)dead).setTitle((String)alive.getText());
		} else {
			dead.setText(alive.getText());			
		}
	}
	

}
