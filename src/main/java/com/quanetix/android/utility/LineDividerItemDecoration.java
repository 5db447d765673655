package com.quanetix.android.utility;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

/**
 * Draws a line (the drawable, at its intrinsic height) under the rows of a vertical RecyclerView.
 * By default every row but the last gets one; with onlyTaggedRows, only the rows whose tag
 * R.id.line_item_divider is true (a list with section headers marks the rows followed by another
 * row of the same section).
 */
public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean onlyTaggedRows;

    public LineDividerItemDecoration(Drawable divider) {
        this(divider, false);
    }

    public LineDividerItemDecoration(Drawable divider, boolean onlyTaggedRows) {
        this.divider = divider;
        this.onlyTaggedRows = onlyTaggedRows;
    }

    /**
     * Without tags, every row but the adapter's last has a line. A detached row (NO_POSITION), or
     * no adapter, gets none.
     */
    private boolean hasDivider(View child, RecyclerView parent) {
        if (onlyTaggedRows)
            return Boolean.TRUE.equals(child.getTag(R.id.line_item_divider));
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1;
    }

    private int height() {
        // A drawable that reports no intrinsic height (-1) still gets one pixel. With no drawable,
        // no space is reserved.
        return divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, and it uses the same rule as onDraw, so each line lands
        // in exactly the gap reserved for it.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? height() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Drawn just below the child's bottom margin, inside the gap that getItemOffsets made.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + height());
            divider.draw(c);
        }
    }
}
