/*
 * Shows a tablet screen with saved items in a tabbed pager on the left and the chosen item's
 * detail on the right. The pager pages hold favorites, notes (only when the notes resource exists)
 * and recents. A click on a list item slides the left pane away in portrait and puts a record, a
 * Medline result list or a citation fragment into the right pane. Filter popups are stacked over
 * the left pane, and the back key and the home button close them before doing anything else. The
 * pager and the right-hand container are built once and moved into a fresh layout on every
 * configuration change, and contextual action modes are passed on to whichever fragment is on the
 * right.
 */
package com.quanetix.android;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.record.Savable;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.savables.NotesOnlyFilterFragment;
import com.quanetix.android.savables.NotesOnlyFragment;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.RecentsOnlyFragment;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * Controller for tablets
 */

public class SavedItemTabletActivity extends UBActivity implements SavedItemFragmentListener,
        OnSavedItemClickListener, DataChangedListener {
    /**
     * Built once in onCreate and carried across layouts, so the page fragments and the selected
     * page survive a rotation.
     */
    private ViewPager viewPager = null;
    /**
     * Points at the container of the current layout; initActivity reassigns it after each
     * setContentView.
     */
    private FrameLayout vpfl = null; // framelayout w/viewpager inside
    /**
     * Only has meaning in portrait; initActivity resets it to false because a freshly inflated
     * layout starts untranslated.
     */
    private boolean vpflCollapsed = false; // true if vpfl is hidden
    /**
     * Set together with className in setUpFragOnTheRight; className is the tag the fragment was
     * added with, and other methods compare it to decide which casts are valid.
     */
    private Fragment fragOnTheRight = null;
    private RelativeLayout recordLayoutRL = null;
    private FrameLayout recordLayoutFL = null;
    private String className = null;
    /**
     * Filled in instantiateItem rather than getItem, so each stays null until the pager has
     * created or restored that page; every use checks for null first.
     */
    private Fragment favsFrag, notesFrag, recentsFrag;
    /**
     * Seeded from the stored sticky setting and passed to a new favorites filter popup, so the
     * popup opens showing the filter that is currently active.
     */
    private FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter = null;
    protected NoteFilter activeNoteFilter = null;
    private String activeFavsTag = null;
    private boolean notesEnabled = true;
    /**
     * Non-null only between the setup of a citation action mode and onActionModeFinished; it keeps
     * the menu from being rebuilt for the same mode.
     */
    private ActionMode curActionMode = null; // "action mode" (ie contextual menu)

    /** Sets up the ViewPager with the favorites, notes (if available) and recents pages and
     * opens the page requested in the intent.
     */
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

     // Initialize various configuration variables
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setElevation(0);
        ab.setTitle(getResources().getString(R.string.app_name));

        Bundle extras = getIntent().getExtras();
        // The extras are read without a null check, so the starting intent must carry extras.
        SavedItemActivity.SavedItemType openType =
                (SavedItemActivity.SavedItemType)extras.get("SAVED_ITEM_TYPE_ARG");

        if (openType == null)
            openType = SavedItemActivity.SavedItemType.favorites; // default

        // Filter state and notesEnabled are set before the adapter is installed, because getCount
        // and the position mapping read notesEnabled.
        activeFavsFilter = PropsLoader.getProperties(this).getFavoritesStickyFilter();
        activeFavsTag = "";
        notesEnabled = hasNotesResource(this);

        // Inflated without a parent because initActivity attaches it to whichever layout is
        // current.
        viewPager = (ViewPager)getLayoutInflater().inflate(R.layout.vp, null);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            /* Based on whether a notes resource is present
             */
            @Override
            public int getCount() {
                // Three pages with notes (favorites, notes, recents) and two without (favorites,
                // recents).
                return notesEnabled ? 3 : 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment f;

                // Creates a new empty page fragment; FragmentPagerAdapter calls this only when no
                // fragment is already attached for the position.
                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);

                switch (type) {
                    case notes:
                        f = NotesOnlyFragment.newInstance();
                        break;

                    case recent:
                        f = RecentsOnlyFragment.newInstance();
                        break;

                    default:
                        f = FavoritesOnlyFragment.newInstance();
                }

                return f;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass may return a fragment restored by the fragment manager without
                // calling getItem, so the references are captured here to make sure they point at
                // the live instance.
                Fragment f = (Fragment)super.instantiateItem(container, position);

                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);

                switch (type) {
                    case notes:
                        notesFrag = f;
                        break;

                    case recent:
                        recentsFrag = f;
                        break;

                    default:
                        favsFrag = f;
                        break;
                }

                return f;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);

                switch (type) {
                    case notes:
                        return "Notes";

                    case recent:
                        return "Recents";

                    default:
                        return "Favorites";
                }
            }
        });

        // The type's ordinal is used directly as the page index; favorites, the default, opens the
        // first page.
        viewPager.setCurrentItem(openType.ordinal());

        // This is empty until something is clicked
        recordLayoutRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.record_layout_rl, null);

        initActivity();
    }

    /** Returns the SavedItemType for a given position based on state of notesEnabled.
     * @param notesEnabled If true, account for Notes in position list.
     */
    private static SavedItemActivity.SavedItemType getSavedItemType(int vpPosition,
            boolean notesEnabled) {
        // With notes, position 0 is favorites, 1 notes and 2 recents; without notes, 1 is recents.
        // Any other position, including 0, falls to favorites.
        if (notesEnabled) {
            switch (vpPosition) {
                case 1:
                    return SavedItemActivity.SavedItemType.notes;

                case 2:
                    return SavedItemActivity.SavedItemType.recent;

                default:
                    return SavedItemActivity.SavedItemType.favorites;
            }
        } else {
            switch (vpPosition) {
                case 1:
                    return SavedItemActivity.SavedItemType.recent;

                default:
                    return SavedItemActivity.SavedItemType.favorites;
            }
        }
    }

    /** Sets up or re-sets up the basic substrate within which the ViewPager will be placed and we
     * will add it at the correct time.
     */
    private void initActivity () {
        // Chooses between the landscape and portrait layouts; the collapse and expand methods
        // below act only in portrait.
        boolean landscape = (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);

        Log.i("FAVS_NEW", "initActivity orientation: " +
                getResources().getConfiguration().orientation);

        setContentView(landscape ? R.layout.saved_item_tab_land_rl : R.layout.saved_item_tab_rl);

        // After setContentView the old container is detached but still parents the pager; a view
        // can have only one parent, so it has to be freed before addView below.
        if (vpfl != null)
            vpfl.removeAllViews();

        vpfl = (FrameLayout)findViewById(R.id.saved_item_frag_fl);
        vpfl.addView(viewPager);

        ActionBar ab = getSupportActionBar();
        // Clears any toggle icon left from a collapsed portrait pane, matching the reset of
        // vpflCollapsed.
        ab.setHomeAsUpIndicator(null);
        vpflCollapsed = false;

        // Touching the shadow next to the list collapses the left fragment
        FrameLayout collapseRightShadow = (FrameLayout)findViewById(R.id.favs_frag_right_shadow);
        // The shadow view exists in only one of the layouts, hence the null check.
        if (collapseRightShadow != null) {
            collapseRightShadow.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    collapseLeftFrag();

                    // Returning false leaves the touch unconsumed, so it still reaches whatever
                    // lies under the shadow.
                    return false;
                }
            });
        }

        TabLayout tabLayout = (TabLayout)findViewById(R.id.saved_item_frag_tl);
        // Ties the tab strip of the new layout to the same pager, so the tabs take their titles
        // from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Same detach step as for the pager, this time for the shared right-hand layout.
        if (recordLayoutFL != null)
            recordLayoutFL.removeAllViews();

        recordLayoutFL = (FrameLayout)findViewById(R.id.record_layout_fl);
        recordLayoutFL.addView(recordLayoutRL);
    }

    /** React to changes in configuration (eg orientation) by rebuilding the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout for the new orientation while keeping the same pager, page fragments
        // and right-hand content.
        initActivity();
    }

    @Override
    public void onFilterClick() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragPopup = null;
        String fragKey = null;

        // Only the favorites and notes tabs have a filter popup; on recents both locals stay null
        // and nothing is shown.
        switch (getSavedItemType(viewPager.getCurrentItem(), notesEnabled)) {
            case favorites:
                fragPopup = fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName());

                // An existing popup found by its class-name tag is reused, and fragKey stays null,
                // so a second tap does not add a second copy.
                if (fragPopup == null) {
                    fragPopup = FavoritesOnlyFilterFragment.newInstance(activeFavsFilter,
                            activeFavsTag);

                    fragKey = FavoritesOnlyFilterFragment.class.getName();
                }
                break;

            case notes:
                fragPopup = fm.findFragmentByTag(NotesOnlyFilterFragment.class.getName());

                if (fragPopup == null) {
                    fragPopup = NotesOnlyFilterFragment.newInstance(activeNoteFilter);

                    fragKey = NotesOnlyFilterFragment.class.getName();
                }
                break;
        }

        // The fragment tag and the back stack entry share one name, which lets
        // removeFilterFragment pop exactly this entry.
        if (fragKey != null) {
            fm.beginTransaction()
                .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                R.anim.slideupinfast, R.anim.slidedownoutfast)
                .add(R.id.favorites_fragment_container, fragPopup, fragKey)
                .addToBackStack(fragKey)
                .commit();
        }
    }

    /**
     * Handles the discriminator for filter selection.
     *
     * @param selected Either a NoteFilter or FavoritesFilterRecyclerAdapter.FilterType
     * @param tagSelected If favorites, a tag string (ignored otherwise)
     */
    public void handleFilterSelection(Object selected, String tagSelected) {
        // The runtime type of the selection decides which list it goes to. If the matching page
        // has not been created yet, nothing is stored and the popup stays open.
        if (selected instanceof NoteFilter && notesFrag != null) {
            activeNoteFilter = (NoteFilter)selected;

            ((NotesOnlyFragment)notesFrag).setFilterType(activeNoteFilter);
            // The popup is dismissed only after the list has received the new filter.
            removeFilterFragment();
        } else if (selected instanceof FavoritesFilterRecyclerAdapter.FilterType &&
                favsFrag != null) {
            activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType)selected;
            activeFavsTag = tagSelected;

            ((FavoritesOnlyFragment)favsFrag).setFilterType(activeFavsFilter, activeFavsTag);
            removeFilterFragment();
        }
    }

    /** Removes a filter fragment (if present).
     */
    private void removeFilterFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The key comes from the tab shown now, so it names the popup for that tab only.
        String fragKey = getFilterFragmentClassName();

        Fragment removeFrag = fm.findFragmentByTag(fragKey);

        if (removeFrag != null && removeFrag.isAdded()) {
            fm.beginTransaction()
                .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                R.anim.slideupinfast, R.anim.slidedownoutfast)
                .remove(removeFrag)
                .commit();

            // Popping inclusively also drops the named back stack entry, so a later back press
            // does not try to remove the popup a second time.
            fm.popBackStack(fragKey, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Returns the class name of the filter fragment for the current tab, or null if the tab
     * has none.
     */
    private String getFilterFragmentClassName() {
        // Recents, the only other type, leaves this null.
        String fragKey = null;

        switch (getSavedItemType(viewPager.getCurrentItem(), notesEnabled)) {
            case favorites:
                fragKey = FavoritesOnlyFilterFragment.class.getName();
                break;

            case notes:
                fragKey = NotesOnlyFilterFragment.class.getName();
                break;
        }

        return fragKey;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** KEYCODE_BACK closes an open filter fragment before anything else.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the current tab's popup is added; otherwise the
        // default back handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            String fragKey = getFilterFragmentClassName();

            if (fragKey != null) {
                Fragment releaseFrag = fm.findFragmentByTag(fragKey);

                if (releaseFrag != null && releaseFrag.isAdded()) {
                    removeFilterFragment();

                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Search is hidden on this screen and the home button is shown.
        searchItem.setVisible(false);

        MenuItem homeItem = menu.findItem(R.id.home_button);

        homeItem.setVisible(true);

        return true;
    }

    /**
     * Handles the up and home items in the ActionBar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        // The up button does one thing per press, in this order: close a filter popup, leave find
        // mode in a record, slide the left pane back in, or go home.
        if (i == android.R.id.home) {
            if (getSupportFragmentManager().findFragmentByTag(getFilterFragmentClassName()) != null)
                removeFilterFragment();
            else if (className != null && className.equals(RecordFrag.class.getName()) &&
                    ((RecordFrag)fragOnTheRight).getShowingFind()) {
                ((RecordFrag)fragOnTheRight).refreshActionBar();
            } else if (getVPFLIsCollapsed())
                expandLeftFrag();
            else
                goHome(this);
        } else if (i == R.id.home_button)
            goHome(this);

        // The superclass is still called after the handling above, and its result is what the menu
        // framework gets.
        return super.onOptionsItemSelected(item);
    }

    /** Pass a search string on to the favorites list
     */
    @Override
    public void onSearched(String querystring) {
        // Ignored until the favorites page has been instantiated.
        if (favsFrag != null)
            ((FavoritesOnlyFragment)favsFrag).setSearchString(querystring);
    }

    private void collapseLeftFrag() {
        // In portrait the container is moved left by its full width, for example -400 for a pane
        // 400 pixels wide, which slides it just off screen; landscape keeps both panes.
        if (!isLandscape(this) && !vpflCollapsed) {
            animateLeftFrag(-vpfl.getWidth());

            vpflCollapsed = true;
        }
    }

    private void expandLeftFrag() {
        // Reverses collapseLeftFrag by moving the container back to a translation of 0; in
        // landscape it does nothing.
        if (!isLandscape(this) && vpflCollapsed) {
            animateLeftFrag(0);

            vpflCollapsed = false;
        }
    }

    private boolean getVPFLIsCollapsed() {
        // Always false in landscape, even if the flag was left true.
        return !isLandscape(this) && vpflCollapsed;
    }

    private void animateLeftFrag(float targetVal) {
        // The animation moves the outer fragment container rather than the pager's frame, so
        // filter popups added to that container slide with the list.
        ObjectAnimator a = ObjectAnimator.ofFloat(findViewById(R.id.favorites_fragment_container),
                "translationX", targetVal);

        a.setDuration(300);
        a.start();

     /* Once the animation is done, show the toggle as home indicator when collapsed and
      * the default one otherwise.
      */
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ActionBar ab = getSupportActionBar();

                if (targetVal < 0)
                    ab.setHomeAsUpIndicator(R.drawable.action_bar_toggle);
                else
                    ab.setHomeAsUpIndicator(null);

                return false;
            }
        }).sendEmptyMessageDelayed(0, 300);
    }

    /**
     * These functions handle onClick and onLongClick for FavMedRecords
     */
    @Override
    public void onSavedItemClick(SavedItem item) {
        // The pane is collapsed first for every click, even when the item is of a type that opens
        // nothing.
        collapseLeftFrag();

     /* If the item is a note, handle in the same way, except set the anchor value based on
      * the note's ID.
      */
        if (item instanceof Note) {
            Note note = (Note)item;

            // A note is converted into a favorite record with an anchor pointing at itself, so it
            // then follows the same path as a saved record below.
            FavMedRecord fmr = note.toFavMedRec(this);

         // Anchor a note back to itself (i.e. the note anchors to itself)
            fmr.setAnchor("note-" + note.getDBID());

            item = fmr;
        }

        if (item instanceof FavMedRecord) {
            FavMedRecord fmr = (FavMedRecord)item;

            // Medline entries are checked before plain records; a saved search opens a results
            // list, and anything else from Medline opens as a citation.
            if (fmr.getMedlineSavable() != null) {
                MedlineDBSavable savable = fmr.getMedlineSavable();

                if (savable instanceof SearchData) {
                    Bundle args = new Bundle();
                    args.putParcelable("medlCat", new MedlineCategory(this));
                    args.putParcelable("searchData", savable);
                    args.putBoolean("savedItemTabletAct", true);

                    String feedUrl = ForuProfile.getInstance(this).getSavedSearchFeedUrl(this,
                            (SearchData)savable);

                    // The feed URL is optional, and the key is left out when the profile gives
                    // none.
                    if (feedUrl != null)
                        args.putString("feedUrl", feedUrl);

                    setUpFragOnTheRight(CurFragType.mrf, args);
                } else {
                    Bundle args = new Bundle();
                    args.putParcelable("medlCat", new MedlineCategory(this));
                    args.putParcelable("citation", savable);
                    // The mode travels as an ordinal, so the receiving fragment has to map it back
                    // to its UIMode.
                    args.putInt("uiModeOrd", MedlCitationFrag.UIMode.citation_view.ordinal());
                    args.putBoolean("savedItemTabletAct", true);
                    setUpFragOnTheRight(CurFragType.mcf, args);
                }
            } else if (fmr.getRecord() != null) {
                Record r = fmr.getRecord();

                if (r != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("record", r);
                    setUpFragOnTheRight(CurFragType.rf, args);
                }
            }
        }
    }

    /**
     * Notes get a yes/no confirmation before deletion; other items get a menu to pin, tag or
     * remove them.
     */
    @Override
    public void onSavedItemLongClick(SavedItem item) {
      // First, handle when it's a note
        if (item instanceof Note) {
            final Note n = (Note)item;

            if (n != null && notesFrag != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.remove_note_msg_1) + n.getTitle() +
                        getString(R.string.remove_note_msg_2_default));

                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SavedItemTabletActivity.this != null && n != null) {
                            // The note is removed from the database first, and only then is the
                            // notes list refreshed so it reloads without the note.
                            new NotesDB(SavedItemTabletActivity.this).removeNote(n);

                            ((NotesOnlyFragment)notesFrag).update(true);
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }

            return;
        }

        // Every item that is not a note must be a FavMedRecord here, or this cast throws.
        final FavMedRecord fmr = (FavMedRecord)item;

        if (fmr != null && fmr.getSavable() != null) {
            final Savable savable = fmr.getSavable();
            final SavedItemTabletActivity a = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Pinning is stored as the tag "pin". The state is read once, when the menu is built,
            // and picks both the label and the action of the first entry.
            final boolean pinned = FavoritesDB.getInstance(this).getTagsForSavable(
                    fmr.getSavable()).contains("pin");

            // Array order matters: entries 0, 1 and 2 match the cases pin, tag and remove in the
            // switch below.
            builder.setItems(new String[]{ pinned ? "Unpin Favorite" : "Pin Favorite",
                "Tag favorite", "Remove favorite" }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (a != null && favsFrag != null) {
                        FavoritesOnlyFragment favsOnlyFrag = (FavoritesOnlyFragment)favsFrag;

                        switch (which) {
                            case 0: // pin
                                if (savable != null) {
                                    ArrayList<String> tags = new ArrayList<String>();
                                    tags.add("pin");

                                    // Toggles the pin: if it was pinned, only the "pin" tag is
                                    // removed; otherwise that tag is added.
                                    if (pinned)
                                        FavoritesDB.getInstance(a).removeRecFromSpecificTags(savable,
                                                tags, true);
                                    else
                                        FavoritesDB.getInstance(a).addTagsToDB(savable, tags, true);

                                    favsOnlyFrag.update(false);
                                }

                                break;

                            case 1: // tag
                            TagDialogView tagDialogView = new TagDialogView(a, fmr);
                            // The handler runs when the tag dialog sends its message, and it
                            // refreshes the favorites list so the tag changes show up.
                            tagDialogView.show(a, new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (favsFrag != null)
                                        ((FavoritesOnlyFragment)favsFrag).update(false);

                                    return false;
                                }
                            }));

                            break;

                            case 2: // remove
                            // The savable is deleted and then detached from every tag, so no tag
                            // keeps pointing at a removed item.
                            FavoritesDB.getInstance(a).removeSavable(savable);
                            FavoritesDB.getInstance(a).removeRecFromAllTags(savable);

                            favsOnlyFrag.update(false);
                        }
                    }
                }
            });
            builder.create().show();
        }
    }

    public void notifyNotesChanged() {

    }

    /** Handle a request from a fragment to change/refresh the data.
     */
    public void notifyFavoritesChanged() {
        // Has no effect until the favorites page has been instantiated.
        if (favsFrag != null)
            ((FavoritesOnlyFragment)favsFrag).notifyRecyclerViewDataChanged();
    }

    @Override
    public void onRefreshed() {

    }

    /**
     * Each call makes a new fragment and replaces whatever is in the right pane. There is no back
     * stack entry, so back does not return to the previous detail.
     */
    private void setUpFragOnTheRight(CurFragType type, Bundle args) {
        switch (type) {
            case rf:
                fragOnTheRight = RecordFrag.newInstance();
                className = RecordFrag.class.getName();
                break;

            case mrf:
                fragOnTheRight = new MedlResultsFrag();
                className = MedlResultsFrag.class.getName();
                break;

            case mcf:
                fragOnTheRight = new MedlCitationFrag();
                className = MedlCitationFrag.class.getName();
                break;
        }

        // The enum has exactly three values and each case assigns a fragment, so this check only
        // guards against an unexpected value.
        if (fragOnTheRight != null) {
            fragOnTheRight.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.record_layout,
                    fragOnTheRight, className)
                    .commit();
        }
    }

    /* These deal with the contextual menus: the actions are passed on to the fragment currently
     * shown on the right.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Record fragments build their own contextual menu. Citation fragments get the menu built
        // here, and for any other right-hand fragment the system menu is left unchanged.
        if (RecordFrag.class.getName().equals(className))
            ((RecordFrag)fragOnTheRight).actionModeStarted(this, mode);
        else if (MedlCitationFrag.class.getName().equals(className)) {
            Menu menu = mode.getMenu();

            // Removes the default items so that only the record actions remain.
            if (menu != null) {
             // Clear what we had
                menu.clear();
            }

            // The menu is filled only once per action mode, and onActionModeFinished clears the
            // guard for the next mode.
            if (curActionMode == null) {
                curActionMode = mode;

                boolean hasNotes = UBActivity.hasNotesResource(this);
                boolean hasFTS = UBActivity.hasFulltextSearch();

                MenuInflater inflater = new MenuInflater(this);
                inflater.inflate(R.menu.rec_view_action, menu);

             // Always disable Glimpse
                menu.findItem(R.id.action_glimpse).setVisible(false);

             // Notes
                menu.findItem(R.id.action_note).setVisible(hasNotes);
                menu.findItem(R.id.action_fts).setVisible(hasFTS);

             /* If the current MedlineCategory indicates that Medline is enabled, show the
              * medlinesearch action.
              */
                menu.findItem(R.id.action_medlsearch).setVisible(new MedlineCategory(
                        this).getMedlineEnabled());
            }
        }

        super.onActionModeStarted(mode);
    }

    public void onContextualMenuItemClicked(MenuItem item) {
        if (fragOnTheRight != null) {
            if (fragOnTheRight instanceof MedlCitationFrag)
                ((MedlCitationFrag)fragOnTheRight).onContextualMenuItemClicked(item);
            else if (fragOnTheRight instanceof RecordFrag)
                ((RecordFrag)fragOnTheRight).onContextualMenuItemClicked(item);
        }

        // The action mode is finished 50 ms later, so the fragment handles the item before the
        // contextual menu closes.
        new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (curActionMode != null)
                    curActionMode.finish();

                return false;
            }
        }).sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing the reference lets the next citation action mode build its menu again.
        curActionMode = null;

        super.onActionModeFinished(mode);
    }

    public void refreshRecents() {
        /* Only update this if the current tab isn't the recents
         */
        if (recentsFrag != null && viewPager != null && getSavedItemType(viewPager.getCurrentItem(),
                notesEnabled) != SavedItemActivity.SavedItemType.recent)
            ((RecentsOnlyFragment)recentsFrag).update(true);
    }

    /** This is utilized to signal which fragment (RecordFrag, MedlCitationFrag, or MedlResultsFrag)
     * we want to display.
     */
    private enum CurFragType {
        /**
         * rf is RecordFrag, mrf is MedlResultsFrag and mcf is MedlCitationFrag, as chosen in
         * setUpFragOnTheRight.
         */
        rf, mrf, mcf
    };
}
