/*
 * Shows the app skills list as a dialog, with a header of title, percent done and progress bar
 * above a RecyclerView of skill rows that expand to show details when tapped. onCreateDialog fills
 * the header through setUpAppSkillsHeader, and its call to calcAppSkillProgress also loads the
 * defined and completed skills into the shared AppSkillsManager. The adapter later reads those
 * lists, so the header must be built before the list binds. The shared curExpandedPosition holds
 * the one expanded row or -1, is read by every bind and is changed by row taps.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppSkillsFragment extends DialogFragment
{
    /**
     * Created in onCreate; its skill lists stay empty until calcAppSkillProgress runs, so the
     * adapter reports zero rows before the header is set up.
     */
    private AppSkillsManager asm = null;
    private RelativeLayout dialogRL = null;
    private AppSkillAdapter asa = null;
    /**
     * The position of the only expanded row, or -1 when none is expanded; all view holders read
     * and write this one value.
     */
    private int curExpandedPosition = -1;

    public static AppSkillsFragment newInstance()
    {
        AppSkillsFragment appSkillsFragment = new AppSkillsFragment();
        Bundle args = new Bundle();

        return appSkillsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Made here because onCreate runs before onCreateDialog, which needs the manager for the
        // header and the list.
        asm = new AppSkillsManager();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // In tab mode the dialog keeps its default size; otherwise it is stretched to fill the
        // window.
        if (UBActivity.getTabMode() == false)
        {
            Dialog dialog = getDialog();
            // getDialog is null when the fragment is not shown as a dialog, and then the resize is
            // skipped.
            if (dialog != null)
            {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        Activity act = getActivity();
        final LayoutInflater inflater = act.getLayoutInflater();
        dialogRL = (RelativeLayout)inflater.inflate(R.layout.app_skills_dialog_rl, null);
        // Passing null RemoteViews selects the layout branch; this call also refreshes the
        // manager's defined and completed skills, which the adapter below relies on.
        setUpAppSkillsHeader(act, asm, dialogRL, null);

        RecyclerView mRecyclerView = (RecyclerView) dialogRL.findViewById(R.id.rv);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(act);
        mRecyclerView.setLayoutManager(mLayoutManager);
        asa = new AppSkillAdapter();
        mRecyclerView.setAdapter(asa);

        builder.setView(dialogRL);

        return builder.create();
    }

    public AppSkillAdapter getSkillsAdapter()
    {
        return asa;
    }

    // Fills the header either in a layout or in a RemoteViews object.  The header is re-used in the main app and in the app skills list home screen widget.
    public static void setUpAppSkillsHeader(Context act, AppSkillsManager asm, RelativeLayout dialogRL, RemoteViews remViews)
    {
        // Each call reloads both skill lists and returns a truncated whole percent, e.g. 3
        // completed of 8 defined gives 0.375, so 37.
        int progress = asm.calcAppSkillProgress(act);

        // If both targets are given only the layout is filled; if both are null only the progress
        // is computed, which still reloads the manager's lists.
        if (dialogRL != null)
        {
            ProgressBar pb = (ProgressBar) dialogRL.findViewById(R.id.app_skills_pb);
            TextView titleTv = (TextView) dialogRL.findViewById(R.id.app_skills_title_tv);
            TextView progTv = (TextView) dialogRL.findViewById(R.id.app_skills_prog_percent_tv);
            titleTv.setText(asm.getListTitle(act));
            // The number is joined directly to the string resource, e.g. 37 followed by the
            // percent_completed text.
            progTv.setText(progress + act.getResources().getString(R.string.percent_completed));
            pb.setMax(100);
            pb.setProgress(progress);
        }
        else if (remViews != null)
        {
            remViews.setTextViewText(R.id.app_skills_title_tv, asm.getListTitle(act));
            remViews.setTextViewText(R.id.app_skills_prog_percent_tv, progress + act.getResources().getString(R.string.percent_completed));
            // RemoteViews cannot touch the widget's views directly, so setMax and setProgress are
            // named here and called on the ProgressBar when the RemoteViews are applied.
            remViews.setInt(R.id.app_skills_pb, "setMax", 100);
            remViews.setInt(R.id.app_skills_pb, "setProgress", progress);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    private class AppSkillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder vh = null;
            Context context = parent.getContext();
            if (context != null)
            {
                // Create a new View
                LayoutInflater inflater = LayoutInflater.from(context);
                RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.app_skill_list_item_rl, parent, false);
                vh = new AppSkillViewHolder(rl);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Only AppSkillViewHolder rows are filled; any other holder is left as is.
            if (holder instanceof AppSkillViewHolder)
            {
                // Null comes back for a position outside the defined names or a name missing from
                // the map, and setAppSkill then leaves the row unchanged.
                UBAppSkill appSkill = asm.getNthAppSkill(position);
                ((AppSkillViewHolder)holder).setAppSkill(appSkill, position);
            }
        }

        @Override
        public int getItemCount()
        {
            // The count reflects the skills loaded by the most recent calcAppSkillProgress call.
            return asm.getNumDefinedAppSkills();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    private class AppSkillViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The row's root layout, searched with findViewById on every bind.
         */
        private RelativeLayout appSkillRL = null;

        public AppSkillViewHolder(RelativeLayout rl)
        {
            super(rl);
            appSkillRL = rl;
        }

        public void setAppSkill(UBAppSkill appSkill, final int rowPosition)
        {
            if (appSkill == null)
            {
                return;
            }

            // A row is drawn expanded only when its position matches the shared index.
            boolean boolToRowExpanded = rowPosition == curExpandedPosition;
            TextView titleTv = (TextView) appSkillRL.findViewById(R.id.title_tv);
            TextView detailsTv = (TextView) appSkillRL.findViewById(R.id.details_tv);

            String titleIcon = appSkill.getTitleIcon();
            titleTv.setText(buildText(titleIcon, appSkill.getTitlePrefix(), appSkill.getTitleSuffix(), true));

            String detailsPrefix = appSkill.getDescriptionPrefix();
            // A skill with no description prefix never shows details, even while its row is the
            // expanded one.
            if (detailsPrefix == null || detailsPrefix.length() == 0)
            {
                detailsTv.setVisibility(View.GONE);
            }
            else
            {
                int visibility = (boolToRowExpanded) ? View.VISIBLE : View.GONE;
                detailsTv.setVisibility(visibility);
                // Details use the same icon as the title but are not bolded.
                detailsTv.setText(buildText(titleIcon, detailsPrefix, appSkill.getDescriptionSuffix(), false));
            }

            // The activated state follows expansion, so state-based drawables in the row layout
            // can show it.
            appSkillRL.setActivated(boolToRowExpanded);

            // The value is captured at bind time; every rebind sets a new listener, so it always
            // matches what the row currently shows.
            final boolean isExpanded = boolToRowExpanded;
            appSkillRL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int prevExpandedPosition = curExpandedPosition;
                    // Example: row 2 is expanded and row 5 is tapped, so the index becomes 5 and
                    // rows 2 and 5 are rebound; tapping row 5 again sets -1 and only row 5 is
                    // rebound.
                    curExpandedPosition = isExpanded ? -1 : rowPosition;  // turn all rows off, if just one row is turned off.
                    // The tapped row and any row expanded before it are rebound so only one shows
                    // its details.
                    if (prevExpandedPosition != -1 && prevExpandedPosition != rowPosition)
                    {
                        getSkillsAdapter().notifyItemChanged(prevExpandedPosition);
                    }
                    getSkillsAdapter().notifyItemChanged(rowPosition);
                }
            });

            ImageView checkIv = (ImageView) appSkillRL.findViewById(R.id.check_iv);

            // color the check or a blank, based on done state.
            ArrayList<String> completedSkillNames = asm.getCompletedAppSkillSettingNames();
            // The completed list comes from the last calcAppSkillProgress call, so a skill
            // recorded later shows as done only after the header is refreshed.
            int resId = completedSkillNames.contains(appSkill.getSettingName()) ? R.drawable.ic_check_blue : R.drawable.ic_check_empty;
            checkIv.setImageResource(resId);
        }

        /**
         * The text is built as prefix, then an icon image or a single space, then suffix; for
         * titles only the suffix is bold. Example: prefix "Tap", a found icon and suffix "Add"
         * give "Tap", the image, then a bold "Add" with no space before it.
         */
        private SpannableStringBuilder buildText(String icon, String prefix, String suffix, boolean isTitle)
        {
            boolean gotIcon = false;
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(prefix);

            if (icon != null && icon.length() > 0)
            {
                // The icon name is looked up among the drawable resources; -1 is treated as not
                // found, and the text falls back to a space.
                int resId = UBActivity.getResId(icon, R.drawable.class);
                if (resId != -1)
                {
                    // The colon is a placeholder character that the ImageSpan below covers, so the
                    // image takes its place.
                    builder.append(":");
                    Drawable drawable = getActivity().getDrawable(resId);
                    Log.i("Ub_Alerts", "titleIcon: " + icon + ", intrinsic h: " + drawable.getIntrinsicHeight());
                    // The bounds must be set, because a drawable's bounds start empty and the span
                    // would draw nothing.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    builder.setSpan(imageSpan, builder.length() - 1, builder.length(), 0);
                    gotIcon = true;
                }
            }

            if (gotIcon == false)
            {
                builder.append(" ");
            }
            builder.append(suffix);

            if (isTitle)
            {
                // The bold range is counted back from the end by the suffix length, so the prefix
                // and icon stay regular.
                builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - suffix.length(), builder.length(), 0);
            }
            return builder;
        }
    }

    private class CenteredImageSpan extends ImageSpan {

        /**
         * A weak cache of the span's drawable, fetched again once the reference is cleared.
         */
        private WeakReference<Drawable> mDrawableRef;
        private int initialDescent = 0;
        private int extraSpace = 0;

        public CenteredImageSpan(Drawable drawable, int verticalAlignment) {
            super(drawable, verticalAlignment);
        }

        public CenteredImageSpan(Drawable drawable) {
            this(drawable, ALIGN_BOTTOM);
        }


        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
        {
            Drawable b = getDrawable();
            b.draw(canvas);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable d = getCachedDrawable();
            Rect rect = d.getBounds();

            if (fm != null) {
                // initialDescent and extraSpace are updated only when the drawable is at least as
                // tall as the text; otherwise the values from an earlier call are reused, and they
                // start at zero.
                if(( rect.bottom - (fm.descent - fm.ascent) ) >= 0)
                {
                    initialDescent = fm.descent;
                    extraSpace = rect.bottom - (fm.descent - fm.ascent);
                }
                fm.descent = extraSpace / 2 + initialDescent;
                fm.bottom = fm.descent;
                fm.ascent = -rect.bottom + fm.descent;
                fm.top = fm.ascent;
            }

            // The span's width is the drawable's right bound.
            return rect.right;
        }

        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<Drawable>(d);
            }

            return d;
        }

    }
}
