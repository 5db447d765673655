package com.quanetix.android.dif;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A drug of the drug-interaction finder, as the user picks it by name. A name can stand for
 * several drug codes of the category (one per generic it contains, rows of the interactions
 * table use those codes), so a Drug holds the first code and generic and every further pair that
 * addDrug adds.
 */
public class Drug {

	private final int id;
	private final String name;
	private String genericName;
	private String className = "";
	/**
	 * ids and generics are parallel lists, and index 0 holds the constructor's code and generic.
	 */
	private final ArrayList<Integer> ids = new ArrayList<Integer>();
	private final ArrayList<String> generics = new ArrayList<String>();

	public Drug(int id, String name, String generic) {
		this.id = id;
		this.name = name;
		// A null generic is stored as "", which getGenerics skips.
		this.genericName = generic == null ? "" : generic;
		ids.add(id);
		generics.add(this.genericName);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGenericName() {
		return genericName;
	}

	public void setGenericName(String genericName) {
		this.genericName = genericName == null ? "" : genericName;
		// Only the first pair's generic is replaced.
		generics.set(0, this.genericName);
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className == null ? "" : className;
	}

	/** Adds another code of this name with its generic; a pair already held is not added again. */
	public void addDrug(int id, String generic) {
		String g = generic == null ? "" : generic;
		// A pair counts as held only when both the code and the generic match, so the same code
		// with another generic is added. ids.get(i) is unboxed because id is an int.
		for (int i = 0; i < ids.size(); i++)
			if (ids.get(i) == id && generics.get(i).equals(g))
				return;
		ids.add(id);
		generics.add(g);
	}

	/** Every code of this name, the first one first. */
	public List<Integer> getIds() {
		// Repeated codes collapse and the order is kept: ids [5, 5, 7] give [5, 7].
		return new ArrayList<Integer>(new LinkedHashSet<Integer>(ids));
	}

	/** The distinct non-empty generics of this name, in the order they were added. */
	public List<String> getGenerics() {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String g : generics)
			if (g.length() > 0)
				set.add(g);
		return new ArrayList<String>(set);
	}

	/**
	 * The generics as an SQL list of quoted strings, for an IN (...) clause: 'a', 'b'. A quote in a
	 * name is doubled, as SQL escapes it.
	 */
	public String getAllGenericsAsCommaSeparatedList() {
		StringBuilder sb = new StringBuilder();
		for (String g : getGenerics()) {
			if (sb.length() > 0)
				sb.append(", ");
			// For example, generics O'x and y give 'O''x', 'y'. With no non-empty generics the
			// result is empty.
			sb.append('\'').append(g.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
