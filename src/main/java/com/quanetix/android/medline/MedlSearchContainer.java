/*
 * Builds and drives a Medline search screen inside the supplied view group. It sets up a tabbed
 * ViewPager of search forms and a search field with an IME search action and a clear button. In
 * prime standalone mode it also wires a four-tab bottom bar to a ViewFlipper whose children follow
 * PrimeTab order. A submitted query is turned into SearchData by the pager adapter for the current
 * page. That data is either posted to a registered handler or used to open the Medline activity.
 * The action bar is rebuilt for each tab by the static setUpMedlineActionBar. setup must run
 * before any method that uses activity, mc or viewPager, since those fields are only assigned
 * there.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;

/**
 * Holds no views of its own: every lookup goes through vg, so vg must contain every id used here,
 * including the bottom-bar and browse-square ids when isPrimeStandalone is true.
 */
public class MedlSearchContainer {

	private MedlineCategory mc;
	/**
	 * isTablet is read once in setup; changeVFPage uses it to choose an info layout instead of a
	 * results fragment for the For You page.
	 */
	private boolean isPrimeStandalone, isTablet;
	private UBActivity activity;
	private ViewPager viewPager;
	private ViewGroup vg;
	private MedlSearchFragPagerAdapter msfpa;
	/**
	 * Both handlers are optional; when null, searchButtonClick falls back to opening the Medline
	 * activity and changeVFPage skips its tab notification.
	 */
	private Handler searchButtonHandler = null, bottomTabButtonHandler = null;
	/**
	 * Stays null until the For You page is first shown on a non-tablet; updatePrimeViews refreshes
	 * it only when set.
	 */
	private MedlResultsFrag foruMRF = null;

    /**
     * Static, so it is shared by every instance; it is set on a long press of the search field and
     * is not reset anywhere in this class.
     */
    public static boolean etLongClicked;

	/**
	 * Only stores the root; setup must be called before the screen works.
	 */
	public MedlSearchContainer (ViewGroup vg) {
		this.vg = vg;
	}

