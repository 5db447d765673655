package com.quanetix.android.record;

/**
 * The address of a record and of a place in it. Forms: "ap:<code>" and "ap:<code>-<section>"
 * (IndexRecord.getUrl), "<code>-<toc>-<page>" (IndexEntry.getUrl; the page is the section),
 * "<code>", "#page<section>", each optionally followed by "#<anchor>".
 */
public class RecordUrl {

	public static final String PREFIX = "ap:";

	private int code = 0;
	private String toc = "0";
	private String section = "";
	private String anchor = null;

	public RecordUrl(String url) {
		String s = url == null ? "" : url.trim();
		if (s.startsWith(PREFIX))
			s = s.substring(PREFIX.length());
		// A "#page<n>" url names only a section: code stays 0, toc "0" and anchor null.
		if (s.startsWith("#page")) {
			section = s.substring("#page".length());
			return;
		}
		// The anchor is cut off before splitting on '-', so a '-' inside the anchor does not add
		// parts.
		int hash = s.indexOf('#');
		if (hash >= 0) {
			anchor = s.substring(hash + 1);
			s = s.substring(0, hash);
		}
		// "12-3-7" gives code 12, toc "3", section "7"; "12-7" gives section "7"; parts after the
		// third are ignored.
		String[] parts = s.split("-");
		// A code that is not a number becomes 0.
		code = parseInt(parts[0]);
		if (parts.length == 2) {
			section = parts[1];
		} else if (parts.length >= 3) {
			toc = parts[1];
			section = parts[2];
		}
		// "12#page4" gives section "4" and keeps the anchor "page4".
		if (section.length() == 0 && anchor != null && anchor.matches("page\\d+"))
			section = anchor.substring("page".length());
	}

	public RecordUrl(int code) {
		this.code = code;
	}

	public RecordUrl(int code, String section) {
		this.code = code;
		this.section = section == null ? "" : section;
	}

	public RecordUrl(int code, int page) {
		this.code = code;
		// A negative page means no section.
		this.section = page < 0 ? "" : "" + page;
	}

	public int getCode() {
		return code;
	}

	public String getSection() {
		return section;
	}

	/** The section as a number; -1 when there is none. */
	public int getSectionAsInt() {
		// A section that is not a number gives 0, not -1.
		return section.length() == 0 ? -1 : parseInt(section);
	}

	public String getToc() {
		return toc;
	}

	public String getAnchor() {
		return anchor;
	}

	/**
	 * url with the place to show: "#<anchor>" when anchor is given, else "#page<n>" for section n,
	 * else (n < 0) "#page<section>" for the section that url names, else url as it is.
	 */
	public static String appendSectionHash(String url, String anchor, int section) {
		// A url that already names a place is returned as it is, even when anchor or section are
		// given.
		if (url.contains("#"))
			return url;
		if (anchor != null && anchor.length() > 0)
			return url + "#" + anchor;
		if (section >= 0)
			return url + "#page" + section;
		String own = new RecordUrl(url).getSection();
		return own.length() > 0 ? url + "#page" + own : url;
	}

	/** What follows '#' in url, or "". */
	public static String getAnchorFromURL(String url) {
		int hash = url.indexOf('#');
		return hash < 0 ? "" : url.substring(hash + 1);
	}

	/** url without its "#..." part. */
	public static String getRecordCodeFromURL(String url) {
		int hash = url.indexOf('#');
		return hash < 0 ? url : url.substring(0, hash);
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		// The toc is left out, so "12-3-7" prints as "ap:12-7".
		return PREFIX + code + (section.length() > 0 ? "-" + section : "") + (anchor != null ? "#" + anchor : "");
	}
}
