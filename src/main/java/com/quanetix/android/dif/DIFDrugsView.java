/*
 * Builds the drug-interaction finder screen: a two-tab pager (all drugs, selected drugs) with a
 * count badge on the selected tab, a loading overlay, and a banner area above the pager. The
 * banner area holds two frames. The category frame shows an image decoded from a category property
 * blob, or an icon and name. On phones, the interactions frame replaces it once there are
 * interactions or more than one selected drug, and shows the counts as text. Counts reach the
 * banner in a Message Bundle keyed by DrugKeys names, either passed in or delivered to a Handler
 * by DIFDB.getBannerData. Tapping the interactions frame moves the shared DIFView forward to the
 * results pages.
 */
package com.quanetix.android.dif;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.model.IndexNodeModel;

import java.io.ByteArrayInputStream;

public class DIFDrugsView extends LinearLayout {
	
	/**
	 * Tab indices used with getTabAt; they must match the page order the pager adapter creates.
	 */
	public static final int ALL_DRUGS_TAB_POS = 0;
	public static final int SELECTED_DRUGS_TAB_POS = 1;
	private LinearLayout drugsView;
	private DIFActivity activity;
	private RelativeLayout progressBarHolder;
	public DIFFragmentPagerAdapter difFragmentPagerAdapter;
	/**
	 * Badge on the selected-drugs tab; updateSelectedNumber keeps it in step with DIFSelectedDB.
	 */
	private TextView selectedBadge;
	private int mShortAnimationDuration;
	/**
	 * The names of these constants are the Bundle keys that updateBanner reads the counts from.
	 */
	public enum DrugKeys {
		SELECTED_SIZE,INTERACTIONS_SIZE,EFFECTS_SIZE,DUPES_SIZE
	}
	public DIFView df;

	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	public DIFDrugsView(final DIFActivity activity, final DrugInteractionsCategory dic, DIFView df) {
		super(activity);
		this.activity = activity;
		this.df = df;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent and added at the end of the constructor with MATCH_PARENT
		// params, so the root's own layout params are ignored.
		drugsView = (LinearLayout) inflater.inflate(R.layout.dif_drugs_ll, null);
		progressBarHolder = (RelativeLayout) drugsView.findViewById(R.id.progressBarHolder);
		difFragmentPagerAdapter = new DIFFragmentPagerAdapter(activity.getFragmentManager(), this.activity);
        ViewPager vp = (ViewPager) drugsView.findViewById(R.id.viewpager);
        vp.setAdapter(difFragmentPagerAdapter);
        
		TabLayout tabLayout = (TabLayout) drugsView.findViewById(R.id.sliding_tabs);
        // Creates one tab per adapter page, so getTabAt(0) and getTabAt(1) below need the adapter
        // to report at least two pages.
        tabLayout.setupWithViewPager(vp);
        
		LayoutInflater li1 = LayoutInflater.from(activity);
		final LinearLayout tabLL = (LinearLayout) li1.inflate(R.layout.dif_custom_tab, null);
		
		// Each tab gets its own inflated copy because one view cannot be attached to two parents.
		li1 = LayoutInflater.from(activity);
		final LinearLayout tabLL1 = (LinearLayout) li1.inflate(R.layout.dif_custom_tab, null);
		
		TextView tabBadge = (TextView) tabLL.findViewById(R.id.tab_badge);
		// Only the selected-drugs tab shows a count, so the all-drugs badge stays hidden.
		tabBadge.setVisibility(GONE);
		
		selectedBadge = (TextView) tabLL1.findViewById(R.id.tab_badge);
		
		TextView textTab1 = (TextView) tabLL.findViewById(R.id.tab_text);
		TextView textTab2 = (TextView) tabLL1.findViewById(R.id.tab_text);
		
		textTab1.setText(R.string.dif_all_drugs);
		textTab2.setText(R.string.dif_selected_drugs);
		
		tabLayout.getTabAt(ALL_DRUGS_TAB_POS).setCustomView(tabLL);
		tabLayout.getTabAt(SELECTED_DRUGS_TAB_POS).setCustomView(tabLL1);
		
		mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
		
		// The TabLayout's first child is the strip that holds the tab views; it is cast to
		// LinearLayout to draw dividers between tabs.
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
		((LinearLayout)vg).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		GradientDrawable sd = new GradientDrawable();
		sd.setColor(ContextCompat.getColor(activity, R.color.dif_tab_layout_divider));
		// Intrinsic width of 5 px sets the divider thickness; the padding below insets it 35 px
		// from the top and bottom.
		sd.setSize(5, 1);
		((LinearLayout)vg).setDividerPadding(35);
		((LinearLayout)vg).setDividerDrawable(sd);

        // Any page change reloads both lists, so drugs picked on one tab show up on the other.
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	difFragmentPagerAdapter.refreshSelected();
        		difFragmentPagerAdapter.refreshAll();
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        
		

		ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Tablets get the category banner and badge at once; on phones the banner is filled later
		// by updateBanner.
		if (DIFActivity.getTabMode()) {
			initializeBannerTablet(dic);
			updateSelectedNumber();
		}
		addView(drugsView, layoutParam);
	}
	

