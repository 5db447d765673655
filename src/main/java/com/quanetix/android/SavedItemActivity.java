package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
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
import com.quanetix.android.view.FavsAndHistoryMiniView;

import java.util.ArrayList;

/**
 * The saved items on phones: favorites, notes (when the account has notes) and recent items, one
 * tab each, opened on the tab the intent's SAVED_ITEM_TYPE_ARG names (a SavedItemType). A tap
 * opens the item in its own screen; holding a favorite offers pin, tag and remove, holding a note
 * offers its removal. The static handlers serve the tablet home's saved-items panel too.
 */
public class SavedItemActivity extends UBActivity implements SavedItemFragmentListener,
        OnSavedItemClickListener, DataChangedListener {

    /** The saved-item lists, in tab order (notes is left out when the account has no notes). */
    public enum SavedItemType {
        /**
         * The declaration order is the tab order when notes are enabled.
         */
        favorites, notes, recent
    }

    /** The intent extra naming the tab to open: a SavedItemType (Serializable). */
    public static final String SAVED_ITEM_TYPE_ARG = "SAVED_ITEM_TYPE_ARG";

    private ViewPager viewPager;
    private Fragment favsFrag, notesFrag, recentsFrag;
    private boolean notesEnabled = true;
    private FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter = null;
    private String activeFavsTag = "";
    private NoteFilter activeNoteFilter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_item_activity_ll);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setElevation(0);
            ab.setTitle(R.string.saved_items_title);
        }

        SavedItemType openType = null;
        Bundle extras = getIntent().getExtras();
        // A missing or non-SavedItemType extra falls back to favorites.
        if (extras != null && extras.get(SAVED_ITEM_TYPE_ARG) instanceof SavedItemType)
            openType = (SavedItemType) extras.get(SAVED_ITEM_TYPE_ARG);
        if (openType == null)
            openType = SavedItemType.favorites;

        // notesEnabled is read once. The tab count and the position mapping both depend on it, so
        // it must not change while the pager lives.
        notesEnabled = hasNotesResource(this);
        recheckBlueNotesResource(this);
        // The favorites filter starts from the stored sticky filter; the tag starts empty.
        activeFavsFilter = PropsLoader.getProperties(this).getFavoritesStickyFilter();

        viewPager = findViewById(R.id.saved_item_vp);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The count must match getSavedItemType: 0..2 with notes, 0..1 without.
                return notesEnabled ? 3 : 2;
            }

            @Override
            public Fragment getItem(int position) {
                // getItem only creates fragments. The fields are set in instantiateItem so that
                // restored fragments are caught too.
                switch (getSavedItemType(position, notesEnabled)) {
                    case notes:
                        return NotesOnlyFragment.newInstance();
                    case recent:
                        return RecentsOnlyFragment.newInstance();
                    default:
                        return FavoritesOnlyFragment.newInstance();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // a fragment restored by the fragment manager comes back here, not from getItem
                Fragment f = (Fragment) super.instantiateItem(container, position);
                // Until a tab's fragment exists, its field stays null and the notify methods skip
                // it.
                switch (getSavedItemType(position, notesEnabled)) {
                    case notes:
                        notesFrag = f;
                        break;
                    case recent:
                        recentsFrag = f;
                        break;
                    default:
                        favsFrag = f;
                }
                return f;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (getSavedItemType(position, notesEnabled)) {
                    case notes:
                        return getString(R.string.category_notes);
                    case recent:
                        return getString(R.string.saved_items_recents);
                    default:
                        return getString(R.string.category_favorites);
                }
            }
        });
        TabLayout tl = findViewById(R.id.saved_item_frag_tl);
        tl.setupWithViewPager(viewPager);
        // Notes asked for without notes opens position 1, the recent items.
        viewPager.setCurrentItem(getPosition(openType, notesEnabled));
    }

    /** The list shown at a tab position. */
    public static SavedItemType getSavedItemType(int position, boolean notesEnabled) {
        // With notes the tabs are 0 favorites, 1 notes, 2 recent; without them, 0 favorites, 1
        // recent. Any other position gives favorites.
        if (position == 1)
            return notesEnabled ? SavedItemType.notes : SavedItemType.recent;
        if (position == 2 && notesEnabled)
            return SavedItemType.recent;
        return SavedItemType.favorites;
    }

    /** The tab position of a list (notes, when the account has none, opens the recent items). */
    public static int getPosition(SavedItemType type, boolean notesEnabled) {
        // This is the inverse of getSavedItemType, and the two must change together.
        switch (type) {
            case notes:
                return 1;
            case recent:
                return notesEnabled ? 2 : 1;
            default:
                return 0;
        }
    }

    private SavedItemType currentType() {
        return getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
    }

    // ===================
    // | filter popups   |
    // ===================

    private String getFilterFragmentTag() {
        // The recent tab has no filter popup.
        switch (currentType()) {
            case favorites:
                return FavoritesOnlyFilterFragment.class.getName();
            case notes:
                return NotesOnlyFilterFragment.class.getName();
            default:
                return null;
        }
    }

    @Override
    public void onFilterClick() {
        String tag = getFilterFragmentTag();
        FragmentManager fm = getSupportFragmentManager();
        // No popup opens on the recent tab, and no second one opens while one of this tab is
        // already shown.
        if (tag == null || fm.findFragmentByTag(tag) != null)
            return;
        // The popup receives the active filter, so it opens on the current choice.
        Fragment popup = currentType() == SavedItemType.favorites
                ? FavoritesOnlyFilterFragment.newInstance(activeFavsFilter, activeFavsTag)
                : NotesOnlyFilterFragment.newInstance(activeNoteFilter);
        // The popup is added to the back stack under its tag, so that closeFilterPopup can pop it
        // by that tag.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                        R.anim.slideupinfast, R.anim.slidedownoutfast)
                .add(R.id.saved_item_popup_fl, popup, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Applies a filter chosen in a popup and closes the popup.
     *
     * @param selected a NoteFilter or a FavoritesFilterRecyclerAdapter.FilterType
     * @param tagSelected the tag, for the favorites filter TAGS
     */
    public void handleFilterSelection(Object selected, String tagSelected) {
        // Any other selection only closes the popup.
        if (selected instanceof NoteFilter) {
            activeNoteFilter = (NoteFilter) selected;
            // The filter is kept even when the fragment is not up yet, so the next popup opens on
            // it.
            if (notesFrag != null)
                ((NotesOnlyFragment) notesFrag).setFilterType(activeNoteFilter);
        } else if (selected instanceof FavoritesFilterRecyclerAdapter.FilterType) {
            activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType) selected;
            activeFavsTag = tagSelected;
            if (favsFrag != null)
                ((FavoritesOnlyFragment) favsFrag).setFilterType(activeFavsFilter, activeFavsTag);
        }
        closeFilterPopup();
    }

    private boolean closeFilterPopup() {
        FragmentManager fm = getSupportFragmentManager();
        boolean open = false;
        // Both popup tags are checked. The result is true when either was open and has been
        // popped.
        for (String tag : new String[]{FavoritesOnlyFilterFragment.class.getName(), NotesOnlyFilterFragment.class.getName()}) {
            if (fm.findFragmentByTag(tag) != null) {
                fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                open = true;
            }
        }
        return open;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open popup first, and leaves the screen only when none is open.
        if (keyCode == KeyEvent.KEYCODE_BACK && closeFilterPopup())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back: it closes an open popup before closing the screen.
            if (!closeFilterPopup())
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ==================================
    // | the lists' requests and clicks |
    // ==================================

    @Override
    public void onSearched(String query) {
        // The search filters only the favorites list.
        if (favsFrag != null)
            ((FavoritesOnlyFragment) favsFrag).setSearchString(query);
    }

    @Override
    public void onRefreshed() {
        notifyNotesChanged();
        if (recentsFrag != null)
            ((RecentsOnlyFragment) recentsFrag).update(true);
    }

    @Override
    public void notifyNotesChanged() {
        if (notesFrag != null)
            ((NotesOnlyFragment) notesFrag).update(true);
    }

    @Override
    public void notifyFavoritesChanged() {
        if (favsFrag != null)
            ((FavoritesOnlyFragment) favsFrag).update(false);
    }

    @Override
    public void onSavedItemClick(SavedItem item) {
        openSavedItem(this, item);
    }

    @Override
    public void onSavedItemLongClick(SavedItem item) {
        // Holding a favorite on another tab, such as recent, does nothing.
        if (item instanceof Note) {
            showRemoveNoteDialog(this, (Note) item, new Runnable() {
                @Override
                public void run() {
                    notifyNotesChanged();
                }
            });
        } else if (item instanceof FavMedRecord && currentType() == SavedItemType.favorites) {
            showFavoriteOptionsDialog(this, (FavMedRecord) item, new Runnable() {
                @Override
                public void run() {
                    notifyFavoritesChanged();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every list reloads after any result, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data);
        // the item's screen may have changed favorites, notes or history
        notifyFavoritesChanged();
        notifyNotesChanged();
        if (recentsFrag != null)
            ((RecentsOnlyFragment) recentsFrag).update(true);
    }

    // ==========================================
    // | shared with the tablet saved-items UI  |
    // ==========================================

    /**
     * Opens a saved item in its screen: a note at its highlight in its record or citation, a
     * MEDLINE citation or search in the MEDLINE screens (a saved search with a feed as that feed),
     * a record in the record screen (the tablet one on tablets, the exam screen for an exam).
     */
    public static void openSavedItem(Activity activity, SavedItem item) {
        if (item instanceof Note) {
            Note note = (Note) item;
            // A note opens as its record or citation, anchored at its highlight: note 42 gets the
            // anchor "note-42".
            FavMedRecord fmr = note.toFavMedRec(activity);
            fmr.setAnchor("note-" + note.getDBID());
            item = fmr;
        }
        // Items of any other kind do nothing.
        if (!(item instanceof FavMedRecord))
            return;
        FavMedRecord fmr = (FavMedRecord) item;
        MedlineDBSavable savable = fmr.getMedlineSavable();
        if (savable != null) {
            MedlineCategory mc = new MedlineCategory(activity);
            // Only saved searches can have a feed. Without one, the savable itself opens.
            String feedUrl = savable instanceof SearchData
                    ? ForuProfile.getInstance(activity).getSavedSearchFeedUrl(activity, (SearchData) savable) : null;
            if (feedUrl != null)
                openMedlineActivity(activity, mc, savable, false, false, savable.getDisplayString(), null, feedUrl);
            else
                openMedlineActivity(activity, mc, savable);
        } else if (fmr.getRecord() != null) {
            Record r = fmr.getRecord();
            Intent intent = new Intent();
            // Type 2 is an exam, which opens the exam screen even on tablets.
            boolean isExam = r.getType(activity) == 2;
            intent.setClass(activity, isExam ? ExamActivity.class
                    : (getTabMode() ? IndexAndRecActivity.class : RecordActivity.class));
            intent.putExtra(IntentExtraField.record.name(), r);
            // The item's screen opens for a result, so a SavedItemActivity host reloads its lists
            // on return.
            activity.startActivityForResult(intent, 0);
        }
    }

    /** Pin or unpin (the tag "pin"), tag, or remove a favorite; afterChange runs after a change. */
    public static void showFavoriteOptionsDialog(final Activity activity, final FavMedRecord fmr, final Runnable afterChange) {
        // A favorite without a savable shows no dialog.
        final Savable savable = fmr == null ? null : fmr.getSavable();
        if (savable == null)
            return;
        final FavoritesDB fdb = FavoritesDB.getInstance(activity);
        // The pin state is read once, when the dialog is built, and decides both the first
        // choice's label and its action.
        final boolean pinned = fdb.getTagsForSavable(savable).contains("pin");
        String[] choices = {activity.getString(pinned ? R.string.favorite_unpin : R.string.favorite_pin),
                activity.getString(R.string.favorite_tag), activity.getString(R.string.favorite_remove)};
        new AlertDialog.Builder(activity)
                .setTitle(fmr.getTitle())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The values of which follow the choices array: 0 is pin or unpin, 1 is
                        // tag, and 2 is remove.
                        switch (which) {
                            case 0:
                                ArrayList<String> tags = new ArrayList<>();
                                tags.add("pin");
                                if (pinned)
                                    fdb.removeRecFromSpecificTags(savable, tags, true);
                                else
                                    fdb.addTagsToDB(savable, tags, true);
                                break;
                            case 1:
                                new TagDialogView(activity, fmr).show(activity, new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (afterChange != null)
                                            afterChange.run();
                                        return false;
                                    }
                                }));
                                // The tag choice returns early: afterChange runs from the tag
                                // dialog's handler instead, once that dialog messages.
                                return;
                            default:
                                // Removing a favorite drops the savable and all of its tags.
                                fdb.removeSavable(savable);
                                fdb.removeRecFromAllTags(savable);
                        }
                        if (afterChange != null)
                            afterChange.run();
                    }
                })
                .create().show();
    }

    /** Asks before removing a note; afterRemoval runs once it is removed. */
    public static void showRemoveNoteDialog(final Activity activity, final Note note, final Runnable afterRemoval) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle()
                        + activity.getString(R.string.remove_note_msg_2_default))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        com.quanetix.android.notes.NotesDB.getInstance(activity).removeNote(note);
                        if (afterRemoval != null)
                            afterRemoval.run();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * A handler that, for any message, asks whether to clear the recent items; once they are
     * cleared it redraws the mini view (when given) and messages done (when given).
     */
    public static Handler getClearHistoryDialogHandler(final UBActivity activity, final FavsAndHistoryMiniView miniView,
                                                       final Handler done) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each message shows a new dialog; the message's content is not read.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.clear_history_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HistoryDB.getInstance(activity).removeAll();
                                if (miniView != null)
                                    miniView.initialize(activity, null, true);
                                if (done != null)
                                    done.sendEmptyMessage(0);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();
                return true;
            }
        });
    }

    /**
     * A handler for a held favorite (msg.obj a FavMedRecord): offers pin, tag and remove, then
     * redraws the mini view (when given) and messages done (when given).
     */
    public static Handler getFavPopupDialogHandler(final UBActivity activity, final FavsAndHistoryMiniView miniView,
                                                   final Handler done) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages without a FavMedRecord are left unhandled, and no dialog shows.
                if (!(msg.obj instanceof FavMedRecord))
                    return false;
                showFavoriteOptionsDialog(activity, (FavMedRecord) msg.obj, new Runnable() {
                    @Override
                    public void run() {
                        if (miniView != null)
                            miniView.initialize(activity, null, true);
                        if (done != null)
                            done.sendEmptyMessage(0);
                    }
                });
                return true;
            }
        });
    }
}
