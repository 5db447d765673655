package com.quanetix.android.view;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.sync.Statistics;

import java.io.IOException;

/**
 * A small player for an audio link of a record (shown in a dialog): the file's name, play and
 * pause, a seek bar and the time. Playback starts as soon as the stream is ready; each start is
 * counted in the media statistics under the record. stop() ends playback and frees the player.
 */
public class MediaView {

	private static final String TAG = "UB_MediaView";
	private static final int PREFERRED_HEIGHT_DP = 140;

	private final Activity activity;
	private final String url;
	private final int catCode, catVersion, recId;
	private final RelativeLayout mediaPlayerRL;
	private final ImageButton playB;
	private final SeekBar seekBar;
	private final TextView timeTV;
	private final ProgressBar bufferingPB;
	private final Handler ticker = new Handler(Looper.getMainLooper());
	private MediaPlayer player = null;
	/**
	 * Guards every player call but start and release: MediaPlayer rejects seekTo, getDuration and
	 * similar calls before it is prepared.
	 */
	private boolean prepared = false;
	/**
	 * Counts one statistic per view; starting again after a pause does not count again.
	 */
	private boolean counted = false;

	public MediaView(Activity activity, String url, int catCode, int catVersion, int recId) {
		this.activity = activity;
		this.url = url;
		this.catCode = catCode;
		this.catVersion = catVersion;
		this.recId = recId;
		mediaPlayerRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.media_player_rl, null);
		((TextView) mediaPlayerRL.findViewById(R.id.media_title_tv)).setText(getFileName());
		playB = (ImageButton) mediaPlayerRL.findViewById(R.id.media_play_b);
		seekBar = (SeekBar) mediaPlayerRL.findViewById(R.id.media_seek_sb);
		timeTV = (TextView) mediaPlayerRL.findViewById(R.id.media_time_tv);
		bufferingPB = (ProgressBar) mediaPlayerRL.findViewById(R.id.media_progress_pb);
		playB.setEnabled(false);
		playB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (player == null || !prepared)
					return;
				if (player.isPlaying())
					player.pause();
				else
					startPlaying();
				updateControls();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				// setProgress from tick also calls this, so without fromUser each tick would seek
				// to its own position.
				if (fromUser && player != null && prepared)
					player.seekTo(progress);
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onStopTrackingTouch(SeekBar sb) {
			}
		});
		preparePlayer();
	}

	private String getFileName() {
		String path = Uri.parse(url).getLastPathSegment();
		// A url without a path segment is shown whole.
		return path == null ? url : path;
	}

	private void preparePlayer() {
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setUsage(AudioAttributes.USAGE_MEDIA).build());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				bufferingPB.setVisibility(View.GONE);
				playB.setEnabled(true);
				// getDuration can be -1 when the length is unknown; the seek bar then gets 0.
				seekBar.setMax(Math.max(0, mp.getDuration()));
				startPlaying();
				updateControls();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				updateControls();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "cannot play " + url + ": " + what + "/" + extra);
				bufferingPB.setVisibility(View.GONE);
				timeTV.setText(R.string.media_cannot_play);
				playB.setEnabled(false);
				// Returning true marks the error handled, so onCompletion is not called after it.
				return true;
			}
		});
		try {
			player.setDataSource(activity, Uri.parse(url));
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.e(TAG, "cannot open " + url + ": " + e);
			bufferingPB.setVisibility(View.GONE);
			timeTV.setText(R.string.media_cannot_play);
		}
	}

	private void startPlaying() {
		player.start();
		if (!counted) {
			counted = true;
			String name = getFileName();
			int dot = name.lastIndexOf('.');
			// "talk.mp3" is counted as "talk". ".hidden" keeps its name, because a dot at index 0
			// is not cut.
			new Statistics().incrementMediaStat(activity, catCode, catVersion, recId, Statistics.MediaType.audio.name(),
					dot > 0 ? name.substring(0, dot) : name);
		}
		// Removing first keeps a single tick loop when start is called again.
		ticker.removeCallbacks(tick);
		ticker.post(tick);
	}

	private final Runnable tick = new Runnable() {
		public void run() {
			if (player == null || !prepared)
				return;
			seekBar.setProgress(player.getCurrentPosition());
			timeTV.setText(formatTime(player.getCurrentPosition()) + " / " + formatTime(player.getDuration()));
			// The loop reposts every 500 ms only while playing. After a pause or the end,
			// updateControls runs it once more.
			if (player.isPlaying())
				ticker.postDelayed(this, 500);
		}
	};

	private void updateControls() {
		boolean playing = player != null && prepared && player.isPlaying();
		playB.setImageResource(playing ? R.drawable.media_pause : R.drawable.media_play);
		playB.setContentDescription(activity.getString(playing ? R.string.media_pause : R.string.media_play));
		tick.run();
	}

	private static String formatTime(int ms) {
		// 125400 ms gives 125 s, shown as "2:05"; a negative time shows as "0:00".
		int s = Math.max(0, ms) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", s / 60, s % 60);
	}

	public RelativeLayout getMediaPlayerRL() {
		return mediaPlayerRL;
	}

	/** The player's height in pixels for its dialog. */
	public int getPreferredDialogHeight() {
		// At density 2.0, 140 dp gives 280 px.
		return (int) (PREFERRED_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
	}

	/** Ends playback and frees the player. */
	public void stop() {
		// Pending ticks are removed first; tick also returns once player is null.
		ticker.removeCallbacks(tick);
		if (player != null) {
			try {
				if (prepared && player.isPlaying())
					player.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop: " + e);
			}
			player.release();
			player = null;
			prepared = false;
		}
	}
}
