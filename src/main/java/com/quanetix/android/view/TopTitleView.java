package com.quanetix.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The title line above a record on a tablet (the category name, the record title). A title that
 * does not fit on its lines at the layout's text size is drawn smaller, down to
 * MIN_TEXT_SIZE_SP, and then cut with an ellipsis.
 */
public class TopTitleView extends AppCompatTextView {

	private static final float MIN_TEXT_SIZE_SP = 12f;
	private float maxTextSizePx = -1;

	public TopTitleView(Context context) {
		super(context);
		init();
	}

	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		maxTextSizePx = getTextSize();
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/** Shows title as plain text (getText() then gives the same String back). */
	public void setTitle(String title) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSizePx);
		setText(title == null ? "" : title);
		setContentDescription(title);
		fitText(getWidth());
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	/** Makes the text smaller until it fits the width on the lines the view allows. */
	private void fitText(int width) {
		CharSequence text = getText();
		int avail = width - getPaddingLeft() - getPaddingRight();
		if (text == null || text.length() == 0 || avail <= 0)
			return;
		int lines = Math.max(1, getMaxLines() == Integer.MAX_VALUE ? 1 : getMaxLines());
		float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		float size = maxTextSizePx;
		getPaint().setTextSize(size);
		while (size > minPx && getPaint().measureText(text, 0, text.length()) > avail * lines) {
			size -= 1f;
			getPaint().setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
