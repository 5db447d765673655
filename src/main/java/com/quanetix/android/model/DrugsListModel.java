/*
 * Builds the single flat list behind a drug interaction screen: an interactions-found header,
 * interaction rows grouped under significance headers, a selected-drugs header, then the selected
 * drugs themselves. The selected drugs are the tail of list starting at selectionsLocInList.
 * Adding or removing a single drug goes through checkInteractions, which reads that tail, asks
 * IndexListModel for the interactions among those drugs and rebuilds everything in front of it.
 * getView picks one of five sub-layouts for each row, and isEnabled disables the header rows.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.DrugInteraction;

import java.util.HashSet;
import java.util.Vector;

public class DrugsListModel extends ListModel {

	   Activity activity;
	   Vector<IndexEntry> list;
	   int numInteractions;
	   final public static int BG_COLOR = 0xffe0e0e0;
	   
	   private String intHeaderPrefix;
	   private String selDrugsHeaderPrefix;
	   
	   /**
	    * Index of the first selected drug in list; everything before it is headers and interaction
	    * rows. Example: one interaction between drugs A and B gives [found header, significance
	    * header, A + B, selected header, A, B], so this is 4 and getNumDrugs returns 2.
	    */
	   protected int selectionsLocInList;
	   
	   /**
	    * When true, checkInteractions returns at once, so list holds only what addDrugs appends
	    * and selectionsLocInList stays 0.
	    */
	   boolean dontCheckInteractions = false;
	   
	   IndexListModel indexListModel;
	   
	   public DrugsListModel(Activity a,DrugInteractionsCategory c) {
		   
		   init(a, c);
	   }
	   
	   public DrugsListModel(Activity a,DrugInteractionsCategory c,boolean d) {
		   
		   // Set before init because init calls checkInteractions, which tests this flag.
		   dontCheckInteractions = d;
		   init(a, c);
	   }
	   
	   private void init(Activity a,DrugInteractionsCategory c) {
		   
		   intHeaderPrefix = a.getString(R.string.significance);
		   selDrugsHeaderPrefix = a.getString(R.string.selected_drugs);
		   
		   this.activity = a;
		   list = new Vector<IndexEntry>();
		   selectionsLocInList = 0;
		   indexListModel = new IndexListModel(a,c);
		   checkInteractions();
	   }
	   
	   private void checkInteractions() {
		   
		   if (dontCheckInteractions) return;
		   
		   numInteractions = 0;
		   // Read before list is cleared. getDrugs returns a new Vector, so the drugs survive
		   // removeAllElements below; null means no drugs.
		   Vector<IndexEntry> drugs = getDrugs();
		   int size = 0;
		   Vector<DrugInteraction> r = null;
		   if (drugs != null) {
			   // The drugs are passed as a HashSet, so entries that are equal by equals and
			   // hashCode are checked only once.
			   r = indexListModel.runInteractionsNoHTML(new HashSet<IndexEntry>(drugs));
			   if (r != null) {
				   size = r.size();
				   numInteractions = r.size();
			   }
		   }
		   
		   Log.i("ub","num interactions:" + numInteractions);
		 
		   list.removeAllElements();
		   
		   String interactionStr = activity.getString(R.string.interaction);
		   String interactionsStr = activity.getString(R.string.interactions);
		   
		   IndexEntry interactionsHeader = new IndexEntry("");
		   // Example: one interaction gives "1 " followed by the singular interaction string and
		   // the found string. Any other count, including 0, uses the plural string.
		   interactionsHeader.setName("" + numInteractions + " " + (numInteractions == 1 ? interactionStr : interactionsStr) + " " + activity.getString(R.string.found));
		   interactionsHeader.setIsIntearctionsHeader(true);
		   list.add(interactionsHeader);
		   
		   // Starts at 0, so the first interaction gets a header unless its level is 0.
		   // Consecutive interactions with the same level share one header.
		   int prevSigLevel = 0;
		   if (r != null) {
			   for (int i=0;i<size;i++) {
				   
				   DrugInteraction dr = r.get(i);
				   
				   if (prevSigLevel != dr.getSignif()) {
					   prevSigLevel = dr.getSignif();
					   IndexEntry sigHeader = new IndexEntry("");
					   sigHeader.setName(intHeaderPrefix);
					   sigHeader.setLevel(prevSigLevel);
					   sigHeader.setIsSignificanceHeader(true);
					   list.add(sigHeader);
				   }
				   
				   // An interaction row carries the interaction code, and its name joins both drug
				   // names with a plus sign.
				   IndexEntry inte = new IndexEntry(dr.getDrugAName() + " + " + dr.getDrugBName(),dr.getCode(),0,0,null);
				   inte.setIsInteraction(true);
				   list.add(inte);
			   }
		   }
		   
		   IndexEntry selHeader = new IndexEntry("");
		   selHeader.setName(selDrugsHeaderPrefix);
		   // Flagged as an interactions header rather than a selected-drugs header, so getView
		   // renders it through the interactions-header branch with the selected-drugs text.
		   selHeader.setIsIntearctionsHeader(true);
		   list.add(selHeader);
		   
		   // Recomputed on each rebuild, since the number of interaction rows in front of the
		   // drugs changes.
		   selectionsLocInList = list.size();
		   
		   // finally append selected drugs
		   if (drugs != null) {
		      list.addAll(drugs);
		   }
		   
		   notifyDataSetInvalidated();
	   }
	   
	   public int getNumInteractions() {
		   return numInteractions;
	   }
	   
	   /**
	    * Matches by toString among the selected drugs only. A match is removed; otherwise the
	    * entry is inserted as the first selected drug. Either way checkInteractions reruns and
	    * rebuilds the header part.
	    */
	   public void addOrRemoveDrug(IndexEntry e) {
		   
		   for (int i=selectionsLocInList;i<list.size();i++) {
			   String name = list.get(i).toString();
			   if (name.compareTo(e.toString()) == 0) {
				   
				   removeDrug(i);
				   
				   return;
			   }
		   }
		   
		   list.add(selectionsLocInList,e);
		   
		   checkInteractions();
	   }
	   
	   public void addDrugs(Vector<IndexEntry> dr) {
		   // Appends without rerunning checkInteractions, so the headers and numInteractions are
		   // not updated here.
		   list.addAll(dr);
	   }
	   
	   public void removeDrug(int index) {
		   list.remove(index);
		   checkInteractions();
	   }
	   
	   public void removeAllDrugs(ListView lv) {
	   	   // uncheck the selected drugs in the list view
		   if (lv != null) {
			   // Unchecks each selected drug's row in the list view by its index position before
			   // the list is cleared.
			   for (int i = selectionsLocInList; i < list.size(); i++) {
				   lv.setItemChecked(list.get(i).getIndexPosition(), false);
			   }
		   }

		   list.removeAllElements();
		   // With list empty, getDrugs returns null, so the rebuild yields only a 0-interactions
		   // header and the selected-drugs header.
		   checkInteractions();
	   }
	   
	   public int getNumDrugs() {
		   return list.size() - selectionsLocInList;
	   }
	   
	   public IndexEntry getDrug(int i) {
		   return list.get(selectionsLocInList + i);
	   }
	   
	   public Vector<IndexEntry> getDrugs() {
		   // Returns null rather than an empty vector when list is empty; otherwise it returns a
		   // copy of the selected tail.
		   if (list.size() == 0) return null;
		   return new Vector<IndexEntry>(list.subList(selectionsLocInList,list.size()));
	   }
	   
	   public Vector<Integer> getDrugIndexVector() {
		   return getDrugIndexVector(-1);
	   }
		   
	   public Vector<Integer> getDrugIndexVector(int ignoreIndex) {
		   
		   Vector<Integer> indexVector = new Vector<Integer>();
		   
		   int size = getNumDrugs();
		   for (int i=0;i<size;i++) {
			   
			   // ignoreIndex counts among the selected drugs, not list positions, and -1 skips
			   // none.
			   if (ignoreIndex != -1 && ignoreIndex == i) continue;
			   
			   IndexEntry e = getDrug(i);
			   indexVector.add(e.getIndexPosition());
		   }
		   
		   return indexVector;
	   }
	   
	   @Override
	   public boolean isEnabled(int position) {
		   
		   IndexEntry e = list.get(position);
		   
		   // Header rows of any of the three kinds are disabled, while interaction rows and drugs
		   // stay selectable.
		   return (e.getIsInteractionsHeader() || e.getIsSignificanceHeader() || e.getIsSelectedDrugsHeader()) == false;
	   }

	   @Override
	   public boolean areAllItemsEnabled() {
		   return false;
	   }
	   
	   @Override
	   public int getCount() {
		   return list.size();
	   }

	   @Override
	   public Object getItem(int pos) {
		   return list.get(pos);
	   }

	   @Override
	   public long getItemId(int pos) {
		   return pos;
	   }

	   @Override
	   public View getView(int pos, View v, ViewGroup parent) {
		   
		   RelativeLayout rl = getRelativeLayout(activity,v, R.layout.drug_list_item_rl);

		   RelativeLayout intHeader = (RelativeLayout)rl.findViewById(R.id.interactions_header_rl);
		   RelativeLayout sigHeader = (RelativeLayout)rl.findViewById(R.id.drug_list_significance_header_rl);
		   RelativeLayout intrItem = (RelativeLayout)rl.findViewById(R.id.drug_list_interaction_rl);
		   
		   RelativeLayout selDrugsHeader = (RelativeLayout)rl.findViewById(R.id.selected_drugs_header_rl);
		   
		   RelativeLayout itemRl = (RelativeLayout)rl.findViewById(R.id.drug_list_item_rl);
		   
		   IndexEntry ee = list.get(pos);
		   // Header flags are checked before position, so headers win. Any other row before
		   // selectionsLocInList is an interaction row, and the remaining rows are drugs.
		   if (ee.getIsInteractionsHeader()) {
			   intHeader.setVisibility(View.VISIBLE);
			   sigHeader.setVisibility(View.GONE);
			   intrItem.setVisibility(View.GONE);
			   selDrugsHeader.setVisibility(View.GONE);
			   itemRl.setVisibility(View.GONE);
			   
			   TextView headerTV = (TextView)intHeader.findViewById(R.id.drug_list_main_header_tv);
			   headerTV.setText(ee.getName());
		   }
		   else if (ee.getIsSignificanceHeader()) {
			   intHeader.setVisibility(View.GONE);
			   sigHeader.setVisibility(View.VISIBLE);
			   intrItem.setVisibility(View.GONE);
			   selDrugsHeader.setVisibility(View.GONE);
			   itemRl.setVisibility(View.GONE);
			   ImageView iv = (ImageView)sigHeader.findViewById(R.id.drug_list_significance_iv);
			   iv.setImageResource(getSignificanceImage(ee.getLevel()));
		   }
		   else if (pos < selectionsLocInList) {
			   intHeader.setVisibility(View.GONE);
			   sigHeader.setVisibility(View.GONE);
			   intrItem.setVisibility(View.VISIBLE);
			   selDrugsHeader.setVisibility(View.GONE);
			   itemRl.setVisibility(View.GONE);
			   TextView itemTV = (TextView)intrItem.findViewById(R.id.drug_list_interaction_tv);
			   itemTV.setText(ee.getName());
		   }
		   else if (ee.getIsSelectedDrugsHeader()) {
			   intHeader.setVisibility(View.GONE);
			   sigHeader.setVisibility(View.GONE);
			   intrItem.setVisibility(View.GONE);
			   selDrugsHeader.setVisibility(View.VISIBLE);
			   itemRl.setVisibility(View.GONE);
		   }
		   else {
			   intHeader.setVisibility(View.GONE);
			   sigHeader.setVisibility(View.GONE);
			   intrItem.setVisibility(View.GONE);
			   selDrugsHeader.setVisibility(View.GONE);
			   itemRl.setVisibility(View.VISIBLE);
			   TextView itemTV = (TextView)itemRl.findViewById(R.id.drug_list_item_tv);
			   itemTV.setText(ee.getName());
		   }
		   
		   return rl;
	   }
	   
	   private int getSignificanceImage(int level) {
		   
		   switch (level) {
		   case 1: return R.drawable.significance1;
		   case 2: return R.drawable.significance2;
		   case 3: return R.drawable.significance3;
		   case 4: return R.drawable.significance4;
		   // Any level outside 1 to 4, including 0, uses the fifth image.
		   default: return R.drawable.significance5;
		   }
	   }
	   
}
