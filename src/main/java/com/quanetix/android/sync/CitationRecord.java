/*
 * Turns packed record bytes into strings and HTML pages. A record splits into a compressed part
 * and a compressed body. decompress reads pipe-separated fields (type flags, ui, title, keep text,
 * headings) from the compressed part. getPage reads a length from a four-byte table in that part,
 * decompresses the body and rewrites its private markup into HTML. The cleanup order is fixLess,
 * removePalm, newline conversion, then tag replacement. getAllPages joins every page into one
 * document built from TOCRECCSS and a body template. The toRawRecord methods write the compressed
 * part back out, without the body.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

/** Handles the record unpacking tasks
 */
public class CitationRecord {
	/**
	 * Holds the compressed part. With a header it includes the header bytes; the no-header
	 * constructor pads it to a multiple of four. Both getPage and decompress index into it
	 * directly.
	 */
	private byte[] compressedRec = null;
	private int recSize = 0;
	/**
	 * Holds the bytes after the compressed part. getPage decompresses pages from here, so it must
	 * be set before getPage is called.
	 */
	private byte[] compressedBody = null;
	private int bodySize = 0;
	private String ui, title, keep;
	private String headings;
	private boolean hasAbstract, hastable;
    private boolean fulltext;
	/**
	 * Set only when decompress reaches the headings field, so decompressOnce retries after any
	 * partial result.
	 */
	private boolean decompressed = false;
	
	/**
	 * Shared page head. The hang and rescontent classes style the list items that fixHang
	 * produces.
	 */
	public static final String TOCRECCSS = 
		"<html><head>" + 
		"<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>" +
		"<style type=\"text/css\">" +
		"body{font-family:Helvetica;padding:0;margin:0;}" + 
		"h4{margin:0;padding:0;}" +
		".page-heading{padding:0.25em;background-color:DarkSlateGrey;color:White;text-shadow: 0px -1px 0px Black;}" +
		".page-content{padding:0.5em;}" + 
		".hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}" + 
		".rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;}" + 
		"ul li table{text-indent:0;}" + 
		"</style>" +
		"</head>";
	
	public static final String ENDING = "</html>";
	/**
	 * Template whose $TITLE$ and $PAGE$ placeholders are replaced by getPage and getAllPages.
	 */
	public static final String BODY_TEXT = "<body leftMargin='5' topMargin='2' rightMargin='5'>" +
			"<table cellpadding=8 bgcolor=\"e0e0e0\" width=\"100%\"><tr><td>$TITLE$</td></tr></table>" +
			"<br>$PAGE$</body>";
	public static final String BODY_TEXT_NO_TITLE = "<body leftMargin='5' topMargin='2' rightMargin='5'>$PAGE$</body>";
	private static final String MORE_ONLINE = "More Online";

	/** Constructor creates an empty record
	 */
	public CitationRecord() {
		decompressed = false;
		compressedRec = null;
		compressedBody = null;
		recSize = 0;
	}

	/**
	 * Constructor creates record from raw data including header
	 * @param context the context for errors
	 * @param content raw array to take record data from
	 * @param size how many bytes in record
	 * @param decomp the object to decompress record strings with (null if no decompress)
	 */
	public CitationRecord(Context context, byte[] content, int size,
			DeCompressor decomp) {
		
		// Bytes 4 to 7 give the length of the compressed part. Everything after it, up to size,
		// becomes the body. For example, size 100 with recSize 40 gives a 40-byte part and a
		// 60-byte body.
		recSize = PalmHelper.getInt(content[4], content[5], content[6], content[7]);  // get compressed rec length
		// On a bad length both arrays stay null; toRawRecord() logs when asked for a null part.
		if(recSize < 0 || recSize > size || size > content.length) {
			Log.e("ub", recSize + " recSize <= size " + size);
			compressedBody = null;
			compressedRec = null;
			decompressed = false;
			return;
		}
		compressedRec = new byte[recSize];
		System.arraycopy(content, 0, compressedRec, 0, recSize);
		bodySize = size - recSize;
		compressedBody = new byte[bodySize];
		System.arraycopy(content, recSize, compressedBody, 0, bodySize);
		decompressed = false;
		if(decomp != null) {
			decompress(context, decomp);
		}
	}
	
	/** Constructor creates record from raw compressed record data (no header)
	 */
	CitationRecord(byte[] compRec) {
		compressedRec = new byte[compRec.length];
		recSize = compRec.length;
		System.arraycopy(compRec, 0, compressedRec, 0, compRec.length);
	}
	
