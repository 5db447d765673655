package com.quanetix.android.drawer;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

/**
 * The navigation drawer's rows: the banner, section headers, items (icon, title, a badge when the
 * item has one, bold red for an urgent one) and the app's version.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<NavDrawerItem> items;

    public NavDrawerListAdapter(Activity activity, ArrayList<NavDrawerItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Banners, headers and the version are disabled, so the list has to ask isEnabled for each
        // row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isClickable();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row type uses this one layout, which holds all the parts, so any recycled
        // RelativeLayout can be reused.
        RelativeLayout row = convertView instanceof RelativeLayout ? (RelativeLayout) convertView
                : (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.drawer_list_item_rl, parent, false);
        NavDrawerItem item = items.get(position);
        View banner = row.findViewById(R.id.drawer_banner_rl);
        TextView header = (TextView) row.findViewById(R.id.header_tv);
        View itemRL = row.findViewById(R.id.item_rl);
        TextView version = (TextView) row.findViewById(R.id.version_tv);
        // Every part is hidden first, because a recycled row may have shown another type.
        banner.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        itemRL.setVisibility(View.GONE);
        version.setVisibility(View.GONE);

        switch (item.getType()) {
            case TOP_BANNER:
                banner.setVisibility(View.VISIBLE);
                break;
            case HEADER:
                header.setVisibility(View.VISIBLE);
                header.setText(item.getTitle());
                break;
            case APP_VERSION:
                version.setVisibility(View.VISIBLE);
                version.setText(activity.getString(R.string.settings_app_version, UBActivity.getDisplayBuildString(activity)));
                break;
            // Every clickable type is drawn as an item row.
            default:
                itemRL.setVisibility(View.VISIBLE);
                ImageView icon = (ImageView) row.findViewById(R.id.icon_iv);
                if (item.getIcon() > 0) {
                    icon.setImageResource(item.getIcon());
                    icon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space, so titles line up with and without an
                    // icon.
                    icon.setVisibility(View.INVISIBLE);
                }
                TextView title = (TextView) row.findViewById(R.id.title_tv);
                title.setText(item.getTitle());
                // The typeface, the color and the badge are set on every bind, because rows are
                // recycled between items.
                title.setTypeface(null, item.getBoldRedFont() ? Typeface.BOLD : Typeface.NORMAL);
                title.setTextColor(activity.getResources().getColor(item.getBoldRedFont() ? R.color.badge_red : R.color.text_primary));
                row.findViewById(R.id.badge_tv).setVisibility(item.getHasBadge() ? View.VISIBLE : View.GONE);
                break;
        }
        return row;
    }
}
