/*
 * Loads a content record's raw bytes through the parent Record, splits its single article into a
 * compressed header and body, decompresses the header into a table of section titles, and later
 * renders HTML for one section or for all of them. initialize runs lazily from getSections,
 * getHasCrosslinks, getDictionaryMode and processHTML whenever loadResult is not_loaded, and it
 * fills compressedHeader, compressedBody, recHeaderSize, ui, irs and dictionaryMode, which
 * processHTML then reads. For an SQL-style category that returns no raw bytes, cross links are
 * looked up once and their HTML is appended, and processHTML and getHTML hand off to sqlStyleRec.
 * When loading fails, processHTML builds a fallback message page instead. reset puts the record
 * back to not_loaded so that this cycle can run again.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.StringFilter;

import java.util.ArrayList;
import java.util.Objects;

public class IndexRecord extends Record {

    public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
        @Override
        public IndexRecord createFromParcel(Parcel in) {
            return new IndexRecord(in);
        }

        @Override
        public IndexRecord[] newArray(int size) {
            return new IndexRecord[size];
        }
    };

    /**
     * Section part of the record URL, where empty means the whole record. getUrl, decompress and
     * processHTML all call length() on it, so it must not be null.
     */
    public String section = "";

    /**
     * The header starts with a 4-byte count, has one 4-byte offset per section at byte 4 + 4*i,
     * and then holds compressed table-of-contents data. The offsets count from the start of the
     * header, so processHTML subtracts recHeaderSize to index into compressedBody.
     */
    protected byte[] compressedHeader = null;
    protected byte[] compressedBody = null;

    protected int recBodySize;
    protected int recHeaderSize;

    /**
     * Second pipe-separated field of the decompressed header, passed to every RecordPage.
     */
    private String ui = null;

    /**
     * Flat list of section titles taken from the header; null until decompress reaches its
     * table-of-contents step.
     */
    private IndexRecordSection irs = null;
    private boolean dictionaryMode = false;

    /**
     * The last page built by processHTML, either a rendered record or a failure message; getHTML
     * returns it unless sqlStyleRec is set.
     */
    private String html = null;

    /**
     * Stays null until loadCrosslinks finds at least one link.
     */
    private ArrayList<IndexRecord> crosslinks = null;
    private boolean isTransmissionsRec = false;

    /**
     * Keeps initialize from appending the cross-link HTML more than once per load; reset clears
     * it.
     */
    private boolean checkedCrosslinks = false;
    private boolean hasCrosslinks = false;

    /**
     * Reads section and the flag in the same order that writeToParcel writes them after the
     * parent's fields; decompressed buffers, sections and cross links are not carried.
     */
    public IndexRecord(final Parcel in) {
        super(in);
        section = in.readString();
        isTransmissionsRec = 1 == in.readInt();
    }

    /**
     * The URL's code becomes the record id and its section becomes this record's section.
     */
    public IndexRecord(final RecordUrl ru, final ContentCategory cat) {
        super(ru.getCode(), cat);
        this.section = ru.getSection();
    }

    public IndexRecord(final RecordUrl ru, final ContentCategory cat, final String title, final long time) {
        super(ru.getCode(), cat, title, time);
        this.section = ru.getSection();
    }

    /**
     * If a category default record is set, create a record based on
     * it. Otherwise, try to load the category's "CDR" resource.
     * @param ctxt  context
     * @param cat   the category for which to retrieve a default
     *              record
     * @return a record based on the default record for this
     * category, or the CDR, or <code>null</code> if neither of
     * these are available.
     */
    public static IndexRecord getDefaultRecordForCategory (Context ctxt, ContentCategory cat) {
        final String defRec = cat.getProperty(ctxt, "default");
        if (defRec != null) {
            return new IndexRecord(new RecordUrl(defRec), cat);
        } else {
            final String catName = cat.getName();
            final ResourceRec resRec = ResourceDB
                .getResourceDB(ctxt)
                .getResourceByExtra(ctxt, catName, "CDR");
            if (resRec != null) {
                return new IndexRecord(new RecordUrl(resRec.getBlobAsString()), cat);
            } else {
                return null;
            }
        }
    }

    public String getUrlForWebView () {
        return RecordUrl.appendSectionHash(getUrl(), null, -1);
    }
    @Override
    public String getUrl () {
        return IndexRecord.getUrl(id, section);
    }
    /**
     * Builds the record URL; for example, rid 42 with section "3" gives "ap:42-3", and with
     * section "" it gives "ap:42".
     */
    public static String getUrl (int rid, String section) {
        if (section.length() == 0) {
            return "ap:" + rid;
        }
        return "ap:" + rid + "-" + section;
    }
    /**
     * Public entry to initialize; returns the raw record bytes, or null when loading failed or
     * there were no raw bytes.
     */
    public byte[] init (Context ctxt) {
        return initialize(ctxt);
    }
    @Override
    protected byte[] initialize (Context ctxt) {
        // A null result from the parent means there are no raw bytes, which leads to the SQL-style
        // branch below.
        byte[] rec = super.initialize(ctxt);

        if (rec != null) {
            try {
                int len = rec.length;
                String logStr = "IndexRecord.initialize, len: " + len;
                Log.i("ub", logStr);

                int[] p = new int[2];
                // parseRecordData fills p[0] with the offset where the article data starts and
                // p[1] with the article count; the other outputs are not needed here.
                parseRecordData(rec, null, null, null, null, p);

                int pos = p[0];
                int numArticles = p[1];

                logStr = "IndexRecord.initialize, pos: " + pos;
                Log.i("ub", logStr);
                logStr = "IndexRecord.initialize, numArticles: " + numArticles;
                Log.i("ub", logStr);

                // We expect the record to have one article only.
                if (numArticles == 1) {
                    // Any other article count leaves the buffers and irs unset, and the raw bytes
                    // are still returned.
                    int text_len = len - pos;
                    // Only article data of 10 to 64000 bytes is split; any other size skips the
                    // split.
                    if ((text_len > 9) && (text_len < 64001)) {
                        logStr = "IndexRecord.initialize, totalSize: " + text_len;
                        Log.i("ub", logStr);

                        // The header size sits in bytes 4 to 7 of the article data; bytes 0 to 3
                        // hold the section count that decompress reads.
                        recHeaderSize = PalmHelper.getInt(rec[pos + 4], rec[pos + 5], rec[pos + 6], rec[pos + 7]);

                        logStr = "IndexRecord.initialize, recHeaderSize: " + recHeaderSize;
                        Log.i("ub", logStr);

                        // A header larger than the article data leaves both buffers null instead
                        // of copying past its end. A negative size passes this test, but new
                        // byte[] then throws NegativeArraySizeException, which is caught below.
                        if (recHeaderSize > text_len) {
                            compressedBody = null;
                            compressedHeader = null;
                        } else {
                            // Example: len 1000 and pos 100 give text_len 900; with recHeaderSize
                            // 200 the header is rec[100..300) and the body is the 700 bytes
                            // starting at rec[300].
                            compressedHeader = new byte[recHeaderSize];
                            Log.i("ub", "IndexRecord.initialize, copy1");
                            System.arraycopy(rec, pos, compressedHeader, 0, recHeaderSize);
                            Log.i("ub", "IndexRecord.initialize, copy1 done");

                            recBodySize = text_len - recHeaderSize;
                            compressedBody = new byte[recBodySize];
                            Log.i("ub", "IndexRecord.initialize, copy2");
                            System.arraycopy(rec, pos + recHeaderSize, compressedBody, 0, recBodySize);
                            Log.i("ub", "IndexRecord.initialize, copy2 done");

                            DeCompressor.DecompressResult result = decompress(ctxt);
                            // Any decompress failure drops both buffers and sets load_failure, so
                            // processHTML shows the fallback page.
                            if (result != DeCompressor.DecompressResult.SUCCESS) {
                                compressedBody = null;
                                compressedHeader = null;
                                loadResult = Record.LoadResult.load_failure;
                                return null;
                            }
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.e("ub", "IndexRecord:initialize(): " + ex);
                compressedBody = null;
                compressedHeader = null;
                loadResult = Record.LoadResult.load_failure;
                return null;
            } catch (java.lang.NegativeArraySizeException ex) {
                Log.e("ub", "IndexRecord:initialize(): " + ex);
                compressedBody = null;
                compressedHeader = null;
                loadResult = Record.LoadResult.load_failure;
                return null;
            }
        } else if (category != null && category.getIsSQLStyle(ctxt)) {
            if (!checkedCrosslinks) {
                // This first getLinks call uses a throwaway list with true and only decides
                // whether links exist; loadCrosslinks then fetches them.
                this.hasCrosslinks = CrossLinkFinder
                    .getCrossLinkFinder(ctxt)
                    .getLinks(super.id,
                              new ArrayList<>(),
                              true,
                              ctxt,
                              category.getName());
                if (this.hasCrosslinks) {
                    this.loadCrosslinks(ctxt);
                    if (this.crosslinks != null) {
                        this.appendToHTMLBody(formatCrosslinksHTML(ctxt));
                    }
                }
                // Set after the attempt whether or not links were found, so later calls to
                // initialize do not append the list again.
                checkedCrosslinks = true;
            }
        }

        return rec;
    }
    /**
     * Decompresses the header and fills ui, irs, dictionaryMode and possibly title; requires
     * compressedHeader to hold at least 4 bytes.
     */
    private DeCompressor.DecompressResult decompress (Context ctxt) {
        byte[] titleRec = this.compressedHeader;

        // Compressed data starts after the count word and one 4-byte entry per section; for
        // example, a count of 3 gives 3*4 + 4 = 16.
        int data_offset = PalmHelper.getInt(titleRec[0], titleRec[1], titleRec[2], titleRec[3]) * 4 + 4;

        DeCompressor deComp = DeCompressor.getDecompressor(ctxt, this.compressedHeader, data_offset, true);
        String uss = deComp.decompress(ctxt, this.compressedHeader, data_offset, 5);
        // The decompressor signals failure with a "$Error$" prefix, and getError supplies the
        // result code returned here.
        if (uss.startsWith("$Error$")) {
            Log.e("ub", "Decompressor error: " + deComp.getError());
            return deComp.getError();
        }

        // Newlines act as field separators, just like pipes.
        uss = uss.replace('\n', '|');

        String[] us = StringFilter.getStringArray(uss, "|");
        // This is read before the length check, so fewer than two fields throws and is caught in
        // initialize.
        ui = us[1];
        // At least five fields are needed, because the fifth holds the table of contents;
        // otherwise the result is NOT_ENOUGH_PIPES.
        if (us.length > 4) {
            String table_contens = us[4];
            int dollars = 0;

            // A "$$" prefix marks dictionary mode, and both dollar signs are stripped, since
            // dollars + 1 is 2.
            if (table_contens.startsWith("$$")) {
                dictionaryMode = true;
                dollars = 1;
                table_contens = table_contens.substring(dollars+1);
            }

            irs = new IndexRecordSection();
            irs.initSections();

            // Pipes and newlines were already split out, so hyphens are what separate titles here.
            // '^' stands for a hyphen inside a title and is restored after the split.
            String[] lines = table_contens.split("[\n|-]");
            for (int i = 0, n = lines.length; i < n; i++) {
                String line = lines[i];
                if (line.length() > 0) {
                    line = line.replace('^', '-');
                    // A title that starts with three hyphens has every leading hyphen removed; for
                    // example, "^^^B" becomes "---B" and then "B".
                    if (line.startsWith("---")) {
                        line = line.replaceFirst("-*", "");
                    }
                    // The page is the index in the split array, so empty pieces leave gaps. For
                    // example, "A--B" gives A page "0" and B page "2", while their positions in
                    // irs are 0 and 1.
                    irs.add(new IndexRecordSection(line, ""+i));
                }
            }
            // For a dictionary record, the URL section picks which entry's title becomes the
            // record title, using its position in the irs list.
            if (dictionaryMode && section.length() > 0) {
                int secNum = new RecordUrl(id, section).getSectionAsInt();
                this.title = irs.getSection(secNum).title;
            }
        } else {
            return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
        }

        return DeCompressor.DecompressResult.SUCCESS;
    }
    public int getSectionNum () {
        return new RecordUrl(id, section).getSectionAsInt();
    }
    public String getSection () {
        return section;
    }

	/**
	 * Lazily loads the record, then returns SQL-style headings first, null on failure or in
	 * dictionary mode, and otherwise irs, which is null when no header was decompressed.
	 */
	public IndexRecordSection getSections (Context ctxt) {
        if (loadResult == Record.LoadResult.not_loaded) {
            initialize(ctxt);
        }

        if (loadResult == Record.LoadResult.load_failure) {
            return null;
        }

        if (sqlStyleRec != null) {
            return sqlStyleRec.getHeadings();
        }

        if (dictionaryMode) {
            return null;
        }

        return irs;
	}

    /**
     * Lazily loads the record; the flag is only set in initialize's SQL-style branch, so other
     * records report false.
     */
    public boolean getHasCrosslinks (Context ctxt) {
        if (loadResult == Record.LoadResult.not_loaded) {
            initialize(ctxt);
        }

        if (loadResult == Record.LoadResult.load_failure) {
            return false;
        }

        return this.hasCrosslinks;
    }
    /**
     * Fetches the links at most once. It returns true only when this call found links, and an
     * empty result resets the list to null so a later call tries again. It needs category to be
     * non-null.
     */
    public boolean loadCrosslinks (Context ctxt) {
        if (this.hasCrosslinks && (this.crosslinks == null)) {
            this.crosslinks = new ArrayList<IndexRecord>();
            CrossLinkFinder.getCrossLinkFinder(ctxt)
                .getLinks(super.id,
                          this.crosslinks,
                          false,
                          ctxt,
                          category.getName());
            if (this.crosslinks.size() == 0) {
                this.crosslinks = null;
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Needs crosslinks to be non-null, which initialize checks first. Each link becomes a list
     * item with a 20x20 category icon followed by a link titled with the record title; a missing
     * icon gets a placeholder src and an error log.
     */
    private String formatCrosslinksHTML (Context ctxt) {
        ArrayList<IndexRecord> xlrecs = this.getCrosslinks();
        ResourceBundle rb = ResourceBundle.getResourceBundle(ctxt, id);
        StringBuilder sb = new StringBuilder();
        String html = "<h2 class='xlink-header'><div>Cross Links</div></h2>"
            + "<ul class='xlink-list'>";
        ContentImage cimg;
        for (IndexRecord xlrec : xlrecs) {
            String catName = xlrec.getCategory(ctxt).getName();
            int catcode = xlrec.getCatCode();
            cimg = rb.createCatIconContentImage(ctxt, catName, catcode, sb);

            String imgStr = "";
            if (cimg == null) {
                imgStr = "could-not-get-image";
            } else {
                imgStr = cimg.getFullFileName(ctxt);
            }

            if (cimg == null) {
                Log.e("jjj", "content image is null, cat name: " + catName + ", cat code: " + catcode);
            }

            html += "<li>"
                + "<img class='cz' src='" + imgStr + "' height='20' width='20'/>"
                + "<a href='" + xlrec.getUrl() + "'>" + xlrec.getTitle(ctxt) + "</a>"
                + "</li>";
        }
        html += "</ul>";
        return html;
    }

    public ArrayList<IndexRecord> getCrosslinks () {
        return this.crosslinks;
    }

	public boolean getDictionaryMode (Context ctxt) {
        if (loadResult == Record.LoadResult.not_loaded) {
            initialize(ctxt);
        }

        if (loadResult == Record.LoadResult.load_failure) {
            return false;
        }

		return dictionaryMode;
	}

    public void setIsTransmissionsRec (boolean itr) {
        this.isTransmissionsRec = itr;
    }

    /**
     * Renders only this record's own section, including its heading, by passing news as true.
     */
    public Record.LoadResult processHTMLForSection (Context ctxt, String style) {
        int secInt = new RecordUrl(id, section).getSectionAsInt();

        return processHTML(ctxt, secInt, style, true);
    }
    @Override
    public Record.LoadResult processHTML (Context ctxt) {
        return processHTML(ctxt, -1, null, false);
    }
    /**
     * idx picks one section's page, with -1 meaning all sections, and news adds that section's
     * heading; the record is loaded lazily first.
     */
    public Record.LoadResult processHTML (Context ctxt, int idx, String style, boolean news) {
        if (loadResult == Record.LoadResult.not_loaded) {
            initialize(ctxt);
        }

        // SQL-style records hand off entirely; style reaches the head only when it is non-empty.
        if (sqlStyleRec != null) {
            if (style != null && !style.isEmpty()) {
                sqlStyleRec.appendToHTMLHead("<style>" + style + "</style>");
            }
            return sqlStyleRec.processHTML(ctxt);
        }

        // On failure, an LCC resource whose id range covers this record is used first, and a
        // message chosen by creator id is the fallback. html is set either way, so getHTML returns
        // the message even though the result is load_failure.
        if (loadResult == Record.LoadResult.load_failure) {
            html = getLCCResponse(ctxt);
            if (html == null) {
                final String creatorID = PropsLoader.getCreatorId(ctxt);
                String messageHTML;
                final String html_start = "<html><body style='font-size:16px;line-height:24px;height:90%;width:90%;text-align:center;display:flex;align-items:center;justify-content:center'><div>";
                final String html_end = "</div></body></html>";
                // Creator ids are compared case-insensitively, and any unmatched id gets the
                // generic no-info message.
                if(creatorID.equalsIgnoreCase("ubub")) {
                    messageHTML = html_start +
                            ctxt.getString(R.string.no_info_msg_ucentral1) + " <a href='ubmc://click'>here</a> " +
                            ctxt.getString(R.string.no_info_msg_ucentral2) +
                            html_end;
                } else if(creatorID.equalsIgnoreCase("ubnc")) {
                    // The six format arguments come in pairs of link target and visible text:
                    // email twice, phone and phone with extension, and URL twice.
                    messageHTML = html_start +
                        "<div>" + ctxt.getString(R.string.no_info_msg_nursing) + "</div>" +
                        "<div>" + ctxt.getString(R.string.no_info_msg_nursing2) + "</div>" +
                        "<div>" +
                        String.format("<div><a href='mailto:%s?subject=Nursing Central Support&body='>%s</a></div><div><a href='tel:%s'>%s</a></div><div><a href='web:https://%s'>%s</a></div>",
                                ctxt.getString(R.string.no_info_msg_nursing_email),
                                ctxt.getString(R.string.no_info_msg_nursing_email),
                                ctxt.getString(R.string.no_info_msg_nursing_phone),
                                ctxt.getString(R.string.no_info_msg_nursing_phone_with_extension),
                                ctxt.getString(R.string.no_info_msg_nursing_url),
                                ctxt.getString(R.string.no_info_msg_nursing_url)) +
                        "</div>" +
                        html_end;
                } else {
                    messageHTML = "<html>" + ctxt.getString(R.string.no_info_msg_1) + "</html>";
                }
                html = messageHTML;
                CategoriesDB.getCategoriesDB(ctxt).nullOutVersion(category);
            }
            return Record.LoadResult.load_failure;
        }

        // The page body collects in src and is wrapped with the head and assets at the end.
        StringBuffer src = new StringBuffer(2048);
        src.append("<div class=\"title\"><div>" + this.title + "</div></div>");
        RecordUrl url = new RecordUrl(id, section);
        int secNum = url.getSectionAsInt();

        if (dictionaryMode) {
            int indexLen = 4;
            int offset = 0;

            // With no section the first offset entry, at byte 4, is used; section n uses byte 4 +
            // 4n, so section 2 reads bytes 12 to 15.
            if (section.length() == 0) {
                offset = indexLen;
            } else {
                offset = indexLen + secNum * 4;
            }

            byte[] body = compressedHeader;
            // Header offsets count from the start of the header, so the header size is subtracted;
            // for example, an entry of 260 with recHeaderSize 200 gives body offset 60.
            int data_offset = PalmHelper.getInt(body[offset],
                                                body[offset+1],
                                                body[offset+2],
                                                body[offset+3]) - recHeaderSize;

            RecordPage rp = new RecordPage(ctxt, id, ui, this.title, data_offset, compressedBody, true);
            src.append("<div class=\"pb\"><p>").append(rp.getPage()).append("</p></div>");
        } else {
            // Single-section path; the news variant also reads the section title from irs, so irs
            // must exist.
            if (idx != -1 && compressedHeader != null) {
                int indexLen = 4;
                int offset = 0;

                offset = indexLen + 4 * idx;

                byte[] body = compressedHeader;
                int data_offset = PalmHelper.getInt(body[offset],
                                                    body[offset+1],
                                                    body[offset+2],
                                                    body[offset+3]) - recHeaderSize;

                if (news) {
                    src.append("<div class=\"p\"><h2 class=\"h\"><div class=\"d\">").append(this.irs.getSection(idx).title).append("</div></h2>"
                                + "<div class=\"pb\"><p>");
                    RecordPage rp = new RecordPage(ctxt, id, ui, this.title, data_offset, compressedBody, true);
                    src.append(rp.getPage()).append("</p></div></div>");
                } else {
                    src.append("<div class=\"pb\"><p>");
                    RecordPage rp = new RecordPage(ctxt, id, ui, this.title, data_offset, compressedBody, true);
                    src.append(rp.getPage()).append("</p></div>");
                }
            } else if (irs != null) {
                for (int i = 0, n = irs.getNumSections(); i < n; i++) {
                    int indexLen = 4;
                    int offset = 0;

                    offset = indexLen + 4 * i;

                    byte[] body = compressedHeader;
                    int data_offset = PalmHelper.getInt(body[offset],
                                                        body[offset+1],
                                                        body[offset+2],
                                                        body[offset+3]) - recHeaderSize;

                    src.append("<div class=\"p\"><a name=\"page" + i + "\" id=\"page" + i + "\"></a><h2 class=\"h\"><div class=\"d\">").append(this.irs.getSection(i).title).append("</div></h2>"
                                + "<div class=\"pb\"><p>");
                    RecordPage rp = new RecordPage(ctxt, id, ui, this.title, data_offset, compressedBody, true);
                    src.append(rp.getPage()).append("</p></div></div>");
                }
            }
        }

        this.html = "<html><head><link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">"
            + "<style>" + style + "</style>"
            + "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>"
            + "<script src='file:///android_asset/notes.js' type='text/javascript'></script>"
            + "<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>"
            + "</head><body><div class=\"s\">" + src + "</div></body></html>";

        return Record.LoadResult.load_success;
    }
    @Override
    public String getHTML () {
        // SQL-style records keep their own HTML; otherwise this is whatever processHTML last
        // built, or null before it runs.
        if (sqlStyleRec != null) {
            return sqlStyleRec.getHTML();
        }
        return this.html;
    }
    @Override
    public int getCatCode() {
        if (category != null) {
            return category.getCatCode();
        }
        return -1;
    }

    /**
     * Scans "LCC" resources whose extra starts with an id range such as "100-250,..."; with id 180
     * that resource's blob is returned. The first range in list order that contains the id wins,
     * and ranges that are not numeric are skipped.
     */
    private String getLCCResponse(Context context) {
        ArrayList<ResourceRec> resourceRecords = new ArrayList<>();
        ResourceDB.getResourceDB(context).getResourcesByTypeExtra(context,"LCC", null, resourceRecords);
        for(final ResourceRec resourceRecord : resourceRecords) {
            final String extra = resourceRecord.getExtra();
            if(extra != null && extra.length() > 1) {
                final String[] extraParts = extra.split(",");
                final int index = extraParts.length > 0 ? extraParts[0].indexOf("-") : -1;
                if(index != -1) {
                    final String[] codeRange = extraParts[0].trim().split("-");
                    int low, high;
                    final String lowRange = codeRange[0];
                    final String highRange = codeRange[1];
                    try {
                        low = Integer.parseInt(lowRange);
                        high = Integer.parseInt(highRange);
                    } catch (NumberFormatException exception) {
                        continue;
                    }
                    if (low <= id && id <= high) {
                        return resourceRecord.getBlobAsString();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isSameAs (Record r) {
        if (r instanceof IndexRecord) {
            IndexRecord ir = (IndexRecord) r;
            if (dictionaryMode) {
                return super.isSameAs(ir) &&
                    Objects.equals(this.section, ir.section);
            } else {
                return super.isSameAs(ir);
            }
        }
        return false;
    }

    @Override
    public String toString () {
        return super.toString() +
            " section:" + this.section;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(section);
        out.writeInt(isTransmissionsRec ? 1 : 0);
    }
    /**
     * Marks the record unloaded so the next accessor runs initialize again. crosslinks, html and
     * the buffers are kept, so loadCrosslinks will not refetch, and the kept list is appended
     * again on reload.
     */
    public void reset () {
        Log.i("jjj", "resetting IR");
        this.checkedCrosslinks = false;
        this.sqlStyleRec = null;
        this.loadResult = Record.LoadResult.not_loaded;
    }
}