	/**
	 * The action bar is configured first with the search tab because the static helper takes the
	 * activity as a parameter and does not depend on the fields assigned below.
	 */
	public void setup(final UBActivity activity, FragmentManager fm, MedlineCategory mc, boolean isPrimeStandalone) {
		//setup action bar
		setUpMedlineActionBar(activity, activity.getSupportActionBar(), isPrimeStandalone, MedlSearchContainer.PrimeTab.search);
		this.mc = mc;
		this.activity = activity;
		this.isPrimeStandalone = isPrimeStandalone;
		this.isTablet = UBActivity.getTabMode();

		//setup viewpager
		msfpa = new MedlSearchFragPagerAdapter(fm, this);
		viewPager = (ViewPager) vg.findViewById(R.id.medl_search_forms_vp);
		viewPager.setAdapter(msfpa);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int position) {
                // Page 1 gets the clinical hint and every other page the classic hint; for
                // example, positions 0 and 2 both show the classic hint.
                EditText et = vg.findViewById(R.id.medl_search_et);

                if (position != 1) {
                    et.setHint(R.string.medl_search_edittext_hint_classic);
                }
                else {
                    et.setHint(R.string.medl_search_edittext_hint_clinical);
                }
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		//make tabs and setup viewpager
		TabLayout tl = (TabLayout) vg.findViewById(R.id.medl_tl);
		// The tabs take their titles and count from the adapter already set on viewPager, so the
		// adapter must be set before this call.
		tl.setupWithViewPager(viewPager);

		//setup textview listener
		final EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false for other actions
				// lets the default editor handling run.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonClick(v);
					return true;
				}
				return false;
			}
		});
		
		et.addTextChangedListener(new TextWatcher() {

			// The clear button is visible only while the field has text: typing one character
			// shows it, and deleting it hides it again.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((Button) vg.findViewById(R.id.clear_text_b)).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable arg0) {
			}
		});
		
		et.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returns false so the field's normal long-press handling, such as text selection,
				// still runs after the flag is set.
				etLongClicked = true;
				return false;
			}
		});
		
		Button clear = (Button) vg.findViewById(R.id.clear_text_b);
		// Starts hidden because the watcher only reacts to later changes, not to any text already
		// present.
		clear.setVisibility(View.GONE);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) vg.findViewById(R.id.medl_search_et);
				// Setting empty text fires onTextChanged with length 0, which hides the clear
				// button again.
				editText.setText("");
			}
		});
		// The bottom tabs, browse squares and badges are only wired in prime standalone mode.
		if (isPrimeStandalone) {
			initPrimeStandaloneTabs(activity, mc);
		}
	}

    /**
     * Wires the four browse squares and sizes them, sets the bottom bar to its initial
     * search-selected state, and attaches tab click handlers. It then requests badge data and
     * hides the bottom bar while the soft keyboard is up.
     */
    private void initPrimeStandaloneTabs(final UBActivity activity, final MedlineCategory mc) {
		//setup classics part
		RelativeLayout favorites = (RelativeLayout) vg.findViewById(R.id.favorites_rl);
		favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The favorites, history and notes squares open the same activity; only the two
				// boolean arguments distinguish them.
				UBActivity.openFavoritesActivity(activity, false, false);
			}
		});


        RelativeLayout history = (RelativeLayout) vg.findViewById(R.id.history_rl);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UBActivity.openFavoritesActivity(activity, true, false);
            }
        });
        RelativeLayout journals = (RelativeLayout) vg.findViewById(R.id.journals_rl);
        journals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UBActivity.openMedlineActivity(activity, mc, null, true, false, null, null, null);
            }
        });
        RelativeLayout notes = (RelativeLayout) vg.findViewById(R.id.notes_rl);
        notes.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		UBActivity.openFavoritesActivity(activity, false, true);
        	}
        });

        setUpBrowseSquareSizes();

		final ImageView tabSearchIV = (ImageView) vg.findViewById(R.id.medl_tab_search_iv);
		final ImageView tabBrowseIV = (ImageView) vg.findViewById(R.id.medl_tab_browse_iv);
		final ImageView tabForYouIV = (ImageView) vg.findViewById(R.id.medl_tab_for_you_iv);
		final ImageView tabProfileIV = (ImageView) vg.findViewById(R.id.medl_tab_profile_iv);

		final TextView tabSearchTV = (TextView) vg.findViewById(R.id.medl_tab_search_tv);
		final TextView tabBrowseTV = (TextView) vg.findViewById(R.id.medl_tab_browse_tv);
		final TextView tabForYouTV = (TextView) vg.findViewById(R.id.medl_tab_for_you_tv);
		final TextView tabProfileTV = (TextView) vg.findViewById(R.id.medl_tab_profile_tv);

		// Search is marked selected at start, matching PrimeTab.search having ordinal 0, which is
		// the child a ViewFlipper shows by default.
		tabSearchIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_search_selected));
		tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_browse_unselected));
		tabForYouIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_for_you_unselected));
		tabProfileIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_profile_unselected));

		int selColor = ContextCompat.getColor(activity, R.color.medl_text_color);
		int unselColor = ContextCompat.getColor(activity, R.color.bottom_tab_unselected_color);

		tabSearchTV.setTextColor(selColor);
		tabBrowseTV.setTextColor(unselColor);
		tabForYouTV.setTextColor(unselColor);
		tabProfileTV.setTextColor(unselColor);

		LinearLayout buttonSearch = (LinearLayout) vg.findViewById(R.id.medl_search_button_ll);
		LinearLayout buttonBrowse = (LinearLayout) vg.findViewById(R.id.medl_browse_button_ll);
		LinearLayout buttonForYou = (LinearLayout) vg.findViewById(R.id.medl_for_you_button_ll);
		LinearLayout buttonProfile = (LinearLayout) vg.findViewById(R.id.medl_profile_button_ll);
		final ViewFlipper medlVF = (ViewFlipper) vg.findViewById(R.id.medl_vf);

		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current tab is derived from the flipper's child index, so the flipper's
				// children must follow PrimeTab order; an index above 3 would throw
				// ArrayIndexOutOfBoundsException.
				PrimeTab currentPrimeTab = PrimeTab.values()[medlVF.getDisplayedChild()];

				// Tapping the tab that is already shown does nothing, avoiding a redundant page
				// switch and action bar rebuild.
				if (currentPrimeTab != PrimeTab.search) {
					Context context = v.getContext();
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_selected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));

					int selColor = ContextCompat.getColor(context, R.color.medl_text_color);
					int unselColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);

					tabSearchTV.setTextColor(selColor);
					tabBrowseTV.setTextColor(unselColor);
					tabForYouTV.setTextColor(unselColor);
					tabProfileTV.setTextColor(unselColor);

					changeVFPage(PrimeTab.search);
				}
			}
		});
		// Same pattern as the search tab, with browse drawn selected and all others unselected.
		buttonBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPrimeTab = PrimeTab.values()[medlVF.getDisplayedChild()];

				if (currentPrimeTab != PrimeTab.browse) {
					Context context = v.getContext();
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_selected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));

					int selColor = ContextCompat.getColor(context, R.color.medl_text_color);
					int unselColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);

					tabSearchTV.setTextColor(unselColor);
					tabBrowseTV.setTextColor(selColor);
					tabForYouTV.setTextColor(unselColor);
					tabProfileTV.setTextColor(unselColor);

					changeVFPage(PrimeTab.browse);
				}
			}
		});
		// Same pattern, with For You drawn selected; the first switch here also creates that
		// page's content in changeVFPage.
		buttonForYou.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPrimeTab = PrimeTab.values()[medlVF.getDisplayedChild()];

				if (currentPrimeTab != PrimeTab.foru) {
					Context context = v.getContext();
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_selected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));

					int selColor = ContextCompat.getColor(context, R.color.medl_text_color);
					int unselColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);

					tabSearchTV.setTextColor(unselColor);
					tabBrowseTV.setTextColor(unselColor);
					tabForYouTV.setTextColor(selColor);
					tabProfileTV.setTextColor(unselColor);

					changeVFPage(PrimeTab.foru);
				}
			}
		});
		// Same pattern, with profile drawn selected; the first switch here adds the profile
		// fragment.
		buttonProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPrimeTab = PrimeTab.values()[medlVF.getDisplayedChild()];

				if (currentPrimeTab != PrimeTab.profile) {
					Context context = v.getContext();
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_selected));

					int selColor = ContextCompat.getColor(context, R.color.medl_text_color);
					int unselColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);

					tabSearchTV.setTextColor(unselColor);
					tabBrowseTV.setTextColor(unselColor);
					tabForYouTV.setTextColor(unselColor);
					tabProfileTV.setTextColor(selColor);
					changeVFPage(PrimeTab.profile);
				}
			}
		});

		// Requests the badge data now, so badges reflect current counts as soon as the tabs are
		// built.
		updatePrimeViews();
		// make bottom bar invisible when keyboard is shown.
		
		vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
			public void onGlobalLayout() {
		    	// The listener runs on every layout pass of vg and is never removed. For example,
		    	// with a root height of 2000 and r.bottom of 1200, keypadHeight is 800 > 300, so
		    	// the bar is hidden; with r.bottom of 1900 it is 100, so the bar is shown.
		    	final LinearLayout bottomLL = (LinearLayout) vg.findViewById(R.id.medl_bottom_buttons_ll);
		         Rect r = new Rect();
		         vg.getWindowVisibleDisplayFrame(r);
		         int screenHeight = vg.getRootView().getHeight();

		         // r.bottom is the position above soft keypad or device button.
		         // if keypad is shown, the r.bottom is smaller than that before.
		         int keypadHeight = screenHeight - r.bottom;
		         if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
		             // keyboard is opened
		        	 bottomLL.setVisibility(View.GONE);
		         }
		         else {
		             // keyboard is closed
		        	 bottomLL.setVisibility(View.VISIBLE);
		         }
		    }
	   });
		
	}
    
    /**
     * Margins are given in units of one ll_margin: outer edges get 2 and inner edges 1, so the two
     * adjacent inner margins add up to the same gap as an outer edge. This places favorites
     * top-left, history top-right, journals bottom-left and notes bottom-right.
     */
    public void setUpBrowseSquareSizes () {
    	//TODO: run the following to adjust these squares if on tablets. ??? when screen goes from portrait to landscape, would ideally re-size them and their margins in both orientations: if portrait: first and third square height and width should be equal to half screen width - 3x margin width; landscape? 
		if (isPrimeStandalone) {
			RelativeLayout rl1 = (RelativeLayout) vg.findViewById(R.id.favorites_rl);
			int left = 2;
			int top = 2;
			int right = 1;
			int bottom = 1;
			setLayoutParamsForSquare(rl1, left, top, right, bottom);

			RelativeLayout rl2 = (RelativeLayout) vg.findViewById(R.id.history_rl);
			left = 1;
			top = 2;
			right = 2;
			bottom = 1;
			setLayoutParamsForSquare(rl2, left, top, right, bottom);

			RelativeLayout rl3 = (RelativeLayout) vg.findViewById(R.id.journals_rl);
			left = 2;
			top = 1;
			right = 1;
			bottom = 2;
			setLayoutParamsForSquare(rl3, left, top, right, bottom);

			RelativeLayout rl4 = (RelativeLayout) vg.findViewById(R.id.notes_rl);
			left = 1;
			top = 1;
			right = 2;
			bottom = 2;
			setLayoutParamsForSquare(rl4, left, top, right, bottom);
		}
    }

    /**
     * Sizes a square from a base width: 320 dp on tablets, otherwise the full screen width in
     * pixels. For example, at 1080 px the margin is 1080/32 = 33 and the square is 540 - 99 = 441.
     * A row then totals 2*441 + (2+1+1+2)*33 = 1080. Integer division can leave a few pixels
     * unused on other widths.
     */
    private void setLayoutParamsForSquare(RelativeLayout rl, int left, int top, int right, int bottom) {	

		Resources r = activity.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
    	int textWidth = (UBActivity.getTabMode() ? (int) (dm.density * 320) : dm.widthPixels);
		int ll_margin = (textWidth / 32);

		int square1 = (textWidth / 2) - (ll_margin * 3);

		// LinearLayout params mean the squares' parent must be a LinearLayout; the WRAP_CONTENT
		// values are overwritten by the explicit size just below.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.width = square1;
		params2.height = square1;
		params2.setMargins(left * ll_margin, top * ll_margin, right * ll_margin, bottom * ll_margin);
		rl.setLayoutParams(params2);
    }

    /**
     * Hands initForu a handler that, on each message, reads update counts from ForuProfile and
     * sets the browse and For You badges and the favorites and journals images. It returns false
     * from handleMessage. Nothing happens outside prime standalone mode.
     */
    public void updatePrimeViews() {
		//load feed profile
		if (isPrimeStandalone) {
			UBActivity.initForu(new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					//favorites update
					int totalUpdatedForFavs = ForuProfile.getInstance(activity).getTotalUpdatedForFavorites();
					//journal art update
					int totalUpdatedForUs = ForuProfile.getInstance(activity).getTotalUpdatedForU();

					//timeline update
					boolean updated = ForuProfile.getInstance(activity).getTimelineUpdated();

					ImageView badgeMark = (ImageView) vg.findViewById(R.id.medl_tab_browse_badge_iv);
					// The browse badge shows if either count is positive, while the For You badge
					// depends only on the timeline flag.
					badgeMark.setVisibility((totalUpdatedForFavs > 0 || totalUpdatedForUs > 0) ? View.VISIBLE : View.GONE);

					badgeMark = (ImageView) vg.findViewById(R.id.medl_tab_for_you_badge_iv);
					badgeMark.setVisibility(updated ? View.VISIBLE : View.GONE);

					ImageView iv = (ImageView) vg.findViewById(R.id.favorites_iv);
					iv.setImageResource((totalUpdatedForFavs > 0) ? R.drawable.img_prime_browse_favorites_badged : R.drawable.btn_favorite_normal_off);

					iv = (ImageView) vg.findViewById(R.id.journals_iv);
					iv.setImageResource((totalUpdatedForUs > 0) ? R.drawable.img_prime_browse_journals_badged : R.drawable.img_prime_browse_journals);

					// Refreshes the For You results list only if it has already been created by a
					// visit to that page.
					if (foruMRF != null) {
						foruMRF.notifyDataSetChanged();
					}

					return false;
				}
			}), activity);
		}
	}
    
    /**
     * Ordinals index the ViewFlipper children and are also sent to bottomTabButtonHandler, so
     * reordering these values changes which page each tab shows.
     */
    public enum PrimeTab {
		search,
		browse,
		foru,
		profile
	}
    
    /**
     * Shows the page for the given tab and lazily creates its content. It clears the For You badge
     * on that page, notifies the optional tab handler, and rebuilds the action bar for the tab.
     */
    private void changeVFPage(PrimeTab pt) {
    	ViewFlipper medlVF = (ViewFlipper) vg.findViewById(R.id.medl_vf);
		medlVF.setDisplayedChild(pt.ordinal());

		switch (pt) {
			case foru:
				FrameLayout fl = vg.findViewById(R.id.medl_for_you_page_fl);
				// The child-count check creates the page content only on the first visit; later
				// visits reuse what is already in the container.
				if (fl != null && fl.getChildCount() == 0) {
					String alertsURL = ForuCategory.getFeedUrl(activity, mc);
					if (isTablet) {
						LayoutInflater lInflator = activity.getLayoutInflater();
						ViewGroup infoView = (ViewGroup) lInflator.inflate(R.layout.medl_tablet_foru_info, null);
						fl.addView(infoView);
						Toolbar tb = infoView.findViewById(R.id.toolbar);
						tb.setVisibility(View.GONE);
					}
					else {
						foruMRF = new MedlResultsFrag();
						Bundle args = new Bundle();
						args.putParcelable("medlCat", mc);
						// Without a feed URL the fragment only gets medlCat, with no feed URL and
						// no list type.
						if (alertsURL != null) {
							args.putString("feedUrl", alertsURL);
							args.putInt("listType", MedlResultsFrag.CitListType.foru_feed.ordinal());
						}
						foruMRF.setArguments(args);
						// If commit throws IllegalStateException, it is logged and nothing is
						// added, so the container stays empty and the next visit tries again.
						try {
							activity.getSupportFragmentManager().beginTransaction()
									.add(R.id.medl_for_you_page_fl, foruMRF)
									.commit();
						} catch (IllegalStateException e) {
							Log.e("ub_", e.toString());
						}
					}
				}

				ImageView badgeMark = (ImageView) vg.findViewById(R.id.medl_tab_for_you_badge_iv);
				// Viewing the For You page clears its badge, regardless of whether its content was
				// just created.
				badgeMark.setVisibility(View.GONE);
				break;

			case profile:
				LinearLayout ll = (LinearLayout) vg.findViewById(R.id.medl_profile_page_ll);
				if (ll != null && ll.getChildCount() == 0) {
					MedlProfileFrag mpf = new MedlProfileFrag();
					try {
						activity.getSupportFragmentManager().beginTransaction()
							.add(R.id.medl_profile_page_ll, mpf)
							.commit();
					} catch (IllegalStateException e) {
						Log.e("ub_", e.toString());
					}
				}
				break;

			default:
				break;
		}

		if (bottomTabButtonHandler != null) {
			// The handler receives the tab ordinal as the message's what value.
			bottomTabButtonHandler.sendEmptyMessage(pt.ordinal());
		}
		ActionBar ab = activity.getSupportActionBar();
		// Always passes true because this method is only reached from the prime bottom tabs.
		setUpMedlineActionBar(activity, ab, true, pt);
    }

	/**
	 * Chooses among four action bar setups. In standalone mode a null tab gives the sign-in custom
	 * view and search gives a custom view showing the banner image. The other tabs get plain text
	 * titles. Outside standalone mode it gives a custom toolbar with Up enabled. A null action bar
	 * leaves everything unchanged.
	 */
	public static void setUpMedlineActionBar(Activity activity, ActionBar ab, boolean isPrimeStandalone, PrimeTab prime) {
		LayoutInflater lInflator = activity.getLayoutInflater();
		if (ab == null) {
			return;
		}

		if (isPrimeStandalone) {
			ab.setDisplayHomeAsUpEnabled(false);
			if (prime == null) {
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				ab.setTitle("");
				ab.setCustomView(lInflator.inflate(R.layout.medl_prime_toolbar_sign_in_rl, null));
			}
			else {
				if (prime == PrimeTab.search) {
					ab.setDisplayShowTitleEnabled(false);
					ab.setDisplayShowCustomEnabled(true);
					RelativeLayout rl = (RelativeLayout) lInflator.inflate(R.layout.medl_prime_toolbar_rl, null);
					ImageView bannerIV = (ImageView) rl.findViewById(R.id.banner_iv);
					TextView banner_tv = (TextView) rl.findViewById(R.id.banner_app_name_tv);

					bannerIV.setVisibility(View.VISIBLE);
					banner_tv.setVisibility(View.GONE);

					ab.setCustomView(rl);
				} else {
					ab.setDisplayShowTitleEnabled(true);
					ab.setDisplayShowCustomEnabled(false);
					// Search is handled by the branch above, so only the three title tabs need
					// cases here.
					switch (prime) {
						case browse:
							ab.setTitle("Browse");
							break;
						case foru:
							ab.setTitle("For You");
							break;
						case profile:
							ab.setTitle("About");
							break;
					}
				}
			}
		}
		else {
			RelativeLayout rl = (RelativeLayout) lInflator.inflate(R.layout.medl_toolbar_rl, null);
			ImageView bannerIV = (ImageView) rl.findViewById(R.id.banner_iv);
			TextView banner_tv = (TextView) rl.findViewById(R.id.banner_app_name_tv);
			// The banner image is hidden in both branches; only the app-name text differs, shown
			// unless isCentralsApp returns true.
			if (UBActivity.isCentralsApp(activity)) {
				bannerIV.setVisibility(View.GONE);
				banner_tv.setVisibility(View.GONE);
			}
			else {
				bannerIV.setVisibility(View.GONE);
				banner_tv.setVisibility(View.VISIBLE);
			}
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);

			ab.setCustomView(rl);
		}
		
	}
    
	public void setSearchButtonHandler(Handler handler) {
		searchButtonHandler = handler;
	}
	
	public void setBottomTabButtonHandler(Handler handler) {
		bottomTabButtonHandler = handler;
	}

	/**
	 * Hides the keyboard, then submits the field's text. The adapter builds SearchData for the
	 * currently selected form page. That data goes to the registered search handler if one is set,
	 * otherwise it opens the Medline activity.
	 */
	public void searchButtonClick(View v) {
    	
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
        	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
		
        EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
    	
		String searchString = et.getText().toString();
		
		// Empty text stops here, so submitting a blank field only hides the keyboard.
		if (searchString == null || searchString.length() <= 0) {
			return;
        }
		SearchData sData = msfpa.getSearchData(viewPager.getCurrentItem(), searchString);
		
		if (searchButtonHandler != null) {
			Message msg = new Message();
			// The SearchData travels in obj; what is left at its default of 0.
			msg.obj = sData;
			searchButtonHandler.sendMessage(msg);
		}
		else {
	    	UBActivity.openMedlineActivity(activity, mc, sData);
		}
	}
	
	
}
