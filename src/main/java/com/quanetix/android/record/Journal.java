package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.CitationRecord;
import com.quanetix.android.sync.JournalDB;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PropsLoader;

/**
 * A journal of a journal category, read from its file "J<id>_<creator>.pdb" (one CitationRecord
 * per article). Article 0 is the table of contents, whose links "ap:<id>-<n>-0" open article n
 * (1-based); headings of an article's pages are separated by '^'.
 */
public class Journal extends Record {

	private String name;
	private int article;
	private String html = null;

	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
		public Journal createFromParcel(Parcel in) {
			return new Journal(in);
		}

		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	public Journal(int id, ContentCategory cat, String name, int article) {
		// Only the table of contents takes name as its title; an article's title is read from its
		// citation in processHTML.
		super(id, cat, article == 0 ? name : null, 0);
		this.name = name;
		this.article = article;
	}

	public Journal(Parcel in) {
		super(in);
		name = in.readString();
		article = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(name);
		out.writeInt(article);
	}

	/** The article that a table-of-contents link names by its toc number. */
	public Record getArticle(String toc) {
		int n;
		try {
			n = Integer.parseInt(toc.trim());
		} catch (NumberFormatException e) {
			// Text that is not a number opens article 0, the table of contents.
			n = 0;
		}
		return new Journal(id, category, name, n);
	}

	@Override
	public String getTitle(Context ctxt) {
		// An article's title needs the whole article rendered.
		if (title == null && article > 0)
			processHTML(ctxt);
		return title == null ? name : title;
	}

	@Override
	public String getUrl() {
		// E.g. journal 12, article 3 gives PREFIX + "12-3-0"; article 0 names the table of
		// contents.
		return RecordUrl.PREFIX + id + "-" + article + "-0";
	}

	@Override
	protected byte[] initialize(Context ctxt) {
		String dbName = JournalDB.getDBName("" + id, PropsLoader.getCreatorId(ctxt));
		// Only checks that the journal's file is present; nothing is read here.
		loadResult = DatabaseFile.checkDatabaseFile(UBActivity.getDataDir(ctxt), dbName) ? LoadResult.load_success : LoadResult.load_failure;
		return null;
	}

	@Override
	public LoadResult processHTML(Context ctxt) {
		initialize(ctxt);
		if (loadResult != LoadResult.load_success)
			return loadResult;
		String dataDir = UBActivity.getDataDir(ctxt);
		String creatorId = PropsLoader.getCreatorId(ctxt);
		DeCompressor deComp = DeCompressor.getDecompressor(ctxt, null, 0, false);
		try {
			if (article == 0) {
				JournalDB jdb = new JournalDB(dataDir, name, "", "" + id, "", "001", null, "0", null);
				String row = "<li><a href=\"" + RecordUrl.PREFIX + "$JID$-$RECNUM$-0\">$TITLE$</a></li>";
				html = jdb.getHtmlDisplay(ctxt, deComp, CitationRecord.TOCRECCSS + "<body><h3>$JN$</h3><ul>",
						"</ul></body></html>", row, "", "", "", row, creatorId, ctxt.getPackageName());
			} else {
				DatabaseFile file = new DatabaseFile(JournalDB.getDBName("" + id, creatorId), dataDir, creatorId, false, 0, ctxt.getPackageName());
				// Articles are 1-based: a file of 4 records holds articles 1 to 4, and record
				// article - 1 is read.
				if (article > file.getNumberOfRecords()) {
					loadResult = LoadResult.load_failure;
					return loadResult;
				}
				DatabaseRec rec = file.get(article - 1);
				CitationRecord cr = new CitationRecord(ctxt, rec.getRecordBytes(), rec.getSize(), deComp);
				title = cr.getTitle();
				// No headings gives a single empty heading.
				String headings = cr.getHeadings() == null ? "" : cr.getHeadings();
				html = cr.getAllPages(ctxt, "" + id, headings.split("\\^"), deComp, null, false).replace("$TITLE$", title);
			}
		} catch (RuntimeException e) {
			Log.e("UB_Journal", "journal " + id + " article " + article + ": " + e);
			loadResult = LoadResult.load_failure;
		}
		return loadResult;
	}

	@Override
	public String getHTML() {
		return html;
	}

	@Override
	public boolean isSameAs(Record r) {
		// The cast holds: super.isSameAs has already required the same class.
		return super.isSameAs(r) && ((Journal) r).article == article;
	}
}
