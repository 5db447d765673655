package com.quanetix.android.category;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.record.Journal;
import com.quanetix.android.sync.JournalDB;
import com.quanetix.android.utility.DatabaseFile;

import java.util.Vector;

/**
 * A journal category (cattype journals). Sync keeps its journal list in the Palm file
 * "z_<name>_<creator>.pdb" (one JournalDB record per journal, sorted by name) and each journal's
 * articles in "J<id>_<creator>.pdb".
 */
public class JournalCategory extends ContentCategory {

	public static final Parcelable.Creator<JournalCategory> CREATOR = new Parcelable.Creator<JournalCategory>() {
		public JournalCategory createFromParcel(Parcel in) {
			return new JournalCategory(in);
		}

		public JournalCategory[] newArray(int size) {
			return new JournalCategory[size];
		}
	};

	public JournalCategory(Context context, String name, int version, int catCode, int metaId) {
		super(context, name, version, catCode, metaId);
	}

	protected JournalCategory(Parcel in) {
		super(in);
	}

	/** Adds this category's journals, in the list's order, to journals. */
	public void getJournals(Activity activity, Vector<Journal> journals) {
		DatabaseFile list = new DatabaseFile(getPalmFileName("z_"), dataDir, creatorId, false, 0, activity.getPackageName());
		// n is 0 when the list file is missing or unreadable, which leaves journals unchanged.
		for (int i = 0, n = list.isOK() ? list.getNumberOfRecords() : 0; i < n; i++) {
			try {
				// Each z_ record is one JournalDB record; its id also names the journal's article
				// file.
				JournalDB jdb = new JournalDB(list.get(i).getRecordBytes(), dataDir, creatorId, false);
				journals.add(new Journal(jdb.getJournalID(), this, jdb.getName(), 0));
			} catch (RuntimeException e) {
				Log.e("UB_JournalCategory", "journal record " + i + ": " + e);
			}
		}
	}
}
