/*
 * Drives a home-screen widget that shows a list when the shared WidgetStore is ready and a status
 * message otherwise. Updates flow from onUpdate through updateWidget to pushWidgetUpdate, which
 * builds fresh RemoteViews, binds content and header, and pushes them for each widget id. The
 * static store and Glide manager are created lazily by whichever entry point runs first and are
 * shared by all provider instances. Clicks come back as APPWIDGET_CLICK broadcasts, and their
 * action_name extra picks what onReceive does.
 */
package com.albetec.app.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.albetec.app.MainActivity;
import com.albetec.app.R;
import com.albetec.app.data.widget.WidgetStore;

public class AlbeTecWidgetProvider extends AppWidgetProvider {
  /**
   * Static, so one instance is shared by all provider objects in the process.
   */
  public static RequestManager glide;
  public static WidgetStore store;
  /**
   * Cached from the widget's provider info on first use and forwarded to the list service; it
   * stays 0 if no info is found.
   */
  private int minWidth;

  private void bindContent(Context context, RemoteViews remoteViews, int appWidgetId) {
    if (store == null) {
      store = new WidgetStore(context);
    }
    if (glide == null) {
      glide = Glide.with(context);
    }
    int state = store.getState();
    // READY shows the list, ERROR shows the error text, and any other state shows loading text.
    if (state == WidgetStore.STATE_READY) {
      remoteViews.setViewVisibility(R.id.widget_list, View.VISIBLE);
      remoteViews.setRemoteAdapter(R.id.widget_list, AlbeTecWidgetRemoteViewsService.createIntent(context, appWidgetId, this.minWidth));
      // The template targets the provider with no action_name, so a list item only reaches a
      // branch in onReceive if its fill-in intent adds one, such as read_more or read_posts.
      remoteViews.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 2, AlbeTecWidgetProvider.createClickIntent(context), 0));
      remoteViews.setViewVisibility(R.id.widget_message, View.INVISIBLE);
      return;
    }
    remoteViews.setViewVisibility(R.id.widget_list, View.INVISIBLE);
    remoteViews.setViewVisibility(R.id.widget_message, View.VISIBLE);
    remoteViews.setTextViewText(R.id.widget_message, context.getString(state == WidgetStore.STATE_ERROR ? R.string.widget_error : R.string.widget_loading));
  }

  private void bindHeader(Context context, RemoteViews remoteViews) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction("android.intent.action.RUN");
    // Request codes come from the current time, and refresh uses the next millisecond value, so
    // the two pending intents get different codes.
    remoteViews.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
    remoteViews.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, (int) (System.currentTimeMillis() + 1), AlbeTecWidgetProvider.createRefreshIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
    if (store == null) {
      store = new WidgetStore(context);
    }
    // The refresh button stays hidden while loading.
    remoteViews.setViewVisibility(R.id.widget_refresh, store.getState() != WidgetStore.STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
  }

  private void forceLayout(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Re-runs onUpdate for every widget id registered to this class's component.
    onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
  }

  public static Intent createFullRefreshIntent(Context context) {
    Intent intent = new Intent(context, AlbeTecWidgetProvider.class);
    intent.setAction("com.albetec.app.action.APPWIDGET_CLICK");
    intent.putExtra("action_name", "force_layout");
    return intent;
  }

  static Intent createRefreshIntent(Context context) {
    Intent intent = new Intent(context, AlbeTecWidgetProvider.class);
    intent.setAction("com.albetec.app.action.APPWIDGET_CLICK");
    intent.putExtra("action_name", "force_refresh");
    return intent;
  }

  static Intent createClickIntent(Context context) {
    Intent intent = new Intent(context, AlbeTecWidgetProvider.class);
    intent.setAction("com.albetec.app.action.APPWIDGET_CLICK");
    return intent;
  }

  static Intent createReadMoreIntent(Context context) {
    Intent intent = new Intent(context, AlbeTecWidgetProvider.class);
    intent.setAction("com.albetec.app.action.APPWIDGET_CLICK");
    intent.putExtra("action_name", "read_more");
    return intent;
  }

  static Intent createReadPostsIntent(Context context, int[] ids, int selection) {
    Intent intent = new Intent(context, AlbeTecWidgetProvider.class);
    intent.setAction("com.albetec.app.action.APPWIDGET_CLICK");
    intent.putExtra("action_name", "read_posts");
    intent.putExtra("read_posts_id", ids);
    intent.putExtra("read_posts_selection", selection);
    return intent;
  }

  private void launchIntent(Context context, Intent intent) {
    // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP clears
    // activities above an existing instance of the target.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Only the first id in an update fetches the width. For ids {5, 7}, the minWidth of 5 is read
    // and then reused for 7.
    if (this.minWidth == 0) {
      AppWidgetProviderInfo optionsInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
      if (optionsInfo != null) {
        this.minWidth = optionsInfo.minWidth;
      }
    }
    pushWidgetUpdate(context, appWidgetManager, appWidgetId);
  }

  private void pushWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
    bindContent(context, rv, appWidgetId);
    bindHeader(context, rv);
    // Asks the list's remote views factory to reload its data, so new items appear even when the
    // layout itself is unchanged.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    appWidgetManager.updateAppWidget(appWidgetId, rv);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    // A resize or other options change is handled as a full update of just that widget.
    onUpdate(context, appWidgetManager, new int[]{appWidgetId});
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The superclass dispatches the standard widget broadcasts, such as updates, to onUpdate; the
    // custom click action is handled below.
    super.onReceive(context, intent);
    if (store == null) {
      store = new WidgetStore(context);
    }
    if ("com.albetec.app.action.APPWIDGET_CLICK".equals(intent.getAction())) {
      String action = intent.getStringExtra("action_name");
      if ("read_more".equals(action)) {
        Intent main = new Intent(context, MainActivity.class);
        main.setAction("android.intent.action.RUN");
        launchIntent(context, main);
      } else if ("read_posts".equals(action)) {
        int selection = intent.getIntExtra("read_posts_selection", 0);
        int[] ids = intent.getIntArrayExtra("read_posts_id");
        // Example: ids {12, 40} with selection 1 opens a VIEW uri ending in 40; a missing id array
        // or an out-of-range selection throws here.
        Intent go = new Intent("android.intent.action.VIEW", Uri.parse("app://news.example/" + String.valueOf(ids[selection])));
        launchIntent(context, go);
      } else if ("force_refresh".equals(action)) {
        // Delegates to the store; nothing in this branch redraws the widgets.
        store.refresh();
      } else if ("force_layout".equals(action)) {
        forceLayout(context);
      }
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    if (store == null) {
      store = new WidgetStore(context);
    }
    // Each id is laid out separately against the same shared store state.
    for (int i = 0; i != appWidgetIds.length; i++) {
      updateWidget(context, appWidgetManager, appWidgetIds[i]);
    }
  }
}
