package com.quanetix.android.view;

import android.os.Bundle;

/**
 * The popups a record screen opens for a message of its RecordView: the record's sections, its
 * crosslinks, or a player for an audio or video link. Which one a message asks for is told by the
 * RecordView.BundleKey values in its data.
 */
public class RecPopupViews {

	public enum PopupViewType { none, sections, crosslinks, audio_media_player, video_media_player }

	/** The popup that the data of a RecordView message asks for; none for any other message. */
	public static PopupViewType getPopupViewType(Bundle b) {
		if (b == null)
			return PopupViewType.none;
		// The checks run in this order, so when several keys are present sections win, then
		// crosslinks, audio and video. Sections and crosslinks need only the key; a media link
		// needs a non-null string.
		if (b.containsKey(RecordView.BundleKey.SECTIONS_ARRAY.name()))
			return PopupViewType.sections;
		if (b.containsKey(RecordView.BundleKey.CROSSLINKS_ARRAY.name()))
			return PopupViewType.crosslinks;
		if (b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null)
			return PopupViewType.audio_media_player;
		if (b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null)
			return PopupViewType.video_media_player;
		return PopupViewType.none;
	}
}
