package com.quanetix.android.index;

/**
 * A jump point in a long index list (for example a letter): its label and the 0-based position of
 * its first entry.
 */
public class IndexSection {

	/**
	 * The label shown for the jump point.
	 */
	public String name;
	/**
	 * The 0-based position of the first entry under this label.
	 */
	public int index;

	public IndexSection(String label, int index) {
		this.name = label;
		this.index = index;
	}

	@Override
	public String toString() {
		return name;
	}
}
