/*
 * Shows the saved favourites as a RecyclerView list of rows. Each row is either a section header
 * or one saved favourite. Favourites are loaded from FavoritesDB together with a tag-to-records
 * map and a record-to-tags map. Record favourites whose record is no longer present are then
 * dropped. updateFavoriteAdapterItems turns the rest into rows according to the current filter
 * type, tag and search string. Every filter, search or data change goes through that rebuild,
 * which ends in notifyDataSetChanged. The view holder binds each row and reports clicks to the
 * registered listener. When selection is enabled, it also tracks one selected position.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.record.SavableContract.SavableType;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps two lists: favMedRecords holds every loaded favourite, and favoriteAdapterItems holds the
 * rows actually shown. Filtering and header rows make their sizes differ, which is why
 * getItemCount and getUnfilteredItemCount can return different numbers.
 */
public class FavoritesOnlyAdapter extends SavedItemAdapter
{
    /**
     * Passed to FavoritesDB, PropsLoader, category lookups and icon loading, so each of those
     * reads from this activity.
     */
    private Activity act;
    /**
     * Starts as the saved sticky filter and changes only through the setFilterType overloads.
     */
    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    /**
     * Replaced on each refreshFromDB. The ALL_DATE, ALL_NAME and default branches sort it in
     * place, so its order depends on the last filter used.
     */
    private ArrayList<FavMedRecord> favMedRecords;
    /**
     * Cleared and refilled on every rebuild; the same list instance is kept, so adapter positions
     * always index into it.
     */
    private ArrayList<FavoriteAdapterItem> favoriteAdapterItems;
    /**
     * Stored trimmed and lower-cased; an empty string means no search. It is matched as a
     * substring of lower-cased titles, and only the ALL_DATE and ALL_NAME branches use it.
     */
    private String searchString;
    /**
     * Row click handlers call this listener directly, so it must be set before any row is tapped.
     */
    private OnSavedItemClickListener clickListener;
    private Map<String, List<FavMedRecord>> tagRecords; // Map of tag to list of FavMedRecords that have the tag
    /**
     * The view holder looks up each bound record here to show its tags.
     */
    private Map<FavMedRecord, List<String>> recordTags; // Map of FavMedRecord to tags
    /**
     * Holds a tag name only while filterType is TAGS; every other filter resets it to "".
     */
    private String filterTag; // Used to keep track of selected filter tag

