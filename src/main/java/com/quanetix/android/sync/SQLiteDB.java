package com.quanetix.android.sync;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * The flashcard decks file that the server makes for an account: one SQLite file with tables
 * decks(id, deck_key, name, description, creator, num_compartments, course, date) and
 * cards(id, deck_id, title, catcode, question, answer, answer_type, note), holding the decks the
 * account subscribes to. The server is asked whether it can make the file (readiness, a text reply
 * starting "OK"), then SyncGrasp.downloadGraspDB downloads it into the data folder under the name
 * that the "FCD" resource gives.
 */
public class SQLiteDB {

	public static final String FLASHCARDS_TYPE = "flashcards";

	/** The readiness check of the account's decks file. */
	public static String getSQLiteUrl(String baseUrl, String customerKey) {
		// "syncdb" is appended directly, so baseUrl has to end with a slash.
		return baseUrl + "syncdb/ready?key=" + customerKey + "&type=" + FLASHCARDS_TYPE;
	}

	/**
	 * Where the decks file sits: the data folder, the "FCD" resource's extra up to '^', ".db"; null
	 * when the account has no "FCD" resource.
	 */
	public static String getFlashcardsDBPath(Context context) {
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByType(context, "FCD");
		if (rec == null || rec.getExtra() == null)
			return null;
		String extra = rec.getExtra();
		// An extra of "decks^more" gives "decks.db". Without '^' the whole extra is the name.
		int caret = extra.indexOf('^');
		return UBActivity.getDataDir(context) + (caret != -1 ? extra.substring(0, caret) : extra) + ".db";
	}
}
