package com.quanetix.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.record.Record;

import org.json.JSONObject;

/**
 * An exam of an exams category (an index entry of type 2), studied or taken as a test. Extras:
 * record (the exam's record; its code is the exam's row in table ts) and exam_link (its index
 * link). The record's page shows the questions; it reports each answer through the page bridge
 * "exam" (answer(question, answer)), which keeps it in ExamProgressDB under the current session of
 * the chosen mode ("study" or "test"). The screen shows how many questions each mode has answered.
 */
public class ExamActivity extends UBActivity {

	/**
	 * These strings are stored in ExamProgressDB as the mode and passed to the page's ubExamMode.
	 */
	public static final String MODE_STUDY = "study", MODE_TEST = "test";

	private Record record;
	private Exam exam = null;
	private String mode = MODE_STUDY;
	private int session = 0;
	private WebView wv;
	private TextView progressTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_activity_ll);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		progressTV = (TextView) findViewById(R.id.exam_progress_tv);
		wv = (WebView) findViewById(R.id.exam_wv);
		Bundle extras = getIntent().getExtras();
		// With no record, only the message shows: no page is loaded, no bridge is added, and the
		// buttons get no listeners.
		record = extras == null ? null : (Record) extras.get(IntentExtraField.record.name());
		if (record == null) {
			progressTV.setText(R.string.exam_not_found);
			return;
		}
		ContentCategory cat = record.getCategory(this);
		// Without a category or exam, exam stays null: progress reads "not found" and answers from
		// the page are dropped.
		if (cat != null)
			exam = cat.getExam(this, record.id);
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(record.getTitle(this));
		// Only the mode survives a restart. setMode picks up that mode's current session again
		// from the DB.
		if (savedInstanceState != null)
			mode = savedInstanceState.getString("mode", MODE_STUDY);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		// "exam" is the object name the page calls, as exam.answer(question, answer).
		wv.addJavascriptInterface(new ExamBridge(), "exam");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The mode is pushed again after every page load, because setMode's call from
				// onCreate runs before the page exists. JSONObject.quote makes it a valid JS
				// string literal.
				view.loadUrl("javascript: if (window.ubExamMode) ubExamMode(" + JSONObject.quote(mode) + ")");
			}
		});
		record.processHTML(this);
		String html = record.getHTML();
		wv.loadDataWithBaseURL(record.getUrl(), html == null ? "" : html, "text/html", "utf-8", null);

		Button studyB = (Button) findViewById(R.id.exam_study_b);
		Button testB = (Button) findViewById(R.id.exam_test_b);
		Button restartB = (Button) findViewById(R.id.exam_restart_b);
		studyB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMode(MODE_STUDY, false);
			}
		});
		testB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMode(MODE_TEST, false);
			}
		});
		restartB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMode(mode, true);
			}
		});
		setMode(mode, false);
	}

	/** Continues the mode's current session (a new one when there is none, or with restart). */
	private void setMode(String newMode, boolean restart) {
		mode = newMode;
		findViewById(R.id.exam_study_b).setSelected(MODE_STUDY.equals(mode));
		findViewById(R.id.exam_test_b).setSelected(MODE_TEST.equals(mode));
		if (exam != null) {
			ExamProgressDB db = ExamProgressDB.getDB(this);
			// With false this reads the mode's current session, where 0 means none; with true it
			// starts a new one.
			session = db.getExamSession(exam.getUTID(), mode, false);
			if (session == 0 || restart)
				session = db.getExamSession(exam.getUTID(), mode, true);
		}
		wv.loadUrl("javascript: if (window.ubExamMode) ubExamMode(" + JSONObject.quote(mode) + ")");
		showProgress();
	}

	private void showProgress() {
		if (exam == null) {
			progressTV.setText(R.string.exam_not_found);
			return;
		}
		ExamProgressDB db = ExamProgressDB.getDB(this);
		// Both counts come from each mode's current session, whichever mode is selected.
		int study = db.getNumQuestionsAnswered(exam.getUTID(), db.getExamSession(exam.getUTID(), MODE_STUDY, false), MODE_STUDY);
		int test = db.getNumQuestionsAnswered(exam.getUTID(), db.getExamSession(exam.getUTID(), MODE_TEST, false), MODE_TEST);
		progressTV.setText(getString(R.string.exam_answered, study, test, exam.getNumQuestions()));
	}

	/** The page's bridge: answer(question number, answer text). */
	private class ExamBridge {
		@JavascriptInterface
		public void answer(final int question, final String answer) {
			// Bridge calls do not arrive on the UI thread, hence the runOnUiThread below. The
			// answer is stored under the mode and session current at the time of the call.
			if (exam == null)
				return;
			ExamProgressDB.getDB(ExamActivity.this).addAnswer(exam.getUTID(), mode, session, question, answer == null ? "" : answer);
			runOnUiThread(new Runnable() {
				public void run() {
					showProgress();
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mode", mode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