    // Comparator for favMedRecords sorted by date
    private Comparator<FavMedRecord> fmrDateComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord fmr1, FavMedRecord fmr2)
        {
            return fmr1.compareDateTo(fmr2);
        }
    };

    // Comparator for search favMedRecords by number of updates, then by date
    private Comparator<FavMedRecord> fmrSearchComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord s1, FavMedRecord s2)
        {
            if (s1.getSavableType() == SavableContract.SavableType.search &&
                    s2.getSavableType() == SavableContract.SavableType.search)
            {
                int s1UpdateHitsCount = s1.getUpdatedCount();
                int s2UpdateHitsCount = s2.getUpdatedCount();

                if (s1UpdateHitsCount != s2UpdateHitsCount) {
                    return s2UpdateHitsCount - s1UpdateHitsCount;
                } else {
                    return s1.compareDateTo(s2);
                }
            } else
            {
                throw new IllegalArgumentException("Invalid FavMedRecord Savable for search comparator");
            }
        }
    };

    // Comparator for favMedRecords sorted by category name, then by the records themselves
    private Comparator<FavMedRecord> fmrNameComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord fmr1, FavMedRecord fmr2)
        {
            Category cat1 = fmr1.getCategory(act);
            Category cat2 = fmr2.getCategory(act);

            int compare = 0;
            if (cat1 != null && cat2 != null)
            {
                String cat1Name = cat1.getName();
                String cat2Name = cat2.getName();

                if (cat1Name != null && cat2Name != null)
                {
                    compare = cat1.getName().compareTo(cat2.getName());
                }
            }
            if (compare == 0) {
                compare = fmr1.compareTo(fmr2);
            }
            return compare;
        }
    };

    // Comparator for favMedRecords using their natural order
    private Comparator<FavMedRecord> fmrNameComparatorForPrimeStandalone = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord fmr1, FavMedRecord fmr2)
        {
            return fmr1.compareTo(fmr2);
        }
    };

    // Items can only be selected in tab mode.
    private boolean areItemsXSelectable = UBActivity.getTabMode();
    /**
     * -1 means no row is selected.
     */
    private int selectedItem = -1;

    /**
     * Fields must be set before refreshFromDB runs, because its rebuild clears
     * favoriteAdapterItems, switches on filterType and calls isEmpty on searchString.
     */
    public FavoritesOnlyAdapter(Activity a)
    {
        PropsLoader p = PropsLoader.getProperties(a);

        act = a;
        favoriteAdapterItems = new ArrayList<>();
        filterType = p.getFavoritesStickyFilter();
        favMedRecords = new ArrayList<>();
        tagRecords = new HashMap<>();
        recordTags = new HashMap<>();
        // Must not be null: the rebuild calls isEmpty on it for ALL_DATE and ALL_NAME.
        searchString = "";
        filterTag = "";

        refreshFromDB(); // Retrieve the favMedRecords from the favoritesDB

        // Registered with the class name as its key. A profile change only redraws the existing
        // rows; it neither reloads from the DB nor rebuilds the row list.
        ForuProfile.getInstance(act).addListener(FavoritesOnlyAdapter.class.getName(), new ForuProfile.ForuProfileChangedListener()
        {
            @Override
            public void onForuProfileChanged(int oldProfileCode, int newProfileCode)
            {
                FavoritesOnlyAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setOnFavoriteItemClickListener(OnSavedItemClickListener listenerCallback) {
        clickListener = listenerCallback;
    }

    /**
     * Record favourites show their category icon and hide the badge and subtext. Medline savables
     * show a search or citation icon with its subtext. For a search, the badge is hidden first and
     * is handed to BadgePropsLoader with the update count only while the search has not been
     * clicked this session. If getRecord and getMedlineSavable are both null, the views keep
     * whatever state they already had.
     */
    private void setListItemIcon(Activity a, FavMedRecord favMedRecord, FavoritesOnlyViewHolder viewHolder)
    {
        Record lr = favMedRecord.getRecord();
        MedlineDBSavable mds = favMedRecord.getMedlineSavable();
        ImageView imageView = viewHolder.itemView.findViewById(R.id.record_list_item_iv);
        TextView iconBadge = viewHolder.itemView.findViewById(R.id.badge_feed);
        TextView subTextView = viewHolder.itemView.findViewById(R.id.record_subtext);
        if (lr != null)
        {
            iconBadge.setVisibility(View.GONE);
            subTextView.setVisibility(View.GONE);
            Category cat = lr.getCategory(a);
            CatImageCache.getCatImageCache().getCatIcon(a, cat, imageView, false);
        } else if (mds != null)
        {
            TextView feedBadge = viewHolder.itemView.findViewById(R.id.badge_feed);
            subTextView.setVisibility(View.VISIBLE);
            if (mds.getSavableType() == SavableContract.SavableType.search)
            {
                imageView.setImageResource(R.drawable.medl_favs_search_icon);
                feedBadge.setVisibility(View.GONE);
                // Keyed by the record's toString; onClick marks the same key, so the badge stops
                // being applied once the row is tapped.
                if (!hasClickedOnThisSession(favMedRecord.toString()))
                {
                    BadgePropsLoader bProps = BadgePropsLoader.getProperties(a);
                    bProps.applyBadgeSearchFeed(feedBadge, favMedRecord.getUpdatedCount());
                }

                subTextView.setText(R.string.medl_search_subtext);
            } else {
                feedBadge.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.medl_favs_citation_icon);
                subTextView.setText(R.string.medl_citation_subtext);
            }
        }
    }

    /**
     * A null list gives an empty result; each record becomes one non-header row, in the list's
     * order.
     */
    private static List<FavoriteAdapterItem> convertFavMedRecordsToFavAdapterItems(List<FavMedRecord> list) {
        List<FavoriteAdapterItem> favAdapterItems = new ArrayList<FavoriteAdapterItem>();
        if (list != null) {
            for (FavMedRecord favMedRecord : list) {
                favAdapterItems.add(new FavoriteAdapterItem(favMedRecord));
            }
        }
        return favAdapterItems;
    }

    /**
     * No tag name is passed, so a TAGS type given here leaves the filter as it was, although the
     * list is still rebuilt.
     */
    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType type)
    {
        setFilterType(type, null);
    }

    /**
     * A null or empty tag name leaves the current filter in place.
     */
    public void setFilterTag(String tagName) {
        setFilterType(FavoritesFilterRecyclerAdapter.FilterType.TAGS, tagName);
    }

    /**
     * Any non-tag filter clears filterTag, and any filter other than ALL_DATE also clears the
     * search, so a search survives only in the ALL_DATE view. ALL_DATE, ALL_GROUP and ALL_NAME are
     * saved as the sticky filter, but only when no search is active. For example,
     * setSearchString("x") keeps "x" under ALL_DATE and skips saving it.
     */
    private void setFilterType(FavoritesFilterRecyclerAdapter.FilterType type, String tagName)
    {
        if (type == FavoritesFilterRecyclerAdapter.FilterType.TAGS) {
            if (tagName != null && !tagName.isEmpty()) {
                filterType = type;
                filterTag = tagName;
            }
        } else {
            filterType = type;
            filterTag = "";
            if (filterType != FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE)
                searchString = ""; // Reset to empty search string for the next search user wants to run
        }
        if (searchString == null || searchString.isEmpty()) // Only persist the sticky filter when not searching
        {
            if (filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE ||
                    filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP ||
                    filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_NAME)
            {
                PropsLoader p = PropsLoader.getProperties(act);
                p.setFavoritesStickyFilter(filterType, act);
            }
        }
        updateFavoriteAdapterItems(); // Update the ArrayList before notifying the adapter to make changes in the UI
    }

    /**
     * Input " Heart " is stored as "heart" and matched against lower-cased titles. It then forces
     * ALL_DATE, the one non-tag filter that keeps the search. Text that is empty after trimming
     * ends the search, and that ALL_DATE is then saved. ss must not be null.
     */
    public void setSearchString(String ss)
    {
        searchString = ss.trim().toLowerCase();
        setFilterType(FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE);
    }

    /**
     * Reloads the DB and takes its list, then prunes absent records, then takes fresh tag maps
     * before rebuilding. Pruning therefore happens before any row is built.
     */
    public void refreshFromDB()
    {
        Log.i("SyncFavs", "favs and medline model db refreshing");
        FavoritesDB.getInstance(act).refresh(); // Refresh
        favMedRecords = FavoritesDB.getInstance(act).getList();
        removeFavsOfAbsentRecords(act);

        tagRecords = FavoritesDB.getInstance(act).getTagRecords();
        recordTags = FavoritesDB.getInstance(act).getRecordTags();

        // Update the ArrayList before notifying the adapter to make changes in the UI
        updateFavoriteAdapterItems();
    }

    /**
     * Removals are collected first and applied afterwards, because removing from favMedRecords
     * inside its own for-each loop would throw ConcurrentModificationException.
     */
    private void removeFavsOfAbsentRecords(Context c)
    {
        ArrayList<FavMedRecord> removals = new ArrayList<>();
        for (FavMedRecord fmr : favMedRecords)
        {
            Record r = fmr.getRecord();
            if (r != null) // it's a record, might be absent
            {
                // A record favourite is kept only while the record is where it is read from.
                // Favourites with no record are never removed here.
                if (!r.isPresent(c)) // record not there, delete the fav
                {
                    removals.add(fmr);
                }
            }
        }
        for (FavMedRecord fmr: removals)
        {
            if (fmr.getRecord() != null)
            {
                favMedRecords.remove(fmr);
            }
        }
    }

    /**
     * Rebuilds every row from scratch for the current filterType. Pinned records come from
     * tagRecords under the key "pin" and are sorted in place by date. Example: ALL_DATE, no
     * search, five favourites, two of them pinned. The rows are PINS header, two pins, BY DATE
     * header, three others: seven rows.
     */
    private void updateFavoriteAdapterItems() {
        favoriteAdapterItems.clear();
        // The search, citation and record headers take their titles from the SavableType display
        // strings; the other three use fixed text.
        FavoriteAdapterItem srSectionHeader = new FavoriteAdapterItem(SavableType.search.getDisplayString());
        FavoriteAdapterItem ctSectionHeader = new FavoriteAdapterItem(SavableType.citation.getDisplayString());
        FavoriteAdapterItem rtSectionHeader = new FavoriteAdapterItem(SavableType.record.getDisplayString());
        FavoriteAdapterItem pinsSectionHeader = new FavoriteAdapterItem("PINS");
        FavoriteAdapterItem dateSectionHeader = new FavoriteAdapterItem("BY DATE");
        FavoriteAdapterItem nameSectionHeader = new FavoriteAdapterItem("BY NAME");

        List<FavMedRecord> pinnedFavMedRecords = tagRecords.get("pin");
        if (pinnedFavMedRecords != null) {
            Collections.sort(pinnedFavMedRecords, fmrDateComparator);
        }

        // Medline apps compare the records directly; other apps compare category names first.

        Comparator fmrNameSortingComparator = UBActivity.isMedlApp(act) ? fmrNameComparatorForPrimeStandalone : fmrNameComparator;

        // Pins come first. The unpinned favourites are then split by savable type, and each group
        // gets a header only when non-empty, in the order searches, citations, records. Searches
        // sort by update count, citations by natural order, and records by the chosen name
        // comparator.
        if (filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP)
        {
            List<FavMedRecord> allFavMedRecords = getFavMedRecordsWithoutPinnedFavs(favMedRecords);

            // Add pins first
            if (pinnedFavMedRecords != null && pinnedFavMedRecords.size() > 0) {
                favoriteAdapterItems.add(pinsSectionHeader);
                favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinnedFavMedRecords));
            }

            // Group them into buckets
            Map<SavableContract.SavableType, List<FavMedRecord>> bucket = new HashMap<>();
            bucket.put(SavableType.record, new ArrayList<FavMedRecord>());
            bucket.put(SavableType.citation, new ArrayList<FavMedRecord>());
            bucket.put(SavableType.search, new ArrayList<FavMedRecord>());
            for (FavMedRecord record : allFavMedRecords) {
                bucket.get(record.getSavableType()).add(record);
            }

            // Add the buckets in order: searches, citations, records
            List<FavMedRecord> searches = bucket.get(SavableType.search);
            if (searches.size() > 0) {
                favoriteAdapterItems.add(srSectionHeader);
                Collections.sort(searches, fmrSearchComparator);
                for (FavMedRecord search: searches) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(search));
                }
            }

            List<FavMedRecord> citations = bucket.get(SavableType.citation);
            if (citations.size() > 0) {
                favoriteAdapterItems.add(ctSectionHeader);
                Collections.sort(citations);
                for (FavMedRecord citation: citations) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(citation));
                }
            }

            List<FavMedRecord> records = bucket.get(SavableType.record);
            if (records.size() > 0) {
                favoriteAdapterItems.add(rtSectionHeader);
                Collections.sort(records, fmrNameSortingComparator);
                for (FavMedRecord record: records) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(record));
                }
            }
        } else
        {
            // Outside ALL_GROUP, the only header rows come from the pins block of ALL_DATE and
            // ALL_NAME.
            switch (filterType)
            {
                case ALL_DATE:
                {
                    // With a search active, pins get no section of their own and every matching
                    // favourite is listed in date order. For example, "card" matches the title
                    // "Cardiology notes" because both sides are lower case.
                    Collections.sort(favMedRecords, fmrDateComparator);
                    if (!searchString.isEmpty()) // Search
                    {
                        for (FavMedRecord fmr: favMedRecords)
                        {
                            if (fmr.getTitle().toLowerCase().contains(searchString))
                                favoriteAdapterItems.add(new FavoriteAdapterItem(fmr));
                        }
                    } else {
                        if (pinnedFavMedRecords != null && pinnedFavMedRecords.size() > 0) {
                            // Add header section of PINS
                            favoriteAdapterItems.add(pinsSectionHeader);
                            // Add all the pins before adding others
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinnedFavMedRecords));
                            // Add other items below pins
                            List<FavMedRecord> allFavMedRecords = getFavMedRecordsWithoutPinnedFavs(favMedRecords);
                            favoriteAdapterItems.add(dateSectionHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(allFavMedRecords));
                        } else {
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedRecords));
                        }
                    }

                    break;
                }
                case ALL_NAME:
                {
                    // Same steps as ALL_DATE, but ordered by the name comparator and with a BY
                    // NAME header below the pins.
                    Collections.sort(favMedRecords, fmrNameSortingComparator);
                    if (!searchString.isEmpty()) // Search
                    {
                        for (FavMedRecord fmr: favMedRecords)
                        {
                            if (fmr.getTitle().toLowerCase().contains(searchString))
                                favoriteAdapterItems.add(new FavoriteAdapterItem(fmr));
                        }
                    } else {
                        if (pinnedFavMedRecords != null && pinnedFavMedRecords.size() > 0) {
                            // Add header section of PINS
                            favoriteAdapterItems.add(pinsSectionHeader);
                            // Add all the pins before adding others
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinnedFavMedRecords));
                            // Add other items below pins
                            List<FavMedRecord> allFavMedRecords = getFavMedRecordsWithoutPinnedFavs(favMedRecords);
                            favoriteAdapterItems.add(nameSectionHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(allFavMedRecords));
                        } else {
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedRecords));
                        }
                    }

                    break;
                }
                // Filters into a new list, so favMedRecords keeps its order; the same holds for
                // CITATIONS and SEARCHES.
                case RECORDS:
                {
                    List<FavMedRecord> records = new ArrayList<>();
                    for (FavMedRecord record: favMedRecords) {
                        if (record.getSavableType() == SavableType.record) {
                            records.add(record);
                        }
                    }
                    Collections.sort(records, fmrNameSortingComparator);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(records));
                    break;
                }
                case CITATIONS:
                {
                    List<FavMedRecord> citations = new ArrayList<>();
                    for (FavMedRecord citation: favMedRecords) {
                        if (citation.getSavableType() == SavableType.citation) {
                            citations.add(citation);
                        }
                    }
                    Collections.sort(citations);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(citations));
                    break;
                }
                case SEARCHES:
                {
                    List<FavMedRecord> searches = new ArrayList<>();
                    for (FavMedRecord search: favMedRecords) {
                        if (search.getSavableType() == SavableType.search) {
                            searches.add(search);
                        }
                    }
                    Collections.sort(searches, fmrSearchComparator);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(searches));
                    break;
                }
                // Pins only, already in date order, with no header; no rows at all when no "pin"
                // tag exists.
                case PINS:
                {
                    if (pinnedFavMedRecords != null) {
                        favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinnedFavMedRecords));
                    }
                    break;
                }
                case TAGS:
                {
                    // Add all FavMedRecord tagged with the tag
                    List<FavMedRecord> list = new ArrayList<>();
                    // The tag's list is copied before sorting, so tagRecords keeps its own order.
                    // An unknown or empty tag leaves the list empty.
                    if (filterTag != null && !filterTag.isEmpty() && tagRecords.get(filterTag) != null) {
                        list = new ArrayList<>(tagRecords.get(filterTag));
                    }
                    Collections.sort(list, fmrDateComparator);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(list));
                    break;
                }
                // Reached for any filter type not handled above, and shows every favourite by
                // date.
                default:
                {
                    Collections.sort(favMedRecords, fmrDateComparator);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedRecords));
                    break;
                }
            }
        }

        // The whole data set is reported changed, because rows and headers may be added, removed
        // or reordered anywhere.
        notifyDataSetChanged();
    }

    /**
     * Returns a List of FavMedRecords without the records tagged as "pin"
     *
     * @param allFavMedRecords List of all FavMedRecords
     *
     * @return List of FavMedRecords without the "pin" records
     */
    private List<FavMedRecord> getFavMedRecordsWithoutPinnedFavs(
            List<FavMedRecord> allFavMedRecords) {
        // Works on a copy so the caller's list is untouched; removeAll drops records by
        // FavMedRecord.equals.
        List<FavMedRecord> allFavMedRecordsWithoutPins = new ArrayList<>(allFavMedRecords);
        List<FavMedRecord> pinnedFavMedRecords = tagRecords.get("pin");
        if (pinnedFavMedRecords != null) {
            allFavMedRecordsWithoutPins.removeAll(pinnedFavMedRecords);
        }
        return allFavMedRecordsWithoutPins;
    }

    /**
     * position must lie between 0 and getItemCount() - 1, or List.get throws
     * IndexOutOfBoundsException.
     */
    private FavoriteAdapterItem getItem(int position) {
        return favoriteAdapterItems.get(position);
    }

    /**
     * Read straight from the DB rather than from the cached tag maps.
     */
    public ArrayList<String> getAllTags()
    {
        return FavoritesDB.getInstance(act).getAllTags();
    }

    // START Implementation of RecyclerView.Adapter methods

    @Override
    public FavoritesOnlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves header and record rows whatever viewType is; updateUI shows one part
        // and hides the other. attachToRoot is false because RecyclerView attaches the view
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_list_item_rl, parent, false);
        return new FavoritesOnlyViewHolder(view);
    }

    /**
     * New listeners are created on every bind, each capturing this row's item and bind-time
     * position.
     */
    @Override
    public void onBindViewHolder(SavedItemViewHolder holder, int position) {
        final FavoriteAdapterItem favoriteAdapterItem = getItem(position);
        holder.updateUI(favoriteAdapterItem, position);

        // Highlight the selected item when items are selectable
        if (areItemsXSelectable) {
            // Only called when selection is enabled, so row backgrounds are left alone otherwise.
            holder.setSelected(selectedItem == position);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FavMedRecord favMedRecord = favoriteAdapterItem.favMedRecord;
                if (favMedRecord != null) {
                    // Marked before the listener runs, so the next bind of this row skips the
                    // search badge.
                    setClickedOnThisSession(favMedRecord.toString());
                    clickListener.onSavedItemClick(favMedRecord);
                }
                // Tapping the already selected row does nothing here. Otherwise two
                // notifyItemChanged calls redraw the old row unselected and the new row selected,
                // without a full refresh.
                if (areItemsXSelectable && selectedItem != position)
                {
                    if (selectedItem > -1)
                    {
                        notifyItemChanged(selectedItem);  // Deselect old list item
                    }
                    selectedItem = position;
                    notifyItemChanged(selectedItem); // Select new list item
                }
            }
        }); // OnClick

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                FavMedRecord favMedRecord = favoriteAdapterItem.favMedRecord;
                if (favMedRecord != null) {
                    clickListener.onSavedItemLongClick(favMedRecord);
                }
                // Returning true consumes the long press.
                return true;
            }
        }); // OnLongClick
    }

    @Override
    public int getItemCount() {
        return favoriteAdapterItems.size();
    }

    /**
     * Returns total count of Saved items (search, citation, record) without any filtering
     */
    @Override
    public int getUnfilteredItemCount() {
        // Counts the favourites left after pruning, pins included, whatever the filter or search.
        return favMedRecords.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for headers and 1 for favourite rows, taken from FavoriteAdapterItem.
        return getItem(position).getItemViewType();
    }

    public void resetSelection()
    {
        // Redrawn while the old index is still stored, so that row loses its highlight before the
        // index is cleared.
        notifyItemChanged(selectedItem); // Deselect old list item
        selectedItem = -1;
    }

    // Start RecyclerView.ViewHolder implementation

    public class FavoritesOnlyViewHolder extends SavedItemViewHolder
    {
        private RelativeLayout favListItemRL;
        private TextView favTitleTextView;
        private TextView tagTextView;
        private RelativeLayout sectionHeaderLayout;
        private RelativeLayout recordItemLayout;
        private TextView sectionHeaderTextView;

        /**
         * The layout's root view must be a RelativeLayout, because it is cast here to receive the
         * selection background.
         */
        public FavoritesOnlyViewHolder(View view) {
            super(view);
            favListItemRL = (RelativeLayout) view;
            favTitleTextView = (TextView) view.findViewById(R.id.record_list_item_tv);
            tagTextView = (TextView) view.findViewById(R.id.tags_tv);
            sectionHeaderLayout = view.findViewById(R.id.section_header_rl);
            recordItemLayout = view.findViewById(R.id.record_item_content_rl);
            sectionHeaderTextView = view.findViewById(R.id.section_header_tv);
        }

        @Override
        public void setSelected(boolean selected) {
            // Selected rows get the pressed drawable and all others the normal one.
            favListItemRL.setBackgroundResource(selected ? R.drawable.color_lv_pressed
                    : R.drawable.color_lv_normal);
        }

        /**
         * Objects that are not FavoriteAdapterItem are ignored. Holders are recycled, so each
         * branch resets what the other branch may have set. A favourite row gets the divider tag
         * only when the next row is also a favourite. For rows [header, A, B, header, C], A gets a
         * divider, but B and C do not.
         */
        @Override
        public void updateUI(Object object, int position) {
            if (!(object instanceof FavoriteAdapterItem)) {
                return;
            }
            FavoriteAdapterItem favoriteAdapterItem = (FavoriteAdapterItem) object;
            // Configure the view for this position
            if (favoriteAdapterItem.isHeader()) {
                sectionHeaderLayout.setVisibility(View.VISIBLE);
                itemView.setClickable(false);
                sectionHeaderLayout.setClickable(false); // This will prevent RecyclerView's item click listener from being called for clicks on the section header
                recordItemLayout.setVisibility(View.GONE);

                // reset other item
                favTitleTextView.setText("");
                // The text is cleared so a holder reused from a favourite row does not keep its
                // old title or tags.
                tagTextView.setText("");

                sectionHeaderTextView.setText(favoriteAdapterItem.headerTitle);
                itemView.setTag(R.id.line_item_divider, null);
            } else {
                sectionHeaderLayout.setVisibility(View.GONE);
                itemView.setClickable(true);
                recordItemLayout.setVisibility(View.VISIBLE);
                FavMedRecord fmr = favoriteAdapterItem.favMedRecord;
                if (fmr != null) {
                    setListItemIcon(act, fmr, this);
                    favTitleTextView.setText(fmr.getTitle());
                    // Tags are joined with spaces, so ["pin","work"] shows as "pin work"; an empty
                    // result hides the view.
                    String tagsString = TextUtils.join(" ", recordTags.get(fmr));
                    if (tagsString.length() > 0) {
                        tagTextView.setVisibility(View.VISIBLE);
                        tagTextView.setText(tagsString);
                    } else {
                        tagTextView.setVisibility(View.GONE);
                    }

                    // Cleared before the check below, so a recycled holder does not keep a divider
                    // from its previous row.
                    itemView.setTag(R.id.line_item_divider, null);

                    int nextPosition = position+1;
                    if (nextPosition < getItemCount()) {
                        FavoriteAdapterItem nextAdapterItem = getItem(nextPosition);
                        if (nextAdapterItem != null) {
                            int nextItemViewType = nextAdapterItem.getItemViewType();
                            if (nextItemViewType == FavoriteAdapterItem.FAVORITE_ITEM_VIEW_TYPE) {
                                itemView.setTag(R.id.line_item_divider, true);
                            }
                        }
                    }
                }
            }
        }
    } // FavoritesOnlyViewHolder

    // End RecyclerView.ViewHolder implementation

    static class FavoriteAdapterItem {
        public static final int BOTTOM_DIVIDER_KEY = 0;

        /**
         * These are the values getItemViewType returns for headers and favourite rows.
         */
        public static int HEADER_VIEW_TYPE = 0;
        public static int FAVORITE_ITEM_VIEW_TYPE = 1;

        /**
         * Set by the constructor used: the String one makes a header, the FavMedRecord one makes a
         * favourite row.
         */
        boolean isHeader;
        String headerTitle;

        FavMedRecord favMedRecord;

        public int getItemViewType() {
            return (isHeader()) ? HEADER_VIEW_TYPE : FAVORITE_ITEM_VIEW_TYPE;
        }

        public FavoriteAdapterItem(String headerTitle) {
            isHeader = true;
            this.headerTitle = headerTitle;
        }

        public FavoriteAdapterItem(FavMedRecord f) {
            isHeader = false;
            favMedRecord = f;
        }

        public boolean isHeader() {
            return isHeader;
        }

        /**
         * Headers are compared by title and favourite rows by their record's equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof FavoriteAdapterItem)) {
                return false;
            }
            FavoriteAdapterItem other = ((FavoriteAdapterItem) obj);
            if (isHeader && !other.isHeader) {
                return false;
            }
            if (isHeader) {
                return headerTitle.equals(other.headerTitle);
            } else {
                return favMedRecord.equals(other.favMedRecord);
            }
        }
    }
}
