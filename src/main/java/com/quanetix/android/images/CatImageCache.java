/*
 * Caches category icons in one process-wide map keyed by category name or resource ID plus a
 * display-size suffix. getCatIcon gives favorites, history, notes, grasp and Medline categories
 * built-in drawables, created fresh on each call and not stored. Web and other categories get a
 * CatIcon that searches stored images, and that icon is cached so later calls skip the lookup.
 * getCatIconFromName covers callers that only have a name and shares the same keys.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;

import java.util.HashMap;

public class CatImageCache extends HashMap<String, CatIcon> {

    private static final long serialVersionUID = 5622644606489384411L;
    /**
     * Created on the first call to getCatImageCache and kept for the life of the process.
     */
    private static CatImageCache instance = null;
    
    public static CatImageCache getCatImageCache() {
        if (instance == null) {
            instance = new CatImageCache();
        }
        return instance;
    }
    
    /**
     * Always returns the view it was given; a null category leaves the view unchanged.
     */
    public ImageView getCatIcon(Activity activity, Category cat, ImageView iv, boolean forSpecializedDisplay) {
        
        if (cat == null) {
            return iv;
        }
        
        // If web category, pass the local resource ID along as an added level of hints about where to look.
        int resId = -1;
        boolean webCategory = (cat instanceof WebCategory);
        if (webCategory) {
            resId = ((WebCategory) cat).getResId();
        }
        String catName = cat.getName();
        // Web categories are keyed by resource ID, others by name, with "-lrg" added for
        // specialized display so the two sizes are cached apart.
        String key = constructKey(cat.getName(), resId, forSpecializedDisplay);
        
        if (containsKey(key) == true) {
            CatIcon catIcon = get(key);
            catIcon.setImageViewImage(iv);
        }
        else {
            CatIcon catIcon;
            // Specialized categories use built-in icons.
            if (cat instanceof FavoritesCategory) {
                catIcon = new CatIcon(R.drawable.ic_favorites);
                catIcon.setImageViewImage(iv);
            }
            else if (cat instanceof HistoryCategory) {
                catIcon = new CatIcon(R.drawable.ic_history);
                catIcon.setImageViewImage(iv);
            }
            else if (cat instanceof NotesCategory) {
                catIcon = new CatIcon(R.drawable.notes_category_icon);
                catIcon.setImageViewImage(iv);
            }
            else if (cat instanceof GraspCategory) {
                catIcon = new CatIcon(forSpecializedDisplay ? R.drawable.grasp_category_icon_tablet : R.drawable.grasp_category_icon);
                catIcon.setImageViewImage(iv);
            }            
            else if (cat instanceof MedlineCategory) {
                // Only categories that are both Medline and ForuCategory reach this branch;
                // journal types get the journals icon and all other types the generic category
                // icon.
                if (cat instanceof ForuCategory) {
                    ForuCategory fcat = (ForuCategory) cat;
                    switch (fcat.getForuType()) {
                    case foru_journals:
                        catIcon = forSpecializedDisplay 
                                ? new CatIcon(R.drawable.ic_prime_foru_journals_tab) 
                                : new CatIcon(R.drawable.ic_prime_foru_journals);
                        break;
                    default:
                        catIcon = forSpecializedDisplay
                                ? new CatIcon(R.drawable.ic_prime_foru_category_tab) 
                                : new CatIcon(R.drawable.ic_prime_foru_category);
                    }                      
                }
                else {
                    MedlineCategory mCat = (MedlineCategory) cat;
                    switch (mCat.getIconType()) {
                    case favs_citation:  catIcon = new CatIcon(R.drawable.medl_favs_citation_icon);
                        break;
                    case favs_search:  catIcon = new CatIcon(R.drawable.medl_favs_search_icon);
                        break;
                    // Notes citations reuse the favorites citation drawable.
                    case notes_citation:  catIcon = new CatIcon(R.drawable.medl_favs_citation_icon);
                        break;
                    default:
                        catIcon = forSpecializedDisplay 
                                ? new CatIcon(R.drawable.ic_prime_foru_search_tab) 
                                : new CatIcon(R.drawable.ic_prime_foru_search);
                    }
                }                      
                catIcon.setImageViewImage(iv);
            }
            else if (webCategory) {
                // Load the icon, save in cache to save CPU cycles
                resId = ((WebCategory) cat).getResId();
                // The resource ID lets CatIcon try that specific stored resource before searching
                // by name.
                catIcon = new CatIcon(activity, catName, resId, forSpecializedDisplay); 
                catIcon.setImageViewImage(iv);
                put(key, catIcon);
            }
            else {
                Log.i("jjj", "CatImageCache: creating new CatIcon, cat" + cat.getName());
                catIcon = new CatIcon(activity, catName, -1, forSpecializedDisplay);
                catIcon.setImageViewImage(iv);
                put(key, catIcon);
            }
        }
        return iv;
    }

    // Used when only a category name is available
    public ImageView getCatIconFromName(Activity activity, String catName, ImageView iv, boolean forUXP) {

        CatIcon catIcon;
        // Keyed by name with no resource ID, so entries are shared with non-web categories of the
        // same name and display flag.
        String key = constructKey(catName, -1, forUXP);
             
        if (containsKey(key) == true) {
            catIcon = get(key);
            catIcon.setImageViewImage(iv);
        }
        else {
            catIcon = new CatIcon(activity, catName, -1, forUXP);
            catIcon.setImageViewImage(iv);
            put(key, catIcon);
        }  
        return iv;
    }

    /**
     * Uses the resource ID when it is not -1, else the name; e.g. ID 42 with the flag set gives
     * "42-lrg", a name "Drugs" without it gives "Drugs".
     */
    private String constructKey(String catName, int catResourceID, boolean forUXP) {

        String key;
        if (catResourceID != -1) {
            key = catResourceID + (forUXP ? "-lrg" : "");
        }
        else {
            key = catName + (forUXP ? "-lrg" : "");
        }
        return key;
    }
}
