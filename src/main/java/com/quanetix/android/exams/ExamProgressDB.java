package com.quanetix.android.exams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's exam progress, in exam_progress.db in the app's private folder: the sessions of each
 * exam and mode ("study" or "test") in sessions(utid, mode, session), and the questions answered
 * in each session in answers(utid, mode, session, question, answer).
 */
public class ExamProgressDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "exam_progress.db";
	private static final int DB_VERSION = 1;
	private static ExamProgressDB instance;

	/**
	 * One helper per process. It is built on the application context, so it never holds an
	 * activity.
	 */
	public static synchronized ExamProgressDB getDB(Context context) {
		if (instance == null)
			instance = new ExamProgressDB(context.getApplicationContext());
		return instance;
	}

	/**
	 * The next getDB builds a new helper; the old one is not closed here.
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}

	private ExamProgressDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sessions (utid TEXT, mode TEXT, session INTEGER)");
		db.execSQL("CREATE TABLE answers (utid TEXT, mode TEXT, session INTEGER, question INTEGER, answer TEXT)");
	}

	/**
	 * Runs only when DB_VERSION is raised above the version stored on the device, so at version 1
	 * it never runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The current (latest) session of the exam in that mode; when there is none, 0, or with
	 * createNew a new session 1. With createNew and an existing session, a new session follows it.
	 */
	public synchronized int getExamSession(String utid, String mode, boolean createNew) {
		SQLiteDatabase db = getWritableDatabase();
		int session = 0;
		Cursor c = db.rawQuery("SELECT MAX(session) FROM sessions WHERE utid=? AND mode=?", new String[]{utid, mode});
		// MAX over no rows still yields one row holding NULL, so the isNull check is what leaves
		// session at 0.
		if (c.moveToFirst() && !c.isNull(0))
			session = c.getInt(0);
		c.close();
		if (createNew) {
			// Sessions count from 1: with none stored, 0 becomes 1; after session 3, the new one
			// is 4.
			session++;
			ContentValues values = new ContentValues();
			values.put("utid", utid);
			values.put("mode", mode);
			values.put("session", session);
			db.insert("sessions", null, values);
		}
		return session;
	}

	/** Keeps the answer given to question (its latest answer counts) in that session and mode. */
	public synchronized void addAnswer(String utid, String mode, int session, int question, String answer) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting first keeps at most one row per question, so a second answer replaces the first
		// rather than adding to it.
		db.delete("answers", "utid=? AND mode=? AND session=? AND question=?",
				new String[]{utid, mode, "" + session, "" + question});
		ContentValues values = new ContentValues();
		values.put("utid", utid);
		values.put("mode", mode);
		values.put("session", session);
		values.put("question", question);
		values.put("answer", answer);
		db.insert("answers", null, values);
	}

	/** How many different questions were answered in that session and mode. */
	public synchronized int getNumQuestionsAnswered(String utid, int session, String mode) {
		SQLiteDatabase db = getWritableDatabase();
		// The arguments come in the order utid, session, mode, unlike addAnswer's utid, mode,
		// session. DISTINCT still counts each question once.
		Cursor c = db.rawQuery("SELECT COUNT(DISTINCT question) FROM answers WHERE utid=? AND session=? AND mode=?",
				new String[]{utid, "" + session, mode});
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}
}