	/** Constructor creates record from raw data (no header if no header)
	 * @param content raw array to take record data from
	 * @param startPos where the record starts in content
	 * @param size how many bytes in record
	 * @param hasHeader whether data header present or not
	 */
	public CitationRecord(byte[] content, int startPos, int size, boolean hasHeader) {
		decompressed = false;
		if(!hasHeader) {
			// Pads to a four-byte boundary. For nonnegative size, align is always 1 to 4, so an
			// aligned size still gains four bytes: size 10 gives 12 and size 8 gives 12. The
			// padding bytes stay zero.
			int align = size % 4;
			align = 4 - align;
			// pad out for word boundary
			int len = size + (align > 0 ? align: -align);
			compressedRec = new byte[len];
			compressedBody = null;
			System.arraycopy(content, startPos, compressedRec, 0, size);
			recSize = len;
			return;
		}
		// Same split as the context constructor, offset by startPos; the range check also rejects
		// a startPos that would read past content.
		recSize = PalmHelper.getInt(content[startPos + 4], content[startPos + 5], 
				content[startPos + 6], content[startPos + 7]);  // get compressed rec length
		if(recSize < 0 || recSize > size || startPos < 0 || size > content.length - startPos) {
			Log.e("ub", recSize + " recSize <= size " + size);
			compressedBody = null;
			compressedRec = null;
		} else {
			compressedRec = new byte[recSize];
			System.arraycopy(content, startPos, compressedRec, 0, recSize);
			bodySize = size - recSize;
			compressedBody = new byte[bodySize];
			System.arraycopy(content, startPos + recSize, compressedBody, 0, bodySize);
		}
	}
	
	/** Get the record title **/
	public String getTitle() {
		return title;
	}
	
	/** Get the text representing keep status **/
	public String getKeepText() {
		return keep;
	}
	
	/** Get the record ui **/
	public String getUI() {
		return ui;
	}
	
	/** Whether the record has an abstract **/
	public boolean hasAbstract() {
		return hasAbstract;
	}

    /** Whether the record has full text **/
    public boolean hasFulltext() {
        return fulltext;
    }

	/** Whether the record has a table **/
	public boolean hasTable() {
		return hastable;
	}
	
	/** Get the heading list **/
	public String getHeadings() {
		return headings;
	}

	/**
	 * Get the combined size of the compressed record and body
	 *
	 */
	public int getRecSize() {
		// For a record built without a header, bodySize stays 0 and recSize is the padded length.
		return recSize + bodySize;
	}

	/** decompress strings (ui, title, etc) only if not already done
	 * @param context the context
	 * @param decomp the decompressor to use to decompress the fields
	 * @return success code
	 */
	public DeCompressor.DecompressResult decompressOnce(Context context, DeCompressor decomp) {
		if(!decompressed) {
			return decompress(context, decomp);
		}
		return DeCompressor.DecompressResult.SUCCESS;
	}
	
	/**Decompresses fields to include title, ui, and more,
	 * fields.  Sets instance fields to decompressed strings.
	 * 
	 * @param context the context to use for errors
	 * @param decomp the decompressor to use to decompress the fields
	 * @return success code
	 */
	public DeCompressor.DecompressResult decompress(Context context,  DeCompressor decomp) {
		// The first word is a count, and multiplying by four covers that many four-byte entries;
		// adding four covers the count itself. A count of 3 gives 12, and 16 bytes are passed to
		// the decompressor.
		int pageSize = PalmHelper.getInt(compressedRec[0], compressedRec[1], 
				compressedRec[2], compressedRec[3]) * 4;
		int compressedAbstractLen = pageSize + 4;
		String decompRec = decomp.decompress(context, compressedRec, compressedAbstractLen, 5);
		// Failure is signalled in the returned text, so the real code has to be fetched from the
		// decompressor.
		if(decompRec.startsWith("$Error$")) {
			Log.e("ub", "Decompressor error: " + decomp.getError());
			return decomp.getError();
		}
		// Newlines count as field separators, just like pipes.
		decompRec = decompRec.replace('\n', '|');
		String[] recFields = StringFilter.getStringArray(decompRec, "|");
		if(recFields.length < 3) {
			return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
		}
		String typeStr = recFields[0];
		hasAbstract = false;
        fulltext = false;
		// The first character A marks an abstract; F in the second position marks full text. For
		// example, AF sets both flags and -F sets only fulltext.
		if(typeStr.length() > 0 && typeStr.startsWith("A")) {
			hasAbstract = true;
		} else {
			hasAbstract = false;
		}
        if(typeStr.length() > 1 && typeStr.startsWith("F", 1)) {
            fulltext = true;
        }
		ui = recFields[1];
		title = recFields[2];
		// A title shorter than five characters overrides the abstract flag.
		if(title.length() < 5) {
			hasAbstract = false;
		}
		// Default keep text; a fourth field replaces it only when it is longer than two
		// characters.
		keep = MORE_ONLINE;
		// With three or four fields, ui, title and the flags are already set but NOT_ENOUGH_PIPES
		// is returned and decompressed stays false.
		if(recFields.length < 4) {
			return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
		}
		String keepStr = recFields[3];
		if(keepStr.length() > 2) {
			keep = keepStr;
		}
		if(recFields.length > 4) {
			headings = recFields[4];
		} else {
			return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
		}
		decompressed = true;
		return DeCompressor.DecompressResult.SUCCESS;
	}
	
