package com.quanetix.android.alerts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.quanetix.android.R;
import com.quanetix.android.utility.PropsLoader;

/**
 * The home-screen widget: the app's alerts (from the alerts database, through UBWidgetService).
 * A tap on an alert stores its id (widget_alert_id) and opens the app, whose home screen acts on
 * it (UBActivity.checkIfAlertWidgetTap); a tap on the title opens the app.
 */
public class UBWidgetProvider extends AppWidgetProvider {

    /**
     * A tap on an alert row sends this broadcast back to this provider, and onReceive matches it.
     */
    public static final String ACTION_ALERT_TAP = "com.quanetix.android.alerts.ALERT_TAP";
    public static final String EXTRA_ALERT_ID = "extra_alert_id";

    // redraws every widget of the app (after the alerts change)
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // This returns quietly when there is no widget manager or no widget is placed.
        if (manager == null)
            return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, UBWidgetProvider.class));
        if (ids == null || ids.length == 0)
            return;
        for (int id : ids)
            manager.updateAppWidget(id, buildViews(context, id));
        // The list rows are redrawn too: the factory's onDataSetChanged reloads the alerts from
        // the database.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_lv);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds)
            manager.updateAppWidget(id, buildViews(context, id));
        super.onUpdate(context, manager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_ALERT_TAP.equals(intent.getAction())) {
            int alertId = intent.getIntExtra(EXTRA_ALERT_ID, -1);
            // -1 means the tap carried no id. Nothing is stored, but the app still opens.
            if (alertId != -1) {
                PropsLoader props = PropsLoader.getProperties(context);
                props.setProperty(PropsLoader.Property.widget_alert_id, "" + alertId);
                props.save(context);
            }
            openApp(context);
            return;
        }
        super.onReceive(context, intent);
    }

    private static void openApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ub_widget_ll);

        Intent service = new Intent(context, UBWidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent is written into its data so that each widget's service intent differs.
        // Intents that differ only in extras count as equal and would share one factory.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_lv, service);
        views.setEmptyView(R.id.widget_lv, R.id.widget_empty_tv);

        // the alert rows fill in their id (AlertView.setUpRemoteView), so the template must be mutable
        int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        Intent tap = new Intent(context, UBWidgetProvider.class).setAction(ACTION_ALERT_TAP);
        views.setPendingIntentTemplate(R.id.widget_lv,
                PendingIntent.getBroadcast(context, appWidgetId, tap, PendingIntent.FLAG_UPDATE_CURRENT | mutable));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent, the title does nothing when tapped.
        if (launch != null)
            views.setOnClickPendingIntent(R.id.widget_title_tv, PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
