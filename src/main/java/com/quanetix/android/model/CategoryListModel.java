/*
 * Builds the ordered category list behind the main category screen and tracks each category's
 * download state. collectCats gathers the web, content, Medline, feed, journal and grasp
 * categories. initCats then adds the favorites, notes and history pseudo-categories and sorts
 * everything. processIndexNodes can replace a single downloaded content category with its index
 * nodes. catCodeToProgMap and catCodeClickableMap are filled by initCatDownloadStates, updated by
 * setUpdateProgress, and read by subclasses when they draw rows. refresh rebuilds the list and
 * notifies observers.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public abstract class CategoryListModel extends ListModel
{
	// zero-padded sort prefix, three digits wide
	private static final String format = String.format("%%0%dd", Integer.valueOf(3));

	protected ArrayList<Category> cats = new ArrayList<Category>();
	/**
	 * Maps a cat code to its download percentage (0 to 100); only cats that have a download status
	 * in CategoriesDB get an entry.
	 */
	protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer>();
	/**
	 * Maps a cat code to whether it can be tapped; getCatIsClickable treats a missing key as
	 * clickable.
	 */
	protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean>();
	protected UBActivity activity = null;
	/**
	 * Set only when processIndexNodes expands a single channel; rows use it to draw index node
	 * images.
	 */
	protected IndexManager im = null;
	protected boolean showingSingleChannelIndexNodes = false;

	public CategoryListModel(UBActivity myActivity)
	{
		activity = myActivity;
	}
 
	public void initCats()
	{
	    // The returned single cat code is handed straight to processIndexNodes, which may rewrite
	    // cats in place.
	    processIndexNodes(initCats(false, activity, cats));
	}

    // Returns single channel cat code if UB is in single channel mode, else -1.
    public static int initCats(
            final boolean skipUserCats,
            final UBActivity activity,
            final ArrayList<Category> cats)
    {
        // collectCats clears cats first, so every call rebuilds the list rather than appending to
        // it.
        int singleCatCode = collectCats(cats, activity);

        // explicit sort order of cats by name, taken from the SRT resource
        final HashMap<String, Integer> srtCats = new HashMap<>();

        ResourceRec srtResRec = ResourceDB.getResourceDB(activity).getResourceByType(activity, "SRT");

        if (srtResRec != null)
        {
            // The SRT extra is a '^'-separated list of names, each mapped to its index: "A^B"
            // gives A=0 and B=1. A repeated name keeps its last index.
            StringTokenizer st = new StringTokenizer(srtResRec.getExtra(), "^");
            int i = 0;

            while (st.hasMoreTokens())
            {
                String catName = st.nextToken();
                srtCats.put(catName, i++);
            }
        }

        // favorites and notes pseudo categories need to be added after collecting cats and sorted appropriately according to rules below
        if (!skipUserCats && cats.size() > 0)
        {
            // Favorites category always displayed when there is at least one category.
            FavoritesCategory favorites = new FavoritesCategory(activity);
            // Favorites is added only when something has already been collected.
            cats.add(favorites);
        }

        // notes.
        if (!skipUserCats && UBActivity.hasNotesResource(activity))
        {
            NotesCategory notes = new NotesCategory(activity);
            // Notes is checked after favorites, so notes alone still makes the size check for
            // history pass: with no collected cats and a notes resource, notes and history appear
            // but favorites does not.
            cats.add(notes);
        }

        // history.
        if (!skipUserCats && cats.size() > 0)
        {
            HistoryCategory history = new HistoryCategory(activity);
            cats.add(history);
        }

        // sort
        Collections.sort(cats, new Comparator<Category>()
        {
            @Override
            public int compare(Category c1, Category c2)
            {
                String s1 = c1.getName();
                String s2 = c2.getName();

                s1 = alterSortString(s1, c1);
                s2 = alterSortString(s2, c2);

                // Comparison runs on prefixed names, ignoring case. '*' sorts before digits and
                // letters, so favorites ("*0000") and notes ("*0001") come first, then SRT-listed
                // names. Unlisted names follow, and "zzzz" pushes history toward the end.
                return s1.compareToIgnoreCase(s2);
            }

            private String alterSortString(String displayName, Category cat)
            {
                boolean favorites = cat instanceof FavoritesCategory;
                boolean notes = cat instanceof NotesCategory;
                boolean history = cat instanceof HistoryCategory;

                if (favorites)
                {
                    return "*0000" + displayName;
                }
                else if (notes)
                {
                    return "*0001" + displayName;
                }
                else if (history)
                {
                    return "zzzz" + displayName;
                }
                else if (srtCats != null)
                {
                    Integer pos = srtCats.get(displayName);

                    if (pos != null)
                    {
                        // For example, "Drugs" at SRT index 2 sorts as "*002Drugs".
                        displayName = "*" + String.format(format, pos) + displayName;
                    }
                }

                return displayName;
            }
        });

        // This code comes from collectCats, before the pseudo-categories were added, so they never
        // affect single-channel detection.
        return singleCatCode;
    }

    // Returns true if at least one cat is still downloading/syncing.
    public boolean initCatDownloadStates()
	{
	    HashMap<Integer,Integer> catDownloadStatuses = new HashMap<>();
		// The fresh map fills the catToPosition argument, so the positions it collects are
		// discarded here; this model is passed so completed cats trigger its redraw.
		boolean catsStillDownloading = initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap,
		        catDownloadStatuses, this, null, cats);
		Log.i("jjjsync", "CategoryListModel.initCatDownloadStates, catsStillDownloading: " + catsStillDownloading);
		return catsStillDownloading;
	}

	// Returns true if at least one cat is still downloading/syncing.
	// Also checks catDownloadStatuses for finished cats and makes sure they are clickable.
	public static boolean initCatDownloadStates(
            final Activity activity,
            final HashMap<Integer, Integer> catCodeToProgMap,
            final HashMap<Integer, Boolean> catCodeClickableMap,
            final HashMap<Integer,Integer> catToPosition,
            final CategoryListModel model,
            final CatsHorizontalAdapter horiz,
            final ArrayList<Category> cats)
	{
	    CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);

		HashMap <Integer,Integer> catDownloadStatuses = catsDB.getCatDownloadStatuses(catCodeClickableMap);
		// Cleared so that only cats with a current status get a progress entry; the others fall
		// back to showing their icon.
		catCodeToProgMap.clear();
		boolean catsStillDownloading = false;

		// Counts every entry, content or not, so the recorded position equals the cat's index in
		// cats.
		int position = 0;

		for (Category o : cats)
		{
			if (!(o instanceof ContentCategory))
			{
				position++;
				continue;
			}

			ContentCategory cat = (ContentCategory)o;

			int catCode = cat.getCatCode();

			if (catDownloadStatuses.containsKey(catCode))
			{
				catToPosition.put(catCode, position);
				int downloadState = catDownloadStatuses.get(catCode).intValue();
                Log.i("jjj", "initCatDownloadStates() catCode: " + catCode + ", status: " + downloadState);

				// State 0 records 0% and marks a pending download. State 1 records 100% but, only
				// while the main activity is active, moves files out of the loading directory and
				// makes the cat clickable. State 2 records 100% and makes it clickable. Any other
				// state leaves no progress entry.
				switch (downloadState)
				{
				case 0:
                    // still downloading
                    catCodeToProgMap.put(catCode, 0);
                    catsStillDownloading = true;
                    break;

				case 1:
                    // download complete
                    catCodeToProgMap.put(catCode, 100);

                    if (MainActivity.activityIsActive)
                    {
                        // move from loading_dir
                        catsDB.moveFromLoadingDir(activity, "" + catCode);

                        catCodeClickableMap.put(catCode, true);
						// The model is notified in preference to the horizontal adapter; this
						// happens once per finished cat.
						if (model != null)
						{
							model.notifyDataSetChanged();
						}
						else if (horiz != null)
						{
							horiz.notifyDataSetChanged();
						}
                    }
                    break;

				case 2:
                    catCodeToProgMap.put(catCode, 100);
                    catCodeClickableMap.put(catCode, true);
                    break;
					
				}
			}

			position++;
		}
		
		return catsStillDownloading;
	}

	public void setUpdateProgress(int catCode, int progress)
	{
		Log.i("jjj", "catCode/prog: " + catCode + "/" + progress + ", activity active: " + MainActivity.activityIsActive);

		// Only update while the activity is active.
		if (MainActivity.activityIsActive)
		{
			// Only cats already tracked by initCatDownloadStates get progress updates; others
			// still cause a redraw below.
			if (catCodeToProgMap.containsKey(catCode))
			{
				catCodeToProgMap.put(catCode, progress);

				// At 100 the cat becomes clickable, cached category images are dropped, and
				// refresh rebuilds cats before the final redraw.
				if (progress == 100)
				{
					catCodeClickableMap.put(catCode, true);

					// invalidate cat images
					CatImageCache.getCatImageCache().clear();

					refresh();
				}
			}

			notifyDataSetChanged();
		}
	}

	public int getNumCats()
	{
		return cats.size();
	}
	
	public boolean getCatIsClickable(int pos)
	{
		// The argument is used as a key into the cat code map; an absent key counts as clickable.
		return (!catCodeClickableMap.containsKey(pos) || catCodeClickableMap.get(pos));
	}

	// Returns new single catCode or -1.
	public static int collectCats(final ArrayList<Category> cats, final UBActivity activity)
	{
		cats.clear();
		Category cat = null;
		
		ResourceDB resDB = ResourceDB.getResourceDB(activity);

		PropsLoader props = PropsLoader.getProperties(activity);
		
		String customerKey = props == null ? null : props.getCustomerKey();

		// Web categories, one per ICL resource id, are created only when a non-empty customer key
		// exists.
		if (customerKey != null && customerKey.length() > 0)
		{
			ArrayList<Integer> iclIds = new ArrayList<Integer>();
			resDB.getResIdsByTypeExtra("ICL", null, iclIds);
			
			for (int iclResId: iclIds)
			{
				cat = new WebCategory(activity, iclResId, customerKey);
				cats.add(cat);
			}
		}
		
		// Runs after web categories are added and collects content categories into the same list,
		// so web categories count toward the single-channel check. Medline, feed, journal and
		// grasp categories are added afterward and do not.
		int singleCatCode = getSingleCatCode(activity, cats);
		
		if (resDB.getResourceByType(activity, "MLC") != null)
		{
			cat = new MedlineCategory(activity);
			cats.add(cat);
		}
		
		ResourceRec resForu = resDB.getResourceByType(activity, "FRU");
		
		if (resForu != null)
		{
			cat = new ForuCategory(activity, resForu, ForuCategory.ForuCatType.foru_feed);
			cats.add(cat);
		}
		
		ResourceRec resJournals = resDB.getResourceByType(activity, "JNL");
		
		if (resJournals != null)
		{
			cat = new ForuCategory(activity, resJournals, ForuCategory.ForuCatType.foru_journals);
			cats.add(cat);
		}

		ResourceRec resGrasp = resDB.getResourceByType(activity, "FCD");

		if (resGrasp != null)
		{
			cat = new GraspCategory(activity, resGrasp);
			cats.add(cat);
		}

        return singleCatCode;
	}

	public static int getSingleCatCode(final UBActivity activity, final ArrayList<Category> cats)
    {
		// A null list is replaced by a temporary one so the count can still be taken.
		ArrayList<Category> localContentCats = (cats != null ? cats : new ArrayList<Category>());

		CategoriesDB catsdb = CategoriesDB.getCategoriesDB(activity);

		catsdb.collectListModelItems(activity, localContentCats, true);

		// Tab mode or a forced multi-channel setting always yields -1. Otherwise a cat code is
		// returned only when exactly one entry exists and it is a ContentCategory.
		boolean multiChannelMode = (UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity));

		// catCode if single-cat mode, else -1
        // single cat mode - display index nodes of cat as an alternative to catlist.
        // Tab mode, or the option to force multi channel mode, is treated as multi-cat mode.
        return (!multiChannelMode && localContentCats.size() == 1 ?
                (((localContentCats.get(0) != null && localContentCats.get(0) instanceof ContentCategory) ?
                        ((ContentCategory)localContentCats.get(0)).getCatCode() : -1)) : -1);
    }

	public void refresh()
	{
		initCats();
		notifyDataSetChanged();
	}

	private void processIndexNodes(int singleCatCode)
    {
        // Reset on every rebuild so a previous expansion does not linger when conditions change.
        showingSingleChannelIndexNodes = false;

        CategoriesDB catsdb = CategoriesDB.getCategoriesDB(activity);

        boolean allCatsDownloaded = catsdb.areAllCatsDownloaded();
        Log.i("singchan", "initCats, all cats downloaded: " + allCatsDownloaded + ", cat: " + singleCatCode);

        int i = 0;
        ContentCategory cat = null;

        // Expansion happens only once every cat is downloaded and a single channel was detected;
        // otherwise cats stays as sorted.
        if (allCatsDownloaded && singleCatCode != -1)
        {
            // i tracks the sorted index of the matching cat. Removing it inside the loop is
            // immediately followed by break, so iteration does not continue over the modified
            // list.
            for (Category o : cats)
            {
                // MedlineCategory and DrugInteractionsCategory are skipped.
                if (!(o instanceof ContentCategory)
                        || (o instanceof DrugInteractionsCategory)
                        || (o instanceof MedlineCategory))
                {
                    i++;
                    continue;
                }

                ContentCategory theCat = (ContentCategory) o;

                if (theCat.getCatCode() == singleCatCode)
                {
                    cats.remove(o);
                    cat = theCat;
                    Log.i("singchan", " pos: " + i);
                    break;
                }

                i++;
            }

            if (cat != null)
            {
                showingSingleChannelIndexNodes = true;
                im = new IndexManager();
                im.read(activity, cat.getName(), false, PropsLoader.getCreatorId(activity));

                int nTabs = im.getNumberOfTabs();
                ArrayList<IndexNodeCategory> indexNodeCats = new ArrayList<>();

                for (int j = 0; j < nTabs; j++)
                {
                    IndexNodeCategory indexNodeCat = new IndexNodeCategory(cat, im.getIndexNode(j), j);
                    indexNodeCats.add(indexNodeCat);
                }

                // insert at position of removed cat
                cats.addAll(i, indexNodeCats);
            }
        }
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
