package com.quanetix.android.medline;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The rows of the share list (SocialListView): each app's icon and name.
 */
public class ResolvePackageInfoAdapter extends BaseAdapter {

    private final Activity activity;
    private final SocialListView listView;
    private final ArrayList<ResolveInfo> apps;
    private final PackageManager pm;

    public ResolvePackageInfoAdapter(Activity activity, SocialListView listView, ArrayList<ResolveInfo> apps,
                                     PackageManager pm) {
        this.activity = activity;
        this.listView = listView;
        // A null list is kept as an empty one, so getCount gives 0 instead of throwing.
        this.apps = apps == null ? new ArrayList<ResolveInfo>() : apps;
        this.pm = pm;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when the apps list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The icon and name are set again below for every
        // position, so nothing of the earlier app stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.social_list_item_ll, parent == null ? listView : parent, false);
        ResolveInfo app = apps.get(position);
        ImageView icon = row.findViewById(R.id.social_app_iv);
        TextView name = row.findViewById(R.id.social_app_tv);
        icon.setImageDrawable(app.loadIcon(pm));
        name.setText(app.loadLabel(pm));
        return row;
    }
}
