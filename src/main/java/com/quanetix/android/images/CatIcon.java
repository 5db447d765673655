/*
 * Builds a category's image, either from a fixed Android drawable or by searching category
 * properties and stored resources in a set order, and applies it to an ImageView. The searching
 * constructor falls back to a built-in drawable when nothing is found and records that in
 * foundImage. setImageViewImage prefers the fixed drawable, then the loaded one, then the default
 * icon. A static helper picks the stored image whose scaled width best fits a target, and getBd
 * returns the loaded image resized to a 150dp square.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

public class CatIcon {
    /**
     * -1 means no fixed drawable; setImageViewImage checks this before bd.
     */
    private int androidResId = -1;
    private BitmapDrawable bd = null;
    /**
     * Stays true unless a built-in fallback drawable had to be used.
     */
    private boolean foundImage = true;
    /**
     * Set only by the searching constructor; getBd relies on it, so getBd needs an instance built
     * that way.
     */
    private Activity activity;
    
    /**
     * Fixed-drawable form: bd stays null and foundImage stays true.
     */
    public CatIcon(int anAndroidResId) {
        this.androidResId = anAndroidResId;
    }
    
    public CatIcon(Activity activity, String catName, int localResourceID, boolean forSpecializedDisplay) {
        
        ResourceDB resDB = ResourceDB.getResourceDB(activity);
        byte[] blob = null;
        ResourceRec resourceRec = null;
        this.activity = activity;
        
        // Specialized display tries the disc2 property, then disc, then a CIM resource for the
        // category name, and finally the generic category icon.
        if (forSpecializedDisplay) {
            // Disc images take precedence over cat images. 
            
            // Alternate disc images take precedence over normal size images
            byte[] discBlob = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc2");
            
            if (discBlob == null) {
                discBlob = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc");
            }
            
            if (discBlob != null) {
                InputStream iStream = new ByteArrayInputStream(discBlob);
                bd = new BitmapDrawable(iStream);
            }
            else {
                resourceRec = resDB.getResourceByExtra(activity, catName, "CIM");
                if (resourceRec != null) {
                    blob = resourceRec.getBlob();
                    InputStream iStream = new ByteArrayInputStream(blob);
                    bd = new BitmapDrawable(iStream);
                }
            }
            
            if (bd == null) {
                bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.generic_cat_icon);
                foundImage = false;
            }
        }
        else {
            // Icon properties are tried from largest to smallest
            byte[] iconBlob = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon108");    
            
            if (iconBlob != null) {
                Log.i("jjj", "CatIcon: got icon108, catName: " + catName);
                InputStream iStream = new ByteArrayInputStream(iconBlob);
                bd = new BitmapDrawable(iStream);
            }
            else {
                iconBlob = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon72");
    
                if (iconBlob != null) {
                    Log.i("jjj", "CatIcon: got icon72, catName: " + catName);
                    InputStream iStream = new ByteArrayInputStream(iconBlob);
                    bd = new BitmapDrawable(iStream);
                }
                else {
                    iconBlob = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon");
                    
                    if (iconBlob != null) {
                        Log.i("jjj", "CatIcon: got icon, castName: " + catName);
                        InputStream iStream = new ByteArrayInputStream(iconBlob);
                        bd = new BitmapDrawable(iStream);
                    }
                    else {
                        // Fall back to icon resources: local resource ID first, then ACI, ICI and ICO
                        resourceRec = null;
                        // -1 means the caller has no local resource ID to try.
                        if (localResourceID != -1) {
                            resourceRec = resDB.getResourceByID(activity, localResourceID);
                        }
                        if (resourceRec == null) {
                            resourceRec = resDB.getResourceByExtra(activity, catName, "ACI");
                        }
                        if (resourceRec == null) {
                            resourceRec = resDB.getResourceByExtra(activity, catName, "ICI");
                        }
                        if (resourceRec == null) {
                            resourceRec = resDB.getResourceByExtra(activity, catName, "ICO");
                        }
                        if (resourceRec != null) {
                            blob = resourceRec.getBlob();
                            InputStream iStream = new ByteArrayInputStream(blob);
                            bd = new BitmapDrawable(iStream);
                        }
                        else {
                            bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.default_category_icon);
                            foundImage = false;
                        }
                    }
                }
            }
        }
        // A blob that does not decode gives a drawable with no positive width; clearing bd makes
        // setImageViewImage show the default icon, while foundImage stays true.
        if (bd.getIntrinsicWidth() <= 0) {
            bd = null;
        }
    }
    
    /**
     * The return value is foundImage, not whether a drawable was set, so a fixed-drawable icon
     * reports true.
     */
    public boolean setImageViewImage(ImageView iv) {

        if (androidResId != -1) {
            iv.setImageResource(androidResId);
        }
        else if (bd != null) {
            iv.setImageDrawable(bd);
        }
        else {
            Log.e("jjj","setting default_category_icon");
            iv.setImageResource(R.drawable.default_category_icon);
        }
        
        return foundImage;
    }
    
    /**
     * Keys each image by its pixel width divided by the screen density and the target by
     * preferredWidthPixels / 160; e.g. target 320 gives 2.0, and keys 1.5, 2.0 and 3.0 pick 2.0.
     * If every key is above the target, or the list is empty, the result is null. Images with
     * equal keys overwrite each other, leaving the later one.
     */
    public static byte[] getImageBlobForDesiredWidth(Activity activity, ArrayList<ResourceRec> rrs, int preferredWidthPixels) {
        
        float windowDensity = UBActivity.getScreenDensityX(activity);
        
        float desiredWidthXpixels = (float) preferredWidthPixels / (float) DisplayMetrics.DENSITY_DEFAULT; 
        
        SortedMap<Float, ResourceRec> rrsSorted = new TreeMap<Float,ResourceRec>();
        
        for (ResourceRec rr : rrs) {
        
            byte[] blob = rr.getBlob();
            Bitmap bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
           
            float d = ((float) bm.getWidth()) / windowDensity;
            
            rrsSorted.put(d, rr);
        }

        // Returns the largest image not wider than desired.  Returns null if even the smallest image is wider.
        
        Float targetKey = (float) -1.0;
        boolean useTarget = !rrsSorted.isEmpty();
        
        for (Float f : rrsSorted.keySet()) {
            
            // Keys come in ascending order, so each one not above the target moves the candidate
            // up; equality counts as a fit.
            if (!(f > desiredWidthXpixels)) {
                targetKey = f;
                continue;
            }
            // The first key already exceeds the target, so no image fits and the method returns
            // null.
            if (targetKey == -1) {
                targetKey = f;
                useTarget = false;
            }
            break;
        }
        
        byte[] tB = null;
        
        if (useTarget == true) {
            ResourceRec rr = rrsSorted.get(targetKey);
            tB = rr.getBlob();
        }
        
        return tB;
    }
    
    /**
     * Resizes the loaded bitmap to a square 150dp on each side; needs bd to be non-null.
     */
    public BitmapDrawable getBd() {
            
        // Get current dimensions AND the desired dimensions
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Converts 150dp to pixels, rounding to the nearest whole pixel; at density 2.0 this gives
        // 300.
        int mBackgroundWidth = (int) (150 * dm.density + 0.5f);    // 150dp 
        
        Bitmap bm = bd.getBitmap();
        bm = Bitmap.createScaledBitmap(bm, mBackgroundWidth, mBackgroundWidth, false);        

        return new BitmapDrawable(bm); 
        
    }
}
