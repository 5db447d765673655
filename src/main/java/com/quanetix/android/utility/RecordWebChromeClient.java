package com.quanetix.android.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.glimpse.ClipboardManagerWrapper;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns the alerts that a record or citation page raises for the text-selection actions into
 * work for the screen: "ubnote:" + selection opens the note editor on a new Note for the selected
 * text (its handler gets the editor's save or delete), "ubglimpse:" + selection, "fts:" + text and
 * "medlsearch:" + text go to their handlers (obj = the selected text), "ubcopy:" + text is put on
 * the clipboard, and "sectionindex:" + anchor tells the section handler which section is on
 * screen. A selection is the JSON object of getHTMLOfSelection (notes.js): text, html,
 * startLocation and length. Any other alert is shown as usual. Handlers may be null.
 */
public class RecordWebChromeClient extends WebChromeClient {

	private static final String TAG = "UB_RecordWCC";

	private final Activity activity;
	private final Handler glimpseHandler;
	private final Handler sectionHandler;
	private final Handler notesHandler;
	private final Handler progressHandler;
	private final Handler ftsHandler;
	private final Handler medlSearchHandler;

	public RecordWebChromeClient(Activity activity, Handler glimpseHandler, Handler sectionHandler, Handler notesHandler,
			Handler progressHandler, Handler ftsHandler, Handler medlSearchHandler) {
		this.activity = activity;
		this.glimpseHandler = glimpseHandler;
		this.sectionHandler = sectionHandler;
		this.notesHandler = notesHandler;
		this.progressHandler = progressHandler;
		this.ftsHandler = ftsHandler;
		this.medlSearchHandler = medlSearchHandler;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Null and unrecognised alerts get the default dialog. Handled ones are confirmed at once,
		// so the page's script continues with no dialog shown.
		if (message == null || !handleAlert(message))
			return super.onJsAlert(view, url, message, result);
		result.confirm();
		return true;
	}

	/** Acts on an alert of the selection actions; false for any other alert. */
	public boolean handleAlert(String message) {
		// Each known prefix returns true even when nothing happens (unreadable JSON, no handler,
		// empty text), so such alerts never appear as dialogs.
		if (message.startsWith(RecordViewClient.NOTE_PREFIX)) {
			JSONObject sel = parseSelection(message.substring(RecordViewClient.NOTE_PREFIX.length()));
			// A missing or zero length opens no editor.
			if (sel != null && notesHandler != null && activity != null && sel.optInt("length") > 0) {
				Note note = new Note(Note.Type.FTD, 0, 0, sel.optInt("length"), sel.optString("startLocation"),
						Note.Color.yellow, System.currentTimeMillis(), "", "", "");
				NotesView nv = new NotesView(activity, notesHandler, note);
				nv.showNotesDialog(nv);
			}
			return true;
		}
		if (message.startsWith(RecordViewClient.GLIMPSE_PREFIX)) {
			JSONObject sel = parseSelection(message.substring(RecordViewClient.GLIMPSE_PREFIX.length()));
			send(glimpseHandler, sel == null ? null : sel.optString("text").trim());
			return true;
		}
		if (message.startsWith(RecordViewClient.FTS_PREFIX)) {
			// FTS and MEDLINE searches carry plain text, not a selection object.
			send(ftsHandler, message.substring(RecordViewClient.FTS_PREFIX.length()).trim());
			return true;
		}
		if (message.startsWith(RecordViewClient.MEDLSEARCH_PREFIX)) {
			send(medlSearchHandler, message.substring(RecordViewClient.MEDLSEARCH_PREFIX.length()).trim());
			return true;
		}
		if (message.startsWith(RecordViewClient.COPY_PREFIX)) {
			String text = parseString(message.substring(RecordViewClient.COPY_PREFIX.length()));
			if (text != null && text.length() > 0 && activity != null) {
				new ClipboardManagerWrapper(activity).setText(activity.getString(R.string.app_name), text);
				Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		// The prefix is matched with ':' appended, and both are cut off before the anchor is sent.
		if (message.startsWith(RecordViewClient.SECTIONS_INDEX_PREFIX + ":")) {
			send(sectionHandler, message.substring(RecordViewClient.SECTIONS_INDEX_PREFIX.length() + 1).trim());
			return true;
		}
		return false;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (progressHandler != null) {
			// WebView reports progress as 0 to 100; it is passed in arg1.
			Message msg = new Message();
			msg.arg1 = newProgress;
			progressHandler.sendMessage(msg);
		}
		super.onProgressChanged(view, newProgress);
	}

	private static void send(Handler handler, String text) {
		// No handler, or null or empty text, sends nothing.
		if (handler == null || text == null || text.length() == 0)
			return;
		Message msg = new Message();
		msg.obj = text;
		handler.sendMessage(msg);
	}

	/** The selection object of getHTMLOfSelection, or null. */
	private static JSONObject parseSelection(String json) {
		try {
			Object o = new JSONTokener(json).nextValue();
			if (o instanceof JSONObject)
				return (JSONObject) o;
			// A bare JSON string is taken as the selection's text, so the glimpse action accepts
			// either form.
			if (o instanceof String) {
				JSONObject sel = new JSONObject();
				sel.put("text", o);
				return sel;
			}
		} catch (JSONException e) {
			Log.e(TAG, "selection: " + e);
		}
		return null;
	}

	/** A JSON string literal's text (the page sends JSON.stringify of a string); else json as is. */
	private static String parseString(String json) {
		try {
			Object o = new JSONTokener(json).nextValue();
			return o == null ? null : o.toString();
		} catch (JSONException e) {
			// Text that is not valid JSON is copied unchanged.
			return json;
		}
	}
}
