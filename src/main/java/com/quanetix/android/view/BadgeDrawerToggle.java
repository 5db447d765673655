package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A drawer toggle whose icon can carry a badge: a red dot with a short text (e.g. "1" while a newer
 * version of the app is out) at its top right.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerIconRes,
                             int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The action bar's themed context gives the default arrow the bar's colours. Without a
        // bar, the activity is used.
        Context themed = getThemedContext(activity);
        // A resource id of 0 or less means no custom icon, so the default bars are drawn.
        badgeDrawable = new BadgeDrawable(themed, drawerIconRes > 0 ? ContextCompat.getDrawable(activity, drawerIconRes) : null);
        setDrawerArrowDrawable(badgeDrawable);
    }

    private static Context getThemedContext(Activity activity) {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (bar != null)
                return bar.getThemedContext();
        }
        return activity;
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.setBadgeEnabled(enabled);
    }

    public void setBadgeText(String text) {
        badgeDrawable.setBadgeText(text);
    }

    public boolean getBadgeEnabled() {
        return badgeDrawable.badgeEnabled;
    }

    public String getBadgeText() {
        return badgeDrawable.badgeText;
    }

    /**
     * The toggle's icon (the given drawable, else the usual three bars) with the badge drawn over
     * it when enabled.
     */
    static class BadgeDrawable extends DrawerArrowDrawable {

        private final Drawable icon;
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean badgeEnabled = false;
        private String badgeText = "";

        BadgeDrawable(Context context, Drawable icon) {
            super(context);
            this.icon = icon;
            badgePaint.setColor(0xFFE53935);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (icon != null) {
                icon.setBounds(bounds);
                icon.draw(canvas);
            } else {
                super.draw(canvas);
            }
            if (!badgeEnabled)
                return;
            // The badge radius is a quarter of the width, tucked into the top right corner. For
            // example, a 96 px icon gets a 24 px radius centred 24 px in from the right and top.
            float radius = bounds.width() * 0.25f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            if (badgeText != null && badgeText.length() > 0) {
                // Text size follows the radius, so a 24 px radius gives 33.6 px. The baseline
                // moves by half of ascent plus descent to centre the text on cy.
                textPaint.setTextSize(radius * 1.4f);
                canvas.drawText(badgeText, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }

        void setBadgeEnabled(boolean enabled) {
            // Redraws only on a real change.
            if (badgeEnabled != enabled) {
                badgeEnabled = enabled;
                invalidateSelf();
            }
        }

        void setBadgeText(String text) {
            // Null-safe comparison. Null or empty text draws the dot alone.
            if (text == null ? badgeText != null : !text.equals(badgeText)) {
                badgeText = text;
                invalidateSelf();
            }
        }
    }
}
