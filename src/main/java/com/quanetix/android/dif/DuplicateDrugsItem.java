package com.quanetix.android.dif;

import java.util.ArrayList;

/**
 * A duplicate found among the selected drugs: a duplicate group (generic_name_dupe) that more than
 * one selected row shares, with the names of the drugs in it.
 */
public class DuplicateDrugsItem {

	private final String genericDupe;
	private int drugId;
	private final ArrayList<String> drugNames = new ArrayList<String>();

	public DuplicateDrugsItem(String genericDupe) {
		this.genericDupe = genericDupe;
	}

	public String getGenericDupe() {
		return genericDupe;
	}

	public int getDrugId() {
		return drugId;
	}

	public void setDrugId(int drugId) {
		this.drugId = drugId;
	}

	/** Adds a drug of the group; a name already in it is not added again. */
	public void addDrug(String name) {
		// Names keep the order in which they were first added.
		if (!drugNames.contains(name))
			drugNames.add(name);
	}

	/**
	 * The list itself is returned, so any change to it changes this item.
	 */
	public ArrayList<String> getDrugNames() {
		return drugNames;
	}
}
