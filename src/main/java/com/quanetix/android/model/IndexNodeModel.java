/*
 * Backs a list that shows the tabs of one category's index, with an optional banner row at
 * position 0. The constructor loads an IndexManager once, using the category name, whether the
 * category is a drug interactions category and the creator id. skipCount is 1 with a banner and 0
 * without, and getCount, getItem, getView and isEnabled all use it to shift list positions onto
 * index positions. getView reuses one row layout and shows either its banner part or its list-item
 * part. setNodeListImage picks a row icon from the resource bundle by category code and otherwise
 * falls back to a built-in drawable.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class IndexNodeModel extends ListModel {

	private static final String TAG = "IndexNodeModel";
	Activity activity; 
	/**
	 * Not read by any method here; the icon bundle is fetched per call in getResBundleIconData.
	 */
	private ResourceBundle iconResBundle;
	private ContentCategory category;
	private boolean hasBanner;
	/**
	 * Number of leading rows that are not index nodes: 1 when a banner occupies position 0, else
	 * 0.
	 */
	private int skipCount = 0;
	IndexManager m_indexManager;
	
	public IndexNodeModel(UBActivity activity, final ContentCategory category, boolean hasBanner) {
		// activity must be assigned before setCategory, which passes it to the index read, and
		// hasBanner before setSkipCount, which derives skipCount from it.
		this.activity = activity;
		this.category = category;
		this.hasBanner = hasBanner;
		setCategory(category);
		setSkipCount();
	}
	
	/**
	 * Reads the index only while m_indexManager is null, so a second call keeps the first
	 * category's index; the result is always true.
	 */
	private boolean setCategory(final Category category)
	{
		if (m_indexManager == null) {
			m_indexManager = new IndexManager();
			m_indexManager.read(activity, category.getName(), (category instanceof DrugInteractionsCategory), PropsLoader.getCreatorId(activity));
		}
		
		return true;
	}
	
	public int getRealIndexNodePosition(int pos) {
		// Maps a list position to an index position. With a banner, list position 3 gives index 2
		// and the banner row gives -1; without one, positions pass through unchanged.
		return pos - skipCount;
	}

	/**
	 * Counts one extra row only when there is a banner, so the reported size matches the tab
	 * count plus the banner row.
	 */
	public int getCount() {
		// For example, 5 tabs with a banner report 6 rows.
		return m_indexManager.getNumberOfTabs() + skipCount; // Add one for Banner, if any.
	}

	public Object getItem(int pos) {
		
		// The banner row gets a placeholder node named "catbanner" rather than an index entry.
		if(pos == 0 && hasBanner)
			return new IndexNode("catbanner");
		else
			return m_indexManager.getIndexNode(getRealIndexNodePosition(pos));
	}
	
	public long getItemId(int pos) {
		// Item ids are the raw list positions, banner included.
		return pos;
	}
    
    public IndexNode getIthIndexNode(int i) {
		// Takes an index position directly, with no banner shift.
		return m_indexManager.getIndexNode(i);
	}

    public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout must contain list_item_rl, in_app_action_item_rl and banner_ll, because
		// all three are dereferenced below without null checks.
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		
		RelativeLayout listItemRl = (RelativeLayout) rl.findViewById(R.id.list_item_rl);
		RelativeLayout actionRl = (RelativeLayout) rl.findViewById(R.id.in_app_action_item_rl);
		LinearLayout bannerLl = (LinearLayout) rl.findViewById(R.id.banner_ll);

		// the first item is the banner.
		Object obj = getItem(position);
		// Position 0 is drawn as the banner only when hasBanner is set; the row layout
		// must contain banner_ll.
		if (position == 0 && hasBanner)
		{
			listItemRl.setVisibility(View.GONE);
			// The in-app action part is hidden in both branches, so it never shows in this list.
			actionRl.setVisibility(View.GONE);
			bannerLl.setVisibility(View.VISIBLE);
			setIndexNodeBanner(bannerLl);
		}
		else {
			bannerLl.setVisibility(View.GONE);
			IndexNode n = (IndexNode) obj;
			
			// Get the list item ready.
			listItemRl.setVisibility(View.VISIBLE);
			actionRl.setVisibility(View.GONE);
			
			TextView t = (TextView) listItemRl.findViewById(R.id.index_list_item_tv);
		    ImageView v = (ImageView) listItemRl.findViewById(R.id.index_list_item_iv);

			t.setText(n.getName());

			// The shifted position is needed because setNodeListImage looks the index up in the
			// manager directly.
			position = getRealIndexNodePosition(position);			
		    setNodeListImage(activity, v, n, position, m_indexManager);
		}
	    return rl;
	}
	
	/**
	 * Does nothing when iconView is null. A bundle icon exists only for positions from 0 to
	 * getSize()-1 and is stretched to fill the parent. Otherwise the drawable from getImageResId
	 * is shown at its own size. Both cases are centred in the parent.
	 */
	public static void setNodeListImage(Context context, ImageView iconView, IndexNode n, int position, IndexManager indexManager) {
		if (iconView != null)
		{
		    BitmapDrawable catResBundleIcon = null;
			RelativeLayout.LayoutParams params = null;			
			if (position >= 0 && position < indexManager.getSize()) {
				Index index = indexManager.getIndex(position);
				catResBundleIcon = getResBundleIconData(context, ""+index.getCatCode(), index.getImageName());
			}
			
			// getImageResId always returns a drawable id, so whenever there is no bundle icon the
			// drawable branch is taken.
			int res = getImageResId(position, n);
			if(catResBundleIcon != null)
			{
				iconView.setImageDrawable(catResBundleIcon);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				iconView.setLayoutParams(params);
			}
			else if(res != -1)
			{
				iconView.setImageResource(res);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			
			if(params != null)
			{
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				iconView.setLayoutParams(params);
			}
		}
	}
    	
	@Override
	public boolean areAllItemsEnabled() {
		// False because the banner row, when present, is not selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		
		// With a banner, only position 0 is disabled; without one, every position is enabled.
		if (position >= skipCount)
			return true;
		else
			return false; // The Banner.
	}
	

	/**
	 * Records get the file icon and other index nodes get the expand icon. Anything that is not an
	 * IndexNode also gets the file icon, and position does not affect the choice.
	 */
	private static int getImageResId(int position, Object obj) {
		int imageResId;
		if (obj instanceof IndexNode) {
			// the categories in the Index categories tree
			IndexNode node = (IndexNode) obj;
			if (node.isRecord())
				imageResId = R.drawable.index_file;	
			else
				imageResId =  R.drawable.index_expand;
		} else {
			// the index file or first category in the Index tree
			imageResId = R.drawable.index_file;
		}
		return imageResId;
	}
	
	private static  BitmapDrawable getResBundleIconData(Context context, String catCode, String imageName) 
	{
	    // Uses resource bundle 0.
	    ResourceBundle iconResBundle = ResourceBundle.getResourceBundle(context, 0);
	    BitmapDrawable retVal = null;
	    // An icon is attempted only when the bundle exists, the index has an image name and the
	    // category code is not "-1". Otherwise null is returned, and the caller falls back to a
	    // drawable.
	    if (iconResBundle != null && imageName != null && !catCode.equals("-1"))
	    {
			ContentImage image = iconResBundle.createImage(context, "cat", catCode, imageName, null);
			if(image != null)
			{
				// Decoding errors are logged and swallowed, so retVal stays null and the row shows
				// the fallback drawable instead.
				try {
					retVal = image.getBitmapDrawable(context);
				} catch (NullPointerException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}			
			}
	    }
	    return retVal;
	}
	
	private void setSkipCount()
	{
		// Called once from the constructor, so later changes to hasBanner would not update
		// skipCount.
		skipCount = hasBanner ? 1 : 0;
	}
	
	/**
	 * this method handles setting the index node banner. 
	 */
	private void setIndexNodeBanner(ViewGroup bannerLl) 
    {
		FrameLayout portFl = (FrameLayout)bannerLl.findViewById(R.id.banner_phone_port_fl);
		FrameLayout tabletFl = (FrameLayout)bannerLl.findViewById(R.id.banner_tab_fl);
		ImageView bannerImageView = null;
		
		// Tablet mode shows the tablet frame and phone portrait shows the portrait frame. Phone
		// landscape hides both frames and sets no image.
		if(UBActivity.getTabMode())
		{
			if(portFl != null)
				portFl.setVisibility(View.GONE);
			
			if(tabletFl != null)
				tabletFl.setVisibility(View.VISIBLE);
			
			bannerImageView = (ImageView)tabletFl.findViewById(R.id.tab_iv);
		}
		else
		{
			if(tabletFl != null)
				tabletFl.setVisibility(View.GONE);
			
			if(UBActivity.isLandscape(activity))
			{
				if(portFl != null)
				portFl.setVisibility(View.GONE);
			}
			else
			{
				if(portFl != null)
					portFl.setVisibility(View.VISIBLE);
				
				bannerImageView = (ImageView)portFl.findViewById(R.id.phone_port_iv);
			}
		}
		
		if(bannerImageView != null)
		{
			// The "banner1242" property is preferred, with "banner" as the fallback. If neither
			// yields bytes, the image view keeps whatever it already shows.
			byte[] imgBuf = category.getPropertyBytes(activity, "banner1242");
			if(imgBuf == null)
				imgBuf = category.getPropertyBytes(activity, "banner");
			if(imgBuf != null)
				bannerImageView.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(imgBuf)));			
		}
    }
	
	/**
	 * Convenience method, just use this method and the return FrameLayout will be the correct banner based on phone/tablet and orientation. 
	 */
	public static FrameLayout getBanner(ViewGroup parent) 
	{
		// The choice depends only on tab mode: the tablet frame in tab mode, otherwise banner_fl,
		// with the other frame hidden. Orientation is not consulted here.
		FrameLayout phoneFl = (FrameLayout)parent.findViewById(R.id.banner_fl);
		FrameLayout tabletFl = (FrameLayout)parent.findViewById(R.id.banner_tab_fl);
		
		if(UBActivity.getTabMode())
		{
			if(phoneFl != null)
				phoneFl.setVisibility(View.GONE);
			
			if(tabletFl != null)
				tabletFl.setVisibility(View.VISIBLE);
			
			return tabletFl;
		}
		else
		{
			if(phoneFl != null)
				phoneFl.setVisibility(View.VISIBLE);
			
			if(tabletFl != null)
				tabletFl.setVisibility(View.GONE);
			
			return phoneFl;
		}
	}
	
}
