package com.quanetix.android.dif;

/**
 * A row of the interaction lists: an interaction between two selected drugs (a row of the
 * category's interactions table, for one generic of each drug), or, in the list by significance,
 * the header that opens a significance level. Severity "N" means no interaction; a header has
 * severity "".
 */
public class DrugInteractionItem implements Cloneable {

	public enum Type {
		INTERACTION_ITEM, SIG_HEADER_ITEM
	}

	private Type type;
	private int drugA;
	private int drugB;
	private String drugNameA;
	private String drugNameB;
	/**
	 * The generics default to "", so withGeneric can call length() on them without a null check.
	 */
	private String drugaGeneric = "";
	private String drugbGeneric = "";
	private int significance;
	private String severity;
	private int code;

	public DrugInteractionItem(int drugA, String drugNameA, int drugB, String drugNameB, int significance, String severity, int code) {
		this.type = Type.INTERACTION_ITEM;
		this.drugA = drugA;
		this.drugNameA = drugNameA;
		this.drugB = drugB;
		this.drugNameB = drugNameB;
		this.significance = significance;
		// A null severity is stored as "", matching the severity of a header.
		this.severity = severity == null ? "" : severity;
		this.code = code;
	}

	/** The header of a significance level in the list by significance. */
	public static DrugInteractionItem newSignificanceHeader(int significance) {
		// A header carries no drugs; only its type and its significance are used.
		DrugInteractionItem header = new DrugInteractionItem(0, "", 0, "", significance, "", 0);
		header.type = Type.SIG_HEADER_ITEM;
		return header;
	}

	public Type getType() {
		return type;
	}

	public int getDrugA() {
		return drugA;
	}

	public int getDrugB() {
		return drugB;
	}

	public String getDrugNameA() {
		return drugNameA;
	}

	public String getDrugNameB() {
		return drugNameB;
	}

	public String getDrugaGeneric() {
		return drugaGeneric;
	}

	public void setDrugaGeneric(String drugaGeneric) {
		this.drugaGeneric = drugaGeneric == null ? "" : drugaGeneric;
	}

	public String getDrugbGeneric() {
		return drugbGeneric;
	}

	public void setDrugbGeneric(String drugbGeneric) {
		this.drugbGeneric = drugbGeneric == null ? "" : drugbGeneric;
	}

	/** The significance level, 1 most severe. */
	public int getSignificance() {
		return significance;
	}

	public String getSeverity() {
		return severity;
	}

	/** The record code of the interaction's monograph. */
	public int getCode() {
		return code;
	}

	/** "A + B", each name followed by its generic in brackets when the generic differs from it. */
	public String getTitle() {
		return withGeneric(drugNameA, drugaGeneric) + " + " + withGeneric(drugNameB, drugbGeneric);
	}

	private static String withGeneric(String name, String generic) {
		// A generic is shown only when it is non-empty and differs from the name ignoring case:
		// "Aspirin" with generic "aspirin" stays "Aspirin".
		if (generic.length() == 0 || generic.equalsIgnoreCase(name))
			return name;
		return name + " " + DIFActivity.drugReplaces("(" + generic + ")");
	}

	@Override
	public DrugInteractionItem clone() {
		try {
			// This is a shallow copy. The fields are primitives, Strings and an enum, so the copy
			// shares nothing mutable.
			return (DrugInteractionItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
