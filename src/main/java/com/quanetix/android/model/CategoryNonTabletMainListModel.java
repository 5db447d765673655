/*
 * Adapts the category list for the non-tablet main screen. Row 0 is a header item (the app name
 * string) that shows a banner or alerts, and each later row maps to cats at position minus one.
 * getView reuses one row layout, showing only the banner, in-app action or category section.
 * Category rows show a progress bar during a download and an icon otherwise, plus a badge chosen
 * by category type. updateAlerts installs the alert slideshow in the header and hides the banner.
 * ForuProfile changes trigger a redraw so badge counts stay current.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AlertSlideShow;
import com.quanetix.android.alerts.AlertView;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;

public class CategoryNonTabletMainListModel extends CategoryListModel
{
	@Override
	public boolean isEnabled(int position)
	{
		Object o = getItem(position);
		// The header row is never enabled; in-app actions always are, and categories follow their
		// own clickable flag.
		return (position > 0 && (o instanceof InAppAction || o instanceof Category && ((Category)o).getIsClickable()));
	}

	private String appName;
	private ForuProfile foruProfile;

	public CategoryNonTabletMainListModel(UBActivity activity)
	{
		super(activity);
		
		// getView recognises the header by this item being a String.
		appName = activity.getString(R.string.app_name);

		// The list is built before the profile listener is registered, so the first redraw already
		// has data.
		initCats();

		BitmapFactory.Options options = new BitmapFactory.Options();
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		options.inTargetDensity = dm.densityDpi;

		// refresh the list on foru profile changes, e.g. update-related badges.
		foruProfile = ForuProfile.getInstance(activity);

		// Registered under this class's name; any profile update just redraws so badge counts are
		// re-read.
		foruProfile.addListener(CategoryNonTabletMainListModel.class.getName(), new ForuProfile.ForuProfileChangedListener() {
			@Override
			public void onForuProfileChanged(int numTimeLineUpdates, int numFollowingUpdates) {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount()
	{
		// With no cats the list still has one row, the header.
		return cats.size() + 1; // plus 1 for header view
	}

	@Override
	public Object getItem(int position)
	{
		return position == 0 ? appName : cats.get(position - 1);
	}

	/**
	 * Kept across updateAlerts calls and replaced only when forced or when none exists yet.
	 */
	private AlertSlideShow alertsSlideShow = null;
	/**
	 * Set by updateAlerts and never cleared here; once true, the header hides its banner.
	 */
	private boolean hideBannerAndShowAlerts = false;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.cat_main_list_item_rl);

		RelativeLayout ll = (RelativeLayout)rl.findViewById(R.id.list_item_ll);
		RelativeLayout bannerRL = (RelativeLayout)rl.findViewById(R.id.banner_rl);

		RelativeLayout inAppActionRL = (RelativeLayout)rl.findViewById(R.id.in_app_action_item_rl);

		RelativeLayout rightAreaRl = (RelativeLayout)rl.findViewById(R.id.right_area_rl);
		TextView badge = (TextView)rl.findViewById(R.id.badge);
		ImageView arrowIV = (ImageView)rl.findViewById(R.id.gray_right_arrow_iv);

		Object o = getItem(position);

		if (o instanceof String)
		{
			// Every branch sets all three sections' visibility, so a recycled row never keeps a
			// stale section.
			ll.setVisibility(View.GONE);
			bannerRL.setVisibility(hideBannerAndShowAlerts ? View.GONE : View.VISIBLE);

			inAppActionRL.setVisibility(View.GONE);
		}
		else if (o instanceof InAppAction)
		{
			ll.setVisibility(View.GONE);
			bannerRL.setVisibility(View.GONE);

			inAppActionRL.setVisibility(View.VISIBLE);

			TextView itemTV = (TextView) inAppActionRL.findViewById(R.id.in_app_action_item_tv);
			ImageView itemIV = (ImageView) inAppActionRL.findViewById(R.id.in_app_action_item_iv);
			itemIV.setImageResource(R.drawable.shopping_cart);
			itemTV.setText(((InAppAction) o).getDisplayText());
		}
		else
		{
			ll.setVisibility(View.VISIBLE);
			bannerRL.setVisibility(View.GONE);
			inAppActionRL.setVisibility(View.GONE);

			ImageView imageView = (ImageView)ll.findViewById(R.id.icon_iv);
			ProgressBar pb = (ProgressBar) ll.findViewById(R.id.pb);
			TextView tv = (TextView)ll.findViewById(R.id.list_item_text);

			Category cat = (Category)o;

			// if cat is downloading set to progress bar, else if completely downloaded set to image
			boolean useImageView = true;

			String catName = cat.getName();
			ContentCategory contentCat = cat instanceof ContentCategory ? (ContentCategory)cat : null;

			if (contentCat != null)
			{
				int catCode = contentCat.getCatCode();

				if (catCodeToProgMap.containsKey(catCode))
				{
					int prog = catCodeToProgMap.get(catCode);

					// Progress 0 to 99 shows the bar; 100 or no entry shows the icon. A cat at 42%
					// gets the bar set to 42.
					if (prog >= 0 && prog < 100)
					{
						pb.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.GONE);
						pb.setProgress(prog);

						useImageView = false;
					}
				}
			}

			if (useImageView)
			{
				pb.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);

				if (cat instanceof IndexNodeCategory)
				{
					IndexNodeCategory ic = (IndexNodeCategory)cat;
					// Index nodes take their image from the shared IndexManager that was loaded
					// during single-channel expansion.
					IndexNodeModel.setNodeListImage(activity, imageView, ic.getIndexNode(), ic.getIndexNodePosition(), im);
				}
				else
				{
					CatImageCache.getCatImageCache().getCatIcon(activity, cat, imageView, false);
				}
			}

			String catItemTxt = cat instanceof IndexNodeCategory ? ((IndexNodeCategory)cat).getIndexNodeName() : cat.getName();

			tv.setText(catItemTxt);
			
			boolean showBadge = false;

			// Favorites show the favorites update count. Journal feeds show the ForU total and the
			// main feed shows timeline updates; other feed types hide the badge.
			if (cat instanceof FavoritesCategory)
			{
				showBadge = BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(badge, foruProfile.getTotalUpdatedForFavorites());
			}
			else if (cat instanceof ForuCategory)
			{
				final ForuCategory ff = (ForuCategory)cat;

				if (ff.getForuType() == ForuCategory.ForuCatType.foru_journals)
				{
					showBadge = BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(badge, foruProfile.getTotalUpdatedForU());
				}
				else if (ff.getForuType() == ForuCategory.ForuCatType.foru_feed)
				{
					showBadge = BadgePropsLoader.getProperties(activity).applyBadgeForu(badge, foruProfile.getTimelineUpdated());
				}
				else
				{
					badge.setVisibility(View.GONE);
				}
			}
			else
			{
				if (!(cat instanceof IndexNodeCategory))
				{
					// A downloading cat shows "UPDATING"; otherwise the badge comes from the cat
					// code, looked up by name.
					if (!useImageView)
					{
						badge.setText("UPDATING");
						badge.setVisibility(View.VISIBLE);
						showBadge = true;
					}
					else
					{
						int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(catName);
						showBadge = BadgePropsLoader.getProperties(activity).applyBadge(badge, catCode);
					}
				}
				else
				{
					badge.setVisibility(View.GONE);
				}
			}

			// The arrow appears only in single-channel mode; the right area shows when the arrow
			// or a badge is present.
			arrowIV.setVisibility(showingSingleChannelIndexNodes ? View.VISIBLE : View.GONE);
			rightAreaRl.setVisibility(showingSingleChannelIndexNodes || showBadge ? View.VISIBLE : View.GONE);
		}

		return rl;
	}
	
	public void updateAlerts(Context context, RelativeLayout bannerRL, FragmentManager supportFragmentManager, Handler msgHandler,
			boolean forceNewContent, boolean hostedInFragment)
	{
		if (bannerRL != null)
		{
			ArrayList<UBAlert> ads = (ArrayList<UBAlert>) UBAlertsDB.getInstance(context).getAlertsOfTypeAndName(-1, -1);
			
			// Add a dummy ad to hold space for banner row.
			ads.add(0, new UBAlert());

			bannerRL.setVisibility(View.VISIBLE);
			hideBannerAndShowAlerts = true;

			// A running slideshow is stopped before a forced replacement so the two do not both
			// auto-switch.
			if (alertsSlideShow == null || forceNewContent)
			{
				if (alertsSlideShow != null)
				{
					alertsSlideShow.stopAutoSwitching();
				}
				
				alertsSlideShow = new AlertSlideShow(
						bannerRL,
						supportFragmentManager,
						ads,
						hostedInFragment ? null : msgHandler,
						new AlertView.NotifyAllAlertsGone() {
							@Override
							public void allAlertsGone()
							{
							}
						});
			}

			// Redraws so the header row picks up hideBannerAndShowAlerts, then logs the
			// alert-center view event.
			notifyDataSetChanged();

			((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertcenter_view, "", getClass()
					.getSimpleName(), "");
		}
	}
}
