package com.quanetix.android;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.sync.Statistics;

import java.io.IOException;

/**
 * Shows an image that a record (or an info page) links to. Extras: image_link_info = {type,
 * bundle id or catCode, name} (BundleImage.processImageUrl: "img" for a file of a resource
 * bundle, "cat" for a category's property) and record, under which the view is counted in the
 * media statistics. Two fingers zoom the image.
 */
public class ImageActivity extends UBActivity {

	private static final String TAG = "UB_ImageActivity";
	private ImageView imageView;
	private float scale = 1f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity_rl);
		imageView = (ImageView) findViewById(R.id.image_iv);
		TextView msgTV = (TextView) findViewById(R.id.image_msg_tv);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		String[] info = extras == null ? null : extras.getStringArray(IntentExtraField.image_link_info.name());
		Record rec = extras == null ? null : (Record) extras.get(IntentExtraField.record.name());
		// At least three entries are needed: type, bundle id or catCode, and name.
		if (info == null || info.length < 3) {
			msgTV.setText(R.string.image_not_found);
			msgTV.setVisibility(View.VISIBLE);
			return;
		}
		String name = info[2];
		int dot = name.lastIndexOf('.');
		// The extension is dropped for the title and the statistic, so "heart.png" becomes
		// "heart". With dot > 0, a name like ".png" is kept whole.
		String shortName = dot > 0 ? name.substring(0, dot) : name;
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(shortName);

		BitmapDrawable bd = null;
		// The NullPointerException catch also covers a missing bundle. Any failure leaves bd null
		// and shows the message.
		try {
			// "cat" images use bundle 0. Otherwise info[1] must be a bundle id, and a non-number
			// is caught below.
			int bundleId = "cat".equals(info[0]) ? 0 : Integer.parseInt(info[1].trim());
			StringBuilder err = new StringBuilder();
			ContentImage image = ResourceBundle.getResourceBundle(this, bundleId).createImage(this, info[0], info[1], name, err);
			bd = image == null ? null : image.getBitmapDrawable(this);
			// Errors are logged even when an image was made.
			if (err.length() > 0)
				Log.e(TAG, err.toString());
		} catch (NumberFormatException | IOException | NullPointerException e) {
			Log.e(TAG, "image " + info[0] + "/" + info[1] + "/" + name + ": " + e);
		}
		if (bd == null) {
			msgTV.setText(R.string.image_not_found);
			msgTV.setVisibility(View.VISIBLE);
			return;
		}
		imageView.setImageDrawable(bd);
		msgTV.setVisibility(View.GONE);

		// A view without a record is still counted, with -1 for category, version and record.
		if (rec != null)
			new Statistics().incrementMediaStat(this, rec.getCatCode(), rec.getCategory(this) == null ? -1 : rec.getCategory(this).getVersion(),
					rec.id, Statistics.MediaType.image.name(), shortName);
		else
			new Statistics().incrementMediaStat(this, -1, -1, -1, Statistics.MediaType.image.name(), shortName);

		final ScaleGestureDetector zoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped to 1x–5x: at a scale of 4, a pinch factor of 1.5 gives 6,
				// which is held at 5.
				scale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				zoom.onTouchEvent(event);
				// Every touch is consumed, so the image reacts to no gesture but the zoom.
				return true;
			}
		});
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
