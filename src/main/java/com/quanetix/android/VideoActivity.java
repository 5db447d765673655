package com.quanetix.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quanetix.android.record.Record;
import com.quanetix.android.sync.Statistics;

/**
 * Plays a video that a record links to, full screen with the system's controls. Extras: url, and
 * record, under which the start is counted in the media statistics.
 */
public class VideoActivity extends UBActivity {

	private VideoView videoView;
	private int position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity_rl);
		videoView = (VideoView) findViewById(R.id.video_vv);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.video_progress_pb);
		final TextView msgTV = (TextView) findViewById(R.id.video_msg_tv);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		String url = extras == null ? null : extras.getString(IntentExtraField.url.name());
		Record rec = extras == null ? null : (Record) extras.get(IntentExtraField.record.name());
		if (url == null) {
			progress.setVisibility(View.GONE);
			msgTV.setVisibility(View.VISIBLE);
			return;
		}
		Uri uri = Uri.parse(url);
		// The title is the last path segment without its extension: ".../intro.mp4" gives "intro".
		// A name whose only dot is its first character (dot 0) is kept whole.
		String name = uri.getLastPathSegment() == null ? url : uri.getLastPathSegment();
		int dot = name.lastIndexOf('.');
		name = dot > 0 ? name.substring(0, dot) : name;
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(name);
		// A restored position is applied in onPrepared, because seeking before the player is
		// prepared has no effect.
		if (savedInstanceState != null)
			position = savedInstanceState.getInt("position", 0);

		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				progress.setVisibility(View.GONE);
				// A position of 0 means play from the start, so no seek is made.
				if (position > 0)
					videoView.seekTo(position);
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progress.setVisibility(View.GONE);
				msgTV.setVisibility(View.VISIBLE);
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and only this screen's message appears.
				return true;
			}
		});
		videoView.setVideoURI(uri);

		// The start is counted only on first creation, so a rotation does not count it again. When
		// no record was given, -1 fills the category code, version and id.
		if (savedInstanceState == null) {
			if (rec != null)
				new Statistics().incrementMediaStat(this, rec.getCatCode(), rec.getCategory(this) == null ? -1 : rec.getCategory(this).getVersion(),
						rec.id, Statistics.MediaType.video.name(), name);
			else
				new Statistics().incrementMediaStat(this, -1, -1, -1, Statistics.MediaType.video.name(), name);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (videoView != null)
			outState.putInt("position", videoView.getCurrentPosition());
	}

	@Override
	public void onPause() {
		if (videoView != null) {
			// The position is kept in the field too, because onPrepared seeks back to it whenever
			// the video is prepared again after a pause.
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
		super.onPause();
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