	/**
	 * Bundle.getInt returns 0 for a missing key, so absent counts behave as zero in every test
	 * below.
	 */
	public void updateBanner(final DrugInteractionsCategory dic, Message msg) {
		

		boolean isTablet = UBActivity.getTabMode();
		Bundle b = msg.getData();
		final Integer selected = b.getInt((DrugKeys.SELECTED_SIZE).name());
		final Integer interactions = b.getInt((DrugKeys.INTERACTIONS_SIZE).name());
		final Integer effects = b.getInt((DrugKeys.EFFECTS_SIZE).name());
		final Integer dupes = b.getInt((DrugKeys.DUPES_SIZE).name());

		updateSelectedNumber();
		FrameLayout f = IndexNodeModel.getBanner(drugsView);
		final FrameLayout f1 = (FrameLayout) drugsView.findViewById(R.id.interactions_banner_ll);
		ImageView catIconIV = (ImageView) drugsView.findViewById(R.id.cat_iv);
		if (isTablet) {

			f.setVisibility(View.VISIBLE);
			setBannerForDIF(activity, dic, f);
			f1.setVisibility(View.GONE);
			
		} else {
			// The interactions frame is used only with at least one interaction or at least two
			// selected drugs; otherwise the category banner is restored below.
			if (interactions > 0 || selected > 1) {
					
					final CatIcon c = new CatIcon(activity, activity.getString(R.string.dif_category_name), -1, false);
					
					catIconIV.setImageDrawable(c.getBd());
					TextView tv = (TextView) f1.findViewById(R.id.interactions_banner_tv);
					
					// Text rules: one interaction gives "1 <interaction> found". Otherwise effects
					// come first, and duplicates follow only when there are no interactions,
					// joined by " / ". More than one interaction replaces both. Example:
					// interactions 0, effects 2, dupes 1 gives "2 <effects> / 1 <duplicate>
					// found", while interactions 3 and effects 2 gives "3 <interactions> found".
					if (interactions == 1) {
						tv.setText(interactions + " " + activity.getString(R.string.dif_interaction_found) + " found");
					} else {
						String newBannerText = "";
						if (effects>0) {
							newBannerText = newBannerText + effects + " " + (effects==1?activity.getString(R.string.dif_effect_found): activity.getString(R.string.dif_effects_found));
						}
						if (interactions==0 && dupes > 0){
							String temp = "";
							if (effects>0) {
								temp = " / ";
							}
							newBannerText = newBannerText + temp + dupes + " " + (dupes==1?activity.getString(R.string.dif_duplicate_found): activity.getString(R.string.dif_duplicates_found));
						} 
						if (interactions>1) {
							newBannerText = interactions + " " + activity.getString(R.string.dif_interactions_found);
						}
						ImageView arrow = (ImageView)drugsView.findViewById(R.id.interactions_arrow_iv);
						// With nothing found, the arrow is hidden and the text becomes "NO
						// <interactions> found".
						if (effects==0 && dupes ==0 && interactions==0) {
							arrow.setVisibility(GONE);
							newBannerText = "NO " + activity.getString(R.string.dif_interactions_found);
						} else {
							arrow.setVisibility(VISIBLE);
						}
						newBannerText = newBannerText + " found";
						tv.setText(newBannerText);
					}

				


				f.setVisibility(View.GONE);
				f1.setVisibility(View.VISIBLE);

				// Fades the frame in again on every update so a changed count is noticed.
				pulsateView(f1);
				
				
				// A listener is set only when there is something to show; with two selected drugs
				// and no findings, it is cleared so the banner does nothing when tapped.
				if (interactions>0 || dupes > 0 || effects >0){
					f1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							
							UBAndroid application = (UBAndroid) activity.getApplication();
							df.refreshInterations();
							df.refreshEffectsDupes();
							// The first showNext moves to the interactions page (action bar state
							// 1). With no interactions, a second showNext skips on to the effects
							// page (state 2).
							df.showNext();
							activity.updateActionBar(1);
							if (interactions == 0) {
								df.showNext();
								activity.updateActionBar(2);
							    application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view, "", this.getClass().getSimpleName(), "");
							} else {
								application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view, "", this.getClass().getSimpleName(), "");
							}
							
							
						}
					});
				} else {
					f1.setOnClickListener(null);
				}
				
			} else {
				f.setVisibility(View.VISIBLE);
				setBannerForDIF(activity, dic, f);
				
				f1.setVisibility(View.GONE);
			}
		}
	}
	
	

	/**
	 * Same banner logic as the Message version, but the interaction count comes from the argument
	 * and the other counts arrive asynchronously from DIFDB.getBannerData. The Handler binds to
	 * the calling thread's Looper, so this must be called on a thread that has one, normally the
	 * main thread. This version also shows the interactions frame when there are only effects or
	 * duplicates.
	 */
	public void updateBanner(final DrugInteractionsCategory dic, final int interactionsArg, final DIFActivity activity) {

		final boolean isTablet = UBActivity.getTabMode();
		
		DIFDB.getBannerData(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				final Integer selected = b.getInt((DrugKeys.SELECTED_SIZE).name());
				final Integer interactions = interactionsArg;
				final Integer effects = b.getInt((DrugKeys.EFFECTS_SIZE).name());
				final Integer dupes = b.getInt((DrugKeys.DUPES_SIZE).name());
				
				updateSelectedNumber();
				FrameLayout f = IndexNodeModel.getBanner(drugsView);
				final FrameLayout f1 = (FrameLayout) drugsView.findViewById(R.id.interactions_banner_ll);
				ImageView catIconIV = (ImageView) drugsView.findViewById(R.id.cat_iv);
				if (isTablet) {
					f.setVisibility(View.VISIBLE);
					setBannerForDIF(activity, dic, f);
					f1.setVisibility(View.GONE);
				} else {
					if (interactions > 0 || selected > 1 || effects>0 || dupes>0) {
						
						final CatIcon c = new CatIcon(activity, activity.getString(R.string.dif_category_name), -1, false);
						
						catIconIV.setImageDrawable(c.getBd());
						TextView tv = (TextView) f1.findViewById(R.id.interactions_banner_tv);
						
						if (interactions == 1) {
							tv.setText(interactions + " " + activity.getString(R.string.dif_interaction_found) + " found");
						} else {
							String newBannerText = "";
							if (effects>0) {
								newBannerText = newBannerText + effects + " " + (effects==1?activity.getString(R.string.dif_effect_found): activity.getString(R.string.dif_effects_found));
							}
							if (interactions==0 && dupes > 0){
								String temp = "";
								if (effects>0) {
									temp = " / ";
								}
								newBannerText = newBannerText + temp + dupes + " " + (dupes==1?activity.getString(R.string.dif_duplicate_found): activity.getString(R.string.dif_duplicates_found));
							}
							if (interactions>1) {
								newBannerText = interactions + " " + activity.getString(R.string.dif_interactions_found);
							}
							ImageView arrow = (ImageView)drugsView.findViewById(R.id.interactions_arrow_iv);
							if (effects==0 && dupes ==0 && interactions==0) {
								arrow.setVisibility(GONE);
								newBannerText = "NO " + activity.getString(R.string.dif_interactions_found);
							} else {
								arrow.setVisibility(VISIBLE);
							}
							newBannerText = newBannerText + " found";
							tv.setText(newBannerText);
						}


						f.setVisibility(View.GONE);
						f1.setVisibility(View.VISIBLE);
						pulsateView(f1);
						
						if (interactions>0 ||dupes >0 || effects >0){
							f1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									
									UBAndroid application = (UBAndroid) activity.getApplication();
									df.refreshInterations();
									df.refreshEffectsDupes();
									df.showNext();
									activity.updateActionBar(1);
									if (interactions == 0) {
										df.showNext();
										activity.updateActionBar(2);
									    application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view, "", this.getClass().getSimpleName(), "");
									    // Refreshes effects and duplicates again from the queue,
									    // after the page switch just requested has been handled.
									    df.post(new Runnable(){
											@Override
											public void run() {
												df.refreshEffectsDupes();
												
											}
									    });
									} else {
										application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view, "", this.getClass().getSimpleName(), "");
									}
								}
							});
						} else {
							f1.setOnClickListener(null);
						}
						
					} else {
						f.setVisibility(View.VISIBLE);
						setBannerForDIF(activity, dic, f);
						
						f1.setVisibility(View.GONE);
					}
				}
				// Returning true marks the message as handled.
				return true;  
				
			}
		}), activity);
	}
	

	
	public void refreshBothDrugLists() {
		difFragmentPagerAdapter.refreshSelected();
		difFragmentPagerAdapter.refreshAll();
		
	}


	
	public void updateSelectedNumber() {
		
		// A count of zero hides the badge instead of showing "0".
		int size = DIFSelectedDB.getInstance(activity).size();
		
		if (size > 0) {
			selectedBadge.setVisibility(VISIBLE);
			selectedBadge.setText(size + "");
		} else {
			selectedBadge.setVisibility(GONE);
		}
	}

	public void showLoading() {
		progressBarHolder.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading() {
		progressBarHolder.setVisibility(View.GONE);
	}
	
	private void pulsateView(View view) {
		
 
			// Animates alpha from 0 to 1 over 800 ms, so the view briefly vanishes and fades back
			// in.
			ObjectAnimator obj = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);

	        obj.setDuration(800);
	        obj.start();
	    
		
	}
	
	public void clearAndResetFindDrugsList() {
		difFragmentPagerAdapter.clearAndResetFindDrugsList();
	}

	/**
	 * Shows the category frame and hides the interactions frame, the state tablets keep
	 * throughout.
	 */
	private void initializeBannerTablet(DrugInteractionsCategory dic) {
		FrameLayout f = IndexNodeModel.getBanner(drugsView);
		final FrameLayout f1 = (FrameLayout) drugsView.findViewById(R.id.interactions_banner_ll);
		
		f.setVisibility(View.VISIBLE);
		setBannerForDIF(activity, dic, f);
		f1.setVisibility(View.GONE);
		
	}


	/**
	 * Redraws the category banner contents only; frame visibility is left as it is.
	 */
	public void setBanner(DrugInteractionsCategory dic) {
		FrameLayout f = IndexNodeModel.getBanner(drugsView);
		setBannerForDIF(activity, dic, f);
		
	}
	

	/**
	 * Clears the holder first so repeated calls replace the banner instead of stacking views.
	 */
	public void setBannerForDIF(Activity context, DrugInteractionsCategory dic, ViewGroup banner) {
		banner.removeAllViews();
		
		boolean tablet = UBActivity.getTabMode();
		// phones in landscape always get the icon-and-text banner
		if (!tablet && UBActivity.isLandscape(context)) {
			setIconAndTextBanner(context, dic, banner);
			return;
		}
		
		// Despite its name, this is the screen width in pixels, passed on to scale the panel
		// height.
		int orientation = UBActivity.getDisplayMetrics(context).widthPixels;
		
		boolean panelSet = false;
		
		byte[] blob = dic.getPropertyBytes(context, "banner1242");
		// The image banner is used only when the blob exists and either decodes to a bitmap with
		// positive width or a panel height was already cached; otherwise the icon-and-text banner
		// is the fallback.
		if (blob != null && processPanelHeightFromBlob(blob, orientation)) {
			
				Drawable d = new BitmapDrawable(new ByteArrayInputStream(blob));
				ImageView iv=new ImageView(context);
				iv.setImageDrawable(d);
				// FIT_XY stretches the image to fill the banner frame, ignoring its aspect ratio.
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				banner.addView(iv);
				panelSet = true;
			
			
		} 
		
		if (!panelSet) {
			setIconAndTextBanner(context, dic, banner);

		}
	}
	
	
	/**
	 * Inflates a category list row, sets the category name, and has the image cache fill the row's
	 * icon.
	 */
	private void setIconAndTextBanner(Activity context, DrugInteractionsCategory dic, ViewGroup banner) {
		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.cat_list_item, null);
		
		((TextView) layout.findViewById(R.id.list_item_text)).setText(dic.getName());
		
		ImageView iv = (ImageView) layout.findViewById(R.id.list_item_image);

		CatImageCache.getCatImageCache().getCatIcon(context, dic, iv, false);

		banner.addView(layout);
	}
	

	/**
	 * Banner height in pixels scaled to the screen width; -1 means not yet computed.
	 */
	private int panelHeight = -1;
	
	private boolean processPanelHeightFromBlob(byte[] blob, int orientation) {
		// Once a height is cached, later calls return true without decoding, so a later blob is
		// not checked.
		if (panelHeight != -1) {
			return true;
		}
		
		Bitmap image = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		if (image == null) {
			return false;
		}
		int origWidth = image.getWidth();
		
		if (origWidth > 0) {
			int origHeight = image.getHeight();
			// Keeps the image's aspect ratio at screen width. Example: a 1242×300 image on a 1080
			// px screen gives 300*1080/1242 = 260 after integer division.
			panelHeight = (origHeight*orientation)/origWidth;

			return true;
		}

		return false;
	}
}
