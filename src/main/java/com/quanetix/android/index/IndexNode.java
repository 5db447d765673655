package com.quanetix.android.index;

/**
 * A top-level tab of a category's index: its name, and the record it opens when the tab is a
 * single record (code > 0).
 */
public class IndexNode {

	private String name;
	/**
	 * 0 means the tab opens an index list, not a record.
	 */
	private int code = 0;

	/**
	 * A tab that opens an index list.
	 */
	public IndexNode(String name) {
		this.name = name;
	}

	public IndexNode(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public boolean isRecord() {
		return code > 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
