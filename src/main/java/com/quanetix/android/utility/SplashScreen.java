package com.quanetix.android.utility;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;

/**
 * The splash shown while the app starts: the launcher icon (a placeholder), the app's name and a
 * progress bar (0 to 100) that the start-up checks advance.
 */
public class SplashScreen {

    // how long the splash stays up before the app opens, in ms
    private static final int DURATION = 1500;

    /**
     * Kept apart from the bar, so progress set before setContent appears once the bar is built.
     */
    private int curProg = 0;
    private ProgressBar progressBar;

    // shows the splash as the activity's content
    public void setContent(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        // 24 dp in pixels. For example, a density of 2.0 gives 48 px.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.mipmap.ic_launcher);
        layout.addView(icon);

        TextView name = new TextView(activity);
        name.setText(R.string.app_name);
        // With one argument the size is in sp.
        name.setTextSize(22);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, pad, 0, pad);
        layout.addView(name);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(curProg);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.setContentView(layout);
    }

    public void setProgress(int progress) {
        // Clamped to the bar's 0 to 100. For example, 130 shows as 100 and -5 as 0.
        curProg = Math.max(0, Math.min(100, progress));
        if (progressBar != null)
            progressBar.setProgress(curProg);
    }

    public int getCurProg() {
        return curProg;
    }

    public int getDuration() {
        return DURATION;
    }
}
