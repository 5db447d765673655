package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DeCompressor;

/**
 * One section of a Palm record: the zlib text at dataOffset in the record's body, as HTML.
 */
public class RecordPage {

	private String page;

	/**
	 * @param convertSpecial when true, characters outside ASCII become character references
	 */
	public RecordPage(Context context, int id, String ui, String title, int dataOffset, byte[] body, boolean convertSpecial) {
		// The decompressor is obtained before the bounds check, so it is created even when the
		// offset or body is unusable.
		DeCompressor deComp = DeCompressor.getDecompressor(context, body, dataOffset, false);
		// An offset outside body, or no body at all, takes the same path as a failed
		// decompression.
		String text = dataOffset < 0 || body == null || dataOffset >= body.length ? DeCompressor.ERROR_PREFIX
				: deComp.decompress(context, body, dataOffset, 6);
		// On any failure the error is logged and the page is "", never null.
		if (text.startsWith(DeCompressor.ERROR_PREFIX)) {
			Log.e("UB_RecordPage", "record " + id + " (" + ui + "), offset " + dataOffset + ": " + text);
			page = "";
		} else {
			page = convertSpecial ? deComp.convertSpecial(text) : text;
		}
	}

	public String getPage() {
		return page;
	}
}
