package com.quanetix.android.alerts;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quanetix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the home-screen widget (UBWidgetProvider): one per alert in the alerts database,
 * drawn by AlertView.setUpRemoteView.
 */
public class UBWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed because the factory can outlive the request that
        // created it.
        return new AlertRows(getApplicationContext());
    }

    static class AlertRows implements RemoteViewsFactory {
        private final Context context;
        private List<UBAlert> alerts = new ArrayList<>();

        AlertRows(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // This runs on a binder thread, where a blocking database read is allowed. The list is
            // replaced whole.
            alerts = UBAlertsDB.getInstance(context).getAlertsOfTypeAndName(-1, -1);
        }

        @Override
        public void onDestroy() {
            alerts.clear();
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.alert_slide_ll);
            // A position past the end, after the alerts shrank, gives an empty row instead of
            // failing.
            if (position < alerts.size()) {
                rv.setInt(R.id.banner_rl, "setVisibility", android.view.View.GONE);
                rv.setInt(R.id.slide_rl, "setVisibility", android.view.View.VISIBLE);
                AlertView.setUpRemoteView(context, rv, alerts.get(position));
            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and not stable, so the host does not follow rows across
            // reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
