/*
 * Feeds a horizontal RecyclerView of categories, where each item shows an icon (or a progress bar
 * while its content downloads), the category name and a badge. The constructor fills cats through
 * CategoryListModel.initCats and re-binds every item whenever the ForuProfile changes.
 * initCatDownloadStates hands three maps to CategoryListModel, so progress, clickability and list
 * position are kept per category code. setUpdateProgress writes progress into those maps; at 100
 * it unlocks the item, tells catDoneDownloadingHandler and rebuilds the list. Clicks become
 * Messages carrying the Category for catClickHandler, and updateAlerts manages the alert list
 * fragment shown beside the list.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AlertList;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class CatsHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // mapping between spot in category arrays to category code, code->progress bar value, and code to whether it
    // is clickable or not
    private HashMap<Integer,Integer> codeToPosMap = new HashMap<>();
    /**
     * Progress per category code. setViews shows a bar only for values 0 through 99, and
     * setUpdateProgress only updates codes that already have an entry here.
     */
    protected HashMap<Integer,Integer> catCodeToProgMap = new HashMap<>();
    /**
     * Clickability per category code. A code with no entry counts as clickable in
     * getCatIsClickable.
     */
    protected HashMap<Integer,Boolean> catCodeClickableMap = new HashMap<>();
    /**
     * Receives a Message whose obj is the clicked Category. When this is null, clicks do nothing.
     */
    private Handler catClickHandler = null;
    /**
     * Receives a Message whose arg1 is the category code that reached 100 percent.
     */
    private Handler catDoneDownloadingHandler = null;

    protected ArrayList<Category> cats = new ArrayList<>();

    private UBActivity activity;

    private ForuProfile foruProfile = null;

    public CatsHorizontalAdapter(final UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler ) {
        this.activity = activity;
        this.catClickHandler = catClickHandler;
        this.catDoneDownloadingHandler = catDoneDownloadingHandler;

        // Any profile change re-binds all items, so the foru and favorites badges are recomputed
        // from the current profile.
        foruProfile = ForuProfile.getInstance(activity);
        foruProfile.addListener(CatsHorizontalAdapter.class.getName(), new ForuProfile.ForuProfileChangedListener() {
            @Override
            public void onForuProfileChanged(int previousProfileId, int currentProfileId) {
                CatsHorizontalAdapter.this.notifyDataSetChanged();
            }
        });

        // cats is passed in to be populated; getItemCount and the holders read this same list
        // directly.
        CategoryListModel.initCats(true, activity, cats);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cat_item_fl, viewGroup,false);
        return new CatsHorizontalItemHolder(vg);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((CatsHorizontalItemHolder)viewHolder).setViews(position);
    }


    @Override
    public int getItemViewType(int position) {
        // Every item uses the same cat_item_fl layout and the same holder type.
        return 0;
    }

    @Override
    public int getItemCount() {
        return cats.size();
    }

    /**
     * Fills the maps that setUpdateProgress and the holders read. Until a code has an entry,
     * progress updates for it are ignored and its item counts as clickable.
     */
    public boolean initCatDownloadStates(Activity activity) {
        return CategoryListModel.initCatDownloadStates(
                activity,
                catCodeToProgMap,
                catCodeClickableMap,
                codeToPosMap,
                null,
                this,
                cats);

    }

    public class CatsHorizontalItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ViewGroup vg = null;
        /**
         * Adapter position from the last setViews call, used by onClick to look up the Category.
         * It stays at -1 until the holder is first bound.
         */
        private int pos = -1;

        public CatsHorizontalItemHolder(ViewGroup v) {
            super(v);
            this.vg = v;
            Log.i("jjj","CatsHorizontalAdapter, CatsHorizontalItemHolder()");
            this.vg.setOnClickListener(this);
        }

        public void setViews(int position) {
            this.pos = position;

            Category c = cats.get(position);
            // The code is looked up by category name and used both as the key into
            // catCodeToProgMap and for the badge.
            int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(c.getName());

            ProgressBar pb = (ProgressBar)vg.findViewById(R.id.pb);
            pb.setVisibility(View.GONE);

            ImageView icon = vg.findViewById(R.id.icon_iv);
            icon.setVisibility(View.VISIBLE);


            CatImageCache.getCatImageCache().getCatIcon(activity, c, icon, true);

            // work out if category is currently updating
            boolean isDone = true;
            // Only ContentCategory items show download progress. Example: a stored value of 40
            // shows the bar at 40 and hides the icon, while 100 or a negative value leaves isDone
            // true and shows the icon.
            if (c instanceof ContentCategory && catCodeToProgMap.containsKey(catCode)) {
                int prog = catCodeToProgMap.get(catCode);
                if (prog >= 0 && prog < 100) {
                    isDone = false;
                    pb.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.GONE);
                    pb.setProgress(prog);
                }
            }

            // not downloading: show normal icon
            if (isDone) {
                pb.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                CatImageCache.getCatImageCache().getCatIcon(activity, c, icon, true);
            }

            TextView tv = (TextView)vg.findViewById(R.id.list_item_text);
            tv.setText(c.getName());

            TextView notif = (TextView)vg.findViewById(R.id.badge);

            BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
            // Badge precedence: favorites show the updated-favorites count, foru journals the
            // updated-journals count and the foru feed a timeline flag. Other foru types get no
            // badge. Any other category shows UPDATING while downloading, otherwise the badge
            // stored for catCode.
            if (c instanceof FavoritesCategory) {
                int totalUpdates = foruProfile.getTotalUpdatedForFavorites();
                BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(notif, totalUpdates);
            }
            else if (c instanceof ForuCategory) {
                ForuCategory fcat = (ForuCategory) c;
                if (fcat.getForuType() == ForuCategory.ForuCatType.foru_journals) {
                    // # of journals updated
                    int totalUpdates = foruProfile.getTotalUpdatedForU();
                    bpl.applyBadgeSearchFeed(notif, totalUpdates);
                }
                else if (fcat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
                    boolean hasUpdates = foruProfile.getTimelineUpdated();
                    bpl.applyBadgeForu(notif, hasUpdates);
                }
                else {
                    notif.setVisibility(View.GONE);
                }
            }
            else if (!isDone)
            {
                notif.setText("UPDATING");
                notif.setVisibility(View.VISIBLE);
            }
            else {
                bpl.applyBadge(notif, catCode);
            }

        }
        @Override
        public void onClick(View v) {

            Log.i("jjj","CatsHorizontalAdapter.CatsHorizontalItemHolder, onClick(), catClickHandler: " + (catClickHandler == null ? "IS NULL" : "NOT NULL"));

            if (catClickHandler != null)
            {
                // pos comes from the most recent bind of this holder.
                Category c = cats.get(this.pos);

                // hide badge
                TextView badge = v.findViewById(R.id.badge);
                // Favorites and foru badges come from ForuProfile counts, so they stay visible
                // here; ordinary badges are hidden at once.
                if ((badge != null) && !(c instanceof FavoritesCategory) && !(c instanceof ForuCategory)) {
                    badge.setVisibility(View.GONE);
                }

                // clear foru feed notification
                if (c instanceof ForuCategory)
                {
                    ForuCategory fcat = (ForuCategory) c;
                    if (fcat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
                        badge.setVisibility(View.GONE);
                        // Clearing the flag makes the next bind pass false to applyBadgeForu.
                        ForuProfile.getInstance(activity).setTimelineUpdated(false);
                    }
                }

                // ignore clicks if something is downloading for this one
                boolean clickable = true;
                if ( c instanceof ContentCategory)
                {
                    ContentCategory cc = (ContentCategory)c;
                    int catCode = cc.getCatCode();
                    // A downloading content category ignores the click. Codes with no clickable
                    // entry default to true.
                    clickable = getCatIsClickable(catCode);

                    Log.i("jjj","CatsHorizontalAdapter.CatsHorizontalItemHolder, cat " + cc.getCatCode() + " clickable: " + clickable);
                }

                if (clickable) {

                    CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
                    BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
                    // Removes the badge property stored under the category code written as a
                    // decimal string; the code here comes from a name lookup, not from
                    // cc.getCatCode().
                    bpl.removeProperty("" + catsDB.getCatCode(c.getName()), activity);

                    // The handler receives the Category itself in obj.
                    Message msg = new Message();
                    msg.obj = c;
                    catClickHandler.sendMessage(msg);
                }
            }
        }
    }

    // for updating progress bars in list
    public void setUpdateProgress(int catCode, int prog) {
        Log.i("jjj","catCode/prog: " + catCode + "/" + prog + ", activity active: " + MainActivity.activityIsActive);

        // Updates that arrive while MainActivity is not active are dropped entirely, including the
        // 100 percent case, so the done handler is not called for them.
        if (!MainActivity.activityIsActive) // catCodeToProgMap etc. initialized in initCatDownloadStates()
            return;

        // Codes not already present in the progress map are ignored.
        if (catCodeToProgMap.containsKey(catCode)) {
            catCodeToProgMap.put(catCode,prog);

            // check for 100% progress; make item clickable
            if (prog == 100) {
                catCodeClickableMap.put(catCode,true);

                // Clearing the icon cache makes every icon load afresh on the next bind.
                CatImageCache.getCatImageCache().clear();

                Message msg = new Message();
                msg.arg1 = catCode;
                catDoneDownloadingHandler.sendMessage(msg);

                // refresh the category list for new number of entries
                refresh();
            }

            // The item position comes from codeToPosMap, which was passed to CategoryListModel
            // together with the progress map in initCatDownloadStates.
            notifyItemChanged(codeToPosMap.get(catCode));
        }
    }

    public boolean getCatIsClickable(int catCode) {
        // Defaults to true, so a category never registered in the map is treated as clickable.
        boolean clickable = true;
        if (catCodeClickableMap.containsKey(catCode)) {
            clickable = catCodeClickableMap.get(catCode);
        }

        return clickable;
    }

    public void refresh() {

        CategoryListModel.initCats(true, activity, cats);

        notifyDataSetChanged();
    }

    /**
     * The activity parameter is used only to find the container and open the alerts database. The
     * analytics event goes through the application of the adapter's own activity field.
     */
    public void updateAlerts(UBActivity activity, FragmentManager fragmentManager, boolean forceUpdate) {
        final FrameLayout fl = activity.findViewById(R.id.alert_list_fl);
        // Nothing happens when the current layout has no alert_list_fl container.
        if (fl != null) {
            UBAlertsDB alertsDB = UBAlertsDB.getInstance(activity);
            ArrayList<UBAlert> alerts = (ArrayList<UBAlert>) alertsDB.getAlertsOfTypeAndName(-1, -1);

            // set alert list fragment
            try {

                Fragment preExistingFrag = fragmentManager.findFragmentByTag("alert_list_tag");
                // An existing fragment is kept unless forceUpdate is set. In that case it is
                // removed and a fresh AlertList with the current alerts is added under the same
                // tag. Both paths log an alert-centre view.
                if (preExistingFrag == null) {
                    Log.i("UB_UserSetting", "updateAlerts, preExistingFrag == null");

                    AlertList alFrag = AlertList.newInstance(alerts);
                    fragmentManager.beginTransaction().add(R.id.alert_list_fl, alFrag, "alert_list_tag").commit();

                    UBAndroid myApp = (UBAndroid) this.activity.getApplication();
                    myApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertcenter_view, "", this.getClass().getSimpleName(), "");

                } else if (forceUpdate) {
                    Log.i("UB_UserSetting", "updateAlerts, preExistingFrag != null");

                    fragmentManager.beginTransaction().remove(preExistingFrag).commit();
                    AlertList alFrag = AlertList.newInstance(alerts);
                    fragmentManager.beginTransaction().add(R.id.alert_list_fl, alFrag, "alert_list_tag").commit();

                    UBAndroid myApp = (UBAndroid) this.activity.getApplication();
                    myApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertcenter_view, "", this.getClass().getSimpleName(), "");
                }
            }
            catch (IllegalStateException e) {
                Log.e("UB_UserSetting","main activity alert list frag: " + e.toString());
            }
        }
    }
}
