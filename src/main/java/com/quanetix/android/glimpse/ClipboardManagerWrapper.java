package com.quanetix.android.glimpse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * The system clipboard for the record screens: copies text out of a record, and, while a clip
 * handler is set and the listener added, tells that handler of each new clip (obj = its text), so
 * copied text can be looked up.
 */
public class ClipboardManagerWrapper implements ClipboardManager.OnPrimaryClipChangedListener {

	private final Context context;
	private final ClipboardManager cm;
	private Handler clipChangeHandler = null;
	/**
	 * Tracks whether this object is registered, so repeated add or remove calls act only once.
	 */
	private boolean listening = false;

	public ClipboardManagerWrapper(Context context) {
		// The application context is kept for coerceToText, so no activity is held.
		this.context = context.getApplicationContext();
		// cm may be null, which is why every method checks it first.
		cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** Copies text to the clipboard under label. */
	public void setText(String label, String text) {
		if (cm != null)
			cm.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/** The clipboard's text, or null. */
	public String getText() {
		if (cm == null || !cm.hasPrimaryClip())
			return null;
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return null;
		// Only the first item is read; coerceToText gives text for non-text items too.
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return text == null ? null : text.toString();
	}

	public void setClipChangeHandler(Handler handler) {
		clipChangeHandler = handler;
	}

	public void addPrimaryClipChangedListener() {
		if (cm != null && !listening) {
			cm.addPrimaryClipChangedListener(this);
			listening = true;
		}
	}

	public void removePrimaryClipChangedListener() {
		if (cm != null && listening) {
			cm.removePrimaryClipChangedListener(this);
			listening = false;
		}
	}

	@Override
	public void onPrimaryClipChanged() {
		// Without a handler, changes are ignored even while the listener is registered.
		if (clipChangeHandler == null)
			return;
		String text = getText();
		// Blank clips are dropped and the text is sent trimmed. Copies made through setText also
		// arrive here while the listener is registered.
		if (text != null && text.trim().length() > 0) {
			Message msg = new Message();
			msg.obj = text.trim();
			clipChangeHandler.sendMessage(msg);
		}
	}
}
