package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.view.CatsView;

import java.util.ArrayList;

/**
 * The alerts at the top of the phone's home list, one at a time, turning every few seconds: each
 * page is an AlertView, and an app banner (a UBAlert made with no fields) shows the app's banner.
 * A dismissed alert leaves the show; when only banners are left, NotifyAllAlertsGone is told.
 * The message handler, when given, hears which kind of page shows (CatsView.HandlerMessage:
 * change_logo_to_app for the banner, change_logo_to_unbound for an alert). The pages are plain
 * views, so the fragment manager is not needed for them.
 */
public class AlertSlideShow {

    /**
     * Each page stays for 6 seconds before the show turns.
     */
    private static final long SWITCH_DELAY_MS = 6000;

    private final ViewPager pager;
    private final ArrayList<UBAlert> alerts;
    private final Handler msgHandler;
    private final AlertView.NotifyAllAlertsGone allGone;
    /**
     * This handler is bound to the main looper, so the switcher always runs on the UI thread,
     * where the pager may be changed.
     */
    private final Handler switchHandler = new Handler(Looper.getMainLooper());
    private boolean autoSwitching = false;

    private final Runnable switcher = new Runnable() {
        @Override
        public void run() {
            // The show wraps around: with 3 pages, page 2 goes to page 0. With one page or none,
            // the run only reschedules.
            int n = adapter.getCount();
            if (n > 1)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % n, true);
            // The flag is checked after the move, so a stopAutoSwitching call ends the chain at
            // its next run.
            if (autoSwitching)
                switchHandler.postDelayed(this, SWITCH_DELAY_MS);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = makePage(container.getContext(), alerts.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages go when an alert is dismissed, so each is rebuilt on a change
            return POSITION_NONE;
        }
    };

    public AlertSlideShow(RelativeLayout container, FragmentManager fragmentManager, ArrayList<UBAlert> alerts,
                          Handler msgHandler, AlertView.NotifyAllAlertsGone allGone) {
        // The show keeps its own copy, so dismissals never change the caller's list.
        this.alerts = new ArrayList<>(alerts);
        this.msgHandler = msgHandler;
        this.allGone = allGone;

        Context context = container.getContext();
        pager = new ViewPager(context);
        // The pager gets a generated id because views without an id do not save their state.
        pager.setId(View.generateViewId());
        // The show is 110 dp tall, in pixels: at density 2.0 that is 220 px.
        int height = (int) (110 * context.getResources().getDisplayMetrics().density);
        // Anything the container held before, such as an earlier show, is cleared first.
        container.removeAllViews();
        container.addView(pager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tellPageKind(position);
            }
        });
        // ViewPager does not call onPageSelected for its first page, so page 0 is announced here.
        tellPageKind(0);
        startAutoSwitching();
    }

    private View makePage(Context context, final UBAlert alert) {
        LinearLayout page = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.alert_slide_ll, null);
        RelativeLayout rl = (RelativeLayout) page.findViewById(R.id.alert_rl);
        // AlertView needs an Activity. With any other context the page stays as inflated and
        // cannot be dismissed.
        if (context instanceof Activity) {
            AlertView av = new AlertView((Activity) context, alert, rl);
            av.setAlertDismissListener(new AlertView.AlertDismissListener() {
                @Override
                public void onDismiss(UBAlert dismissed) {
                    remove(dismissed);
                }

                @Override
                public void onDismissType(int tag) {
                    // A copy is handed over, so the helper never sees alerts while remove() is
                    // changing it.
                    for (UBAlert a : UBAlert.getAlertsToRemove(new ArrayList<>(alerts), tag))
                        remove(a);
                }
            });
        }
        return page;
    }

    private void remove(UBAlert alert) {
        // An alert that is not in the show changes nothing.
        if (!alerts.remove(alert))
            return;
        adapter.notifyDataSetChanged();
        // An empty show counts as banners only, so removing the last alert also stops the turning
        // and tells allGone.
        boolean onlyBanners = true;
        for (UBAlert a : alerts)
            if (!a.getIsAppBanner())
                onlyBanners = false;
        if (onlyBanners) {
            stopAutoSwitching();
            if (allGone != null)
                allGone.allAlertsGone();
        }
    }

    private void tellPageKind(int position) {
        // The position can point past the end after a removal, and with no handler there is no one
        // to tell.
        if (msgHandler == null || position < 0 || position >= alerts.size())
            return;
        Message msg = Message.obtain(msgHandler);
        // what carries the enum's ordinal, so the receiver must compare with ordinal() values.
        msg.what = (alerts.get(position).getIsAppBanner() ? CatsView.HandlerMessage.change_logo_to_app
                : CatsView.HandlerMessage.change_logo_to_unbound).ordinal();
        msgHandler.sendMessage(msg);
    }

    public void startAutoSwitching() {
        // One page or fewer never turns. The flag keeps a second start from posting a second
        // switcher.
        if (!autoSwitching && alerts.size() > 1) {
            autoSwitching = true;
            switchHandler.postDelayed(switcher, SWITCH_DELAY_MS);
        }
    }

    public void stopAutoSwitching() {
        autoSwitching = false;
        switchHandler.removeCallbacks(switcher);
    }

    public int getNumSlides() {
        return alerts.size();
    }
}