	/**
	 * gets the text for one page of this record
	 * @param context the context for errors
	 * @param jid the JID for bookmarks		
	 * @param body file body to use in web page wrapper, empty if no wrapper
	 * @param pageNum the absolute page number of this record
	 * @param decomp the decompressor to get strings
	 * @param pageTitle the title to use on a web page
	 * @return string of html
	 */
	public String getPage(Context context, String jid, String body, int pageNum, 
				DeCompressor decomp, String pageTitle) {
		hastable = false;
		// Page n's table entry is at byte 4 + 4n: page 0 reads bytes 4 to 7 and page 2 reads bytes
		// 12 to 15. Subtracting recSize turns that value into a length for the body.
		int offPos = pageNum * 4 + 4; // one after each uncompressed length in record
		int pageSize = PalmHelper.getInt(compressedRec[offPos], compressedRec[offPos + 1], 
				compressedRec[offPos + 2], compressedRec[offPos + 3])
				- recSize;
		String page = decomp.decompress(context, compressedBody, pageSize, 6);
        // Escaping stray less-than signs comes first, so the tag checks and replacements below
        // only see real tags.
        page = fixLess(page);
		page = removePalm(page);
		// Runs after removePalm and before convertSpecial, so the br tags added here are present
		// for the tag scans below.
		page = page.replace("\n", "<br>");
		page = decomp.convertSpecial(page);
		String tempString = page;

		// Sets hasTable as a side effect, so hasTable reflects only the last page fetched.
		if(tempString.indexOf("<table") != -1) {
			hastable = true;
		}
		if(tempString.indexOf("<t>") != -1) {
			tempString = fixHang(tempString);
		}
		tempString = tempString.replace("<s>", "<sub>");
		tempString = tempString.replace("<I>", "<b><i>");
		tempString = tempString.replace("</I>", "</i></b>");
		tempString = tempString.replace("</s>", "</sub>");
		tempString = tempString.replace("<S>", "<sup>");
		tempString = tempString.replace("</S>", "</sup>");
		// The app: case must run before the generic one; otherwise it would become href="app:app:.
		tempString = tempString.replace("<a l=\"app:", "<a href=\"app1:");
		tempString = tempString.replace("<a l=\"", "<a href=\"app:");
		tempString = tempString.replace("<col c=", "<font color=");
		tempString = tempString.replace("</col>", "</font>");

		// getAllPages passes the literal "" so it gets bare page text without the wrapper.
		if(body != "") {
			tempString = body.replace("$PAGE$", "<div class=\"page-content\">" + tempString + "</div>");
			tempString = tempString.replace("$TITLE$", pageTitle);
			tempString = tempString.replace("$ID$", ui);
			tempString = tempString.replace("$JID$", jid);
		}
		return tempString;
	}

	/**
	 * Gets all pages as one body
	 * @param context the context for errors
	 * @param jid for bookmarks
	 * @param headings the title of each page
	 * @param decomp the decompressor
	 * @param headingObj not used
	 * @param noHeadingFmtOrLabel whether to skip the title table
	 * @return one big string for all pages
	 */
	public String getAllPages(Context context, String jid, String[] headings, 
			DeCompressor decomp, Object headingObj, boolean noHeadingFmtOrLabel) {
		final StringBuffer allPages = new StringBuffer(2048);
		// The length of the headings array decides how many pages are fetched. Page i gets both a
		// table id and an anchor named page plus i, so links can jump to it.
		for(int i=0;i<headings.length;i++) {
			allPages.append("<div class=\"page\">");
			allPages.append("<table id=\"page");
			allPages.append(i);
			allPages.append("\" cellpadding=7 bgcolor=\"334D74\" width=\"100%\"><tr><td><h4><font color=\"white\" size=\"4\">");
	        allPages.append(headings[i]);
	        allPages.append("</font></h4></td></tr></table>");
			allPages.append("<div class=\"page-content\"><a name=\"page");
			allPages.append(i);
			allPages.append("\"></a>");
	        allPages.append(getPage(context, jid, "", i, decomp, ""));
	        allPages.append("</div></div>");
		}
		// Only $PAGE$, $ID$ and $JID$ are filled here; noHeadingFmtOrLabel picks the template
		// without the title table.
		String ret = TOCRECCSS + (noHeadingFmtOrLabel ? BODY_TEXT_NO_TITLE: BODY_TEXT) + 
				ENDING;
		ret = ret.replace("$PAGE$", allPages);
		ret = ret.replace("$ID$", ui);
		ret = ret.replace("$JID$", jid);
		return ret;
	}

