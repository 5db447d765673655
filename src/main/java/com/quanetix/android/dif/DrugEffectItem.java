package com.quanetix.android.dif;

import java.util.ArrayList;

/**
 * An additive effect found among the selected drugs: an effect (row of the category's effects
 * table) that more than one selected drug has, with the names of those drugs.
 */
public class DrugEffectItem {

	private final String effect;
	private final ArrayList<String> drugNames = new ArrayList<String>();

	public DrugEffectItem(String effect) {
		this.effect = effect;
	}

	public String getEffect() {
		return effect;
	}

	/** Adds a drug that has the effect; a name already in it is not added again. */
	public void addDrug(String name) {
		// Names keep the order in which they were first added.
		if (!drugNames.contains(name))
			drugNames.add(name);
	}

	public ArrayList<String> getDrugNames() {
		// The list itself is returned, so any change to it changes this item.
		return drugNames;
	}
}
