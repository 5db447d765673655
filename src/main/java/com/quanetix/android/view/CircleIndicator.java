package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled.
 */
public class CircleIndicator extends View {

    private ViewPager viewPager;
    private int current = 0;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 12 * density;
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.medl_text_color));
        unselectedPaint.setColor(ContextCompat.getColor(context, R.color.bottom_tab_unselected_color));
    }

    /** Follows the pager's pages from now on. */
    public void setViewPager(ViewPager pager) {
        // Detaches from the old pager so its page changes stop moving these dots.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        // Starts on the pager's current page, so a pager already scrolled is shown right.
        current = pager == null ? 0 : pager.getCurrentItem();
        if (pager != null)
            pager.addOnPageChangeListener(pageListener);
        // The page count sets the measured width, so a new pager needs a new layout, not only a
        // redraw.
        requestLayout();
        invalidate();
    }

    private int count() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    public int getCurrentPage() {
        return current;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count();
        // Zero pages give only the padding, since Math.max keeps the gap term from going negative.
        // Example: density 2 gives radius 8 and gap 24, so 3 pages take 3*16 + 2*24 = 96 px plus
        // padding.
        int w = (int) Math.ceil(n * 2 * radius + Math.max(0, n - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = count();
        if (n == 0)
            return;
        float total = n * 2 * radius + (n - 1) * gap;
        // Centers the row in the full width; the first dot's center is one radius in from the
        // row's left edge.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            canvas.drawCircle(x, y, radius, i == current ? selectedPaint : unselectedPaint);
            x += 2 * radius + gap;
        }
    }
}