	/** Fixes incorrect hanging text from special <t> tag
	 */
	private String fixHang(String orig) {
		int len = orig.length();
		int start = 0; 
		int handi=0;
		int amploc = 0;
		StringBuffer sb = new StringBuffer(orig.length());
		handi = orig.indexOf("<t>", start);
		while(handi != -1) {
			sb.append(orig.substring(start, handi));
			start = handi; 
			if(handi + 5 < len) {
				handi = handi+3;
				if(orig.charAt(handi)=='&') {
					// Searches for char 59, the semicolon, to find the end of the entity that
					// starts with the ampersand.
					amploc = orig.indexOf((char)59, handi);
					if(amploc <= start + 10 && amploc != -1) {
						sb.append("<ul><li class=\"hang\">");
						sb.append(orig.substring(handi, amploc));
						start = amploc;
					} else {
						sb.append("<ul><li class=\"rescontent\">");
						start = handi;
					}
				} else if(orig.charAt(handi)=='\u2022' ||
						orig.charAt(handi)=='\u2013') {
					sb.append("<ul><li class=\"hang\">");
					sb.append(orig.substring(handi, handi+1));
					start = handi + 1;
				} else if(orig.charAt(handi)== '<') {
					if(orig.indexOf("<img src=", handi) == handi) {
						int end = orig.indexOf("/>", handi);
						sb.append("<ul><li class=\"rescontent\">");
						sb.append(orig.substring(handi, end + 2));
						start = end + 3;
					} else {
						sb.append("<ul><li class=\"rescontent\">");
						start = handi;
					}
				} else {
					sb.append("<ul><li class=\"rescontent\">");
					start = handi;
				}
			} else {
				break;
			}
			handi = orig.indexOf("<t>", start);
		}
		sb.append(orig.substring(start));
		return sb.toString().replace("</t>", "</li></ul>");
	}
	
	/**
	 * Copies text up to each </palm>, keeping the opening tag and its content, and skips the seven
	 * characters of the closing tag. It then removes the ppc tags but keeps their content.
	 */
	private String removePalm(String page) {
		int loc = page.indexOf("<palm>");
		int start = 0; 
		StringBuffer sb = new StringBuffer(page.length());
		while(loc != -1) {
			sb.append(page.substring(start, loc));
			start = loc;
			int end = page.indexOf("</palm>", start);
			sb.append(page.substring(start, end));
			start = end+7;
			loc = page.indexOf("<palm>", start);
		}
		sb.append(page.substring(start));
		String ret = sb.toString();
		return ret.replace("<ppc>", "").replace("</ppc>", "");
	}
	
	// escapes '<' characters that do not start a tag
	private String fixLess(String page) {
        int loc = page.indexOf('<');
		StringBuffer sb = new StringBuffer(page);
        while(loc != -1) {
            int quickloc = loc+1;
            int gloc = sb.indexOf(">", quickloc);
            int lloc = sb.indexOf("<", quickloc);
			if(gloc == -1 || (lloc != -1 && lloc < gloc )) {
				sb.setCharAt(loc, '&');
				sb.insert(quickloc, "lt;");
		        // Searching again from loc skips the & just written and finds the next real
		        // less-than sign.
		        loc = sb.indexOf("<", loc);
			}
			else if(sb.charAt(quickloc)<'A' && sb.charAt(quickloc)!='/') {
				sb.setCharAt(loc, '&');
				sb.insert(quickloc, "lt;");
		        loc = sb.indexOf("<", loc);
			} else loc = sb.indexOf("<", gloc);
        }
		return sb.toString();
	}
	
	/**
	 * @param output the array to write into
	 * @param offset the place to start writing
	 * @return the end offset
	 */
	public int toRawRecord(byte[] output, int offset) {
		// The check covers only the compressed part. The body is never written, so a raw record
		// holds just compressedRec.
		if(compressedRec.length + offset > output.length) {
			throw new ArrayIndexOutOfBoundsException("max:" + output.length + 
					" start:" + offset + " compressedLn:" + compressedRec.length);
		}
		System.arraycopy(compressedRec, 0, output, offset, compressedRec.length);
		// Returns the end offset, so several records can be packed one after another into the same
		// array.
		return offset + compressedRec.length;
	}
	
	/**
	 * @return the compressed record
	 */
	public byte[] toRawRecord() {
		if(compressedRec == null) {
			Log.e("ub", "PROBLEM WITH NULL COMPRESSED REC");
		}
		// Returns the internal array itself, so changes made by the caller affect this record.
		return compressedRec;
	}
}
