package com.quanetix.android.search;

/**
 * One full-text hit: the record (docid) of a category, its title, the text shown under it, the
 * FTS matchinfo("pcx") values, the record's word count, and the rank BMSearchRanker gives it.
 * Results sort by rank, highest first.
 */
public class SearchResult implements Comparable<SearchResult> {

	private int catCode;
	private int docId;
	private int[] matchInfo;
	private String snippet;
	private String title;
	private int numTokens;
	/**
	 * Stays 0 until rankList sets it.
	 */
	private double rank = 0;

	public SearchResult(int catCode, int docId, int[] matchInfo, String snippet, String title, int numTokens) {
		this.catCode = catCode;
		this.docId = docId;
		this.matchInfo = matchInfo;
		this.snippet = snippet;
		this.title = title;
		this.numTokens = numTokens;
	}

	public int getCatCode() {
		return catCode;
	}

	public int getDocId() {
		return docId;
	}

	public int[] getMatchInfo() {
		return matchInfo;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getTitle() {
		return title;
	}

	public int getNumTokens() {
		return numTokens;
	}

	public double getRank() {
		return rank;
	}

	public void setRank(double rank) {
		this.rank = rank;
	}

	@Override
	public int compareTo(SearchResult other) {
		// other comes first, so a higher rank sorts earlier.
		int c = Double.compare(other.rank, rank);
		// Equal ranks fall back to the title, ignoring case. String.valueOf turns a null title
		// into "null" rather than throwing.
		return c != 0 ? c : String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
	}
}
