package com.quanetix.android.resource;

/**
 * An interaction between two drugs of a drug-interaction category (a row of its table
 * interactions): the two drugs, the significance level (1 most severe) and the code of the
 * interaction's monograph.
 */
public class DrugInteraction {

	/**
	 * The code of the interaction's monograph, not an identifier of the pair.
	 */
	private int code;
	private String drugAName;
	private String drugBName;
	/**
	 * 1 is the most severe level; larger numbers mean less severe.
	 */
	private int signif;

	public DrugInteraction(int code, String drugAName, String drugBName, int signif) {
		this.code = code;
		this.drugAName = drugAName;
		this.drugBName = drugBName;
		this.signif = signif;
	}

	public int getCode() {
		return code;
	}

	public String getDrugAName() {
		return drugAName;
	}

	public String getDrugBName() {
		return drugBName;
	}

	public int getSignif() {
		return signif;
	}
}
