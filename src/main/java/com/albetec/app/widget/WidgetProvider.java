/*
 * Runs the home-screen article-list widget and keeps it fresh. REFRESH broadcasts come from the
 * refresh button, or from the app with from_app set. FIRST_LAUNCH comes from the list factory when
 * its cursor is empty, and IMAGE_LOADED comes after each thumbnail download. These either start a
 * LoadArticles task or call forceUpdate, which makes every widget's list re-query. LoadArticles
 * fills the local database in the background and then forces that re-query. A new provider object
 * handles each broadcast, so all coordination lives in static fields: the task, the flags, the
 * image counter, the width and the type map.
 */
package com.albetec.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetProvider extends AppWidgetProvider {

    public static final String FIRST_LAUNCH = "com.albetec.app.widget.FIRST_LAUNCH";
    public static final String REFRESH_ACTION = "com.albetec.app.widget.REFRESH";
    public static final String IMAGE_LOADED = "com.albetec.app.widget.IMAGE_LOADED";

    /**
     * This is true from the moment a LoadArticles is constructed until its onPostExecute, so
     * refresh taps during a load are ignored.
     */
    private static boolean isRefreshing = false;
    /**
     * Set when a FIRST_LAUNCH load starts, so repeated FIRST_LAUNCH and ordinary refresh
     * broadcasts are dropped until that load finishes.
     */
    private static boolean isFirstLaunch;

    /**
     * Counts IMAGE_LOADED broadcasts; the lists are refreshed on every second one, after which the
     * count restarts at zero.
     */
    private static int imageLoadedCount = 0;
    /**
     * Holds the last maximum width reported through onAppWidgetOptionsChanged, as one value shared
     * by all widgets and passed to each list factory.
     */
    private static int mMaxWidth = 300;
    /**
     * Set after a load or a forced refresh so that the next onUpdate skips starting another load;
     * onUpdate always clears it again.
     */
    private static boolean updateAlreadyDone = false;

    /**
     * A new receiver instance is created for each broadcast. This constructor therefore leaves the
     * static isFirstLaunch untouched so it survives between broadcasts.
     */
    public WidgetProvider() {
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();
            // On older platforms nothing is handled, not even the default dispatch to onUpdate and
            // onDeleted, because super.onReceive sits inside this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (action.equals(REFRESH_ACTION)) {
                    boolean fromApp = intent.getBooleanExtra("from_app", false);
                    // A refresh requested by the app itself skips the network load, only makes the
                    // lists re-query the database, and lifts the first-launch guard.
                    if (fromApp) {
                        // From app
                        forceUpdate(ctx);
                        // Update already done
                        updateAlreadyDone = true;
                        isFirstLaunch = false;
                        return;
                    }

                    if (isFirstLaunch) {
                        return;
                    }

                    if (isRefreshing) {
                        return;
                    }

                    Toast.makeText(ctx, R.string.widget_refresh, Toast.LENGTH_SHORT).show();

                    // Only one load runs at a time: an earlier task is cancelled, and the new one
                    // goes on the thread pool so it does not queue behind other AsyncTasks.
                    if (mAsyncTask != null) {
                        mAsyncTask.cancel(true);
                        mAsyncTask = null;
                    }
                    mAsyncTask = new LoadArticles(ctx);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mAsyncTask.execute();
                    }
                } else if (action.equals(IMAGE_LOADED)) {
                    imageLoadedCount++;
                    // Example: two thumbnails finish, the second broadcast brings the count to 2,
                    // the lists re-query and the count returns to 0; a single leftover download
                    // waits for the next one.
                    if (imageLoadedCount == 2) {
                        // 2 pictures have been downloaded, we can update the UI
                        updateAlreadyDone = true;
                        forceUpdate(ctx);
                        imageLoadedCount = 0;
                    }
                } else if (action.equals(FIRST_LAUNCH)) {
                    if (isFirstLaunch) {
                        return;
                    }

                    isFirstLaunch = true;
                    // Load articles
                    if (mAsyncTask != null) {
                        mAsyncTask.cancel(true);
                        mAsyncTask = null;
                    }

                    mAsyncTask = new LoadArticles(ctx);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                );
                    } else {
                        mAsyncTask.execute();
                    }
                }

                // Lets AppWidgetProvider route the standard widget broadcasts to onUpdate,
                // onDeleted, onEnabled and onAppWidgetOptionsChanged.
                super.onReceive(ctx, intent);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Asks the host to call onDataSetChanged on the list factory of every placed widget of this
     * provider, so the lists re-read the database without a layout rebuild.
     */
    private void forceUpdate(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids;
            ComponentName cn = new ComponentName(ctx, WidgetProvider.class);
            ids = mgr.getAppWidgetIds(cn);
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widgetList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one complete widget: a list backed by WidgetRemoteViewsService, a row click template
     * opening article details, a logo opening the article list, a refresh button and an
     * empty-state view.
     */
    private static RemoteViews buildLayout(Context context, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra(WidgetRemoteViewsService.MAX_WIDTH, mMaxWidth);

        // If widgetIds has never been created, the lookup throws and the service intent is sent
        // without a type.
        try {
            serviceIntent.putExtra(WidgetRemoteViewsService.TYPE, widgetIds.get(appWidgetId));
        } catch (Exception e) {
            // Ignore
        }

        // Copying the extras into the data URI makes the intent differ per widget id and width, so
        // the host does not reuse one factory for intents that differ only in extras.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        rv.setRemoteAdapter(appWidgetId, R.id.widgetList, serviceIntent);

        Intent launchActivity = new Intent(context, DetailsArticlesActivity.class);
        // Each row's fill-in intent from the factory adds its extras to this template when tapped.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0,
                launchActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.widgetList, pendingIntent1);

        // logo -> go back to homepage
        Intent intentHome = new Intent(context, ListArticlesActivity.class);
        intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentHome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentHome, 0);
        rv.setOnClickPendingIntent(R.id.widgetLogo, pendingIntent);

        // refresh
        Intent refreshIntent = new Intent(context, WidgetProvider.class);
        refreshIntent.setAction(REFRESH_ACTION);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one refresh
        // PendingIntent, whose extras are replaced each time a layout is built.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widgetRefresh, refreshPendingIntent);

        // Empty section
        rv.setEmptyView(R.id.widgetList, R.id.widgetEmpty);

        return rv;
    }

    private static LoadArticles mAsyncTask;
    private static HashMap<Integer, Short> widgetIds;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Starts a background load unless one just finished or a forced refresh just ran; either
        // way the given widgets' layouts are rebuilt below.
        if (!updateAlreadyDone) {
            if (mAsyncTask != null) {
                mAsyncTask.cancel(true);
                mAsyncTask = null;
            }

            mAsyncTask = new LoadArticles(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAsyncTask.execute();
            }
        }
        updateAlreadyDone = false;

        try {
            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews rv = buildLayout(context, appWidgetIds[i]);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The map is created on demand so the removals below never meet a null map.
        if (widgetIds == null) {
            widgetIds = new HashMap<Integer, Short>();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The "widgets" preference lists ids, each followed by a comma. Example: "12,34," with
        // widget 34 deleted becomes "12,", and the "widget_34" entry is removed.
        String widgets = prefs.getString("widgets", "");
        for (int i = 0; i != appWidgetIds.length; i++) {
            widgets = widgets.replaceAll(appWidgetIds[i] + ",", "");
            editor.remove("widget_" + appWidgetIds[i]);

            widgetIds.remove(appWidgetIds[i]);
        }
        editor.putString("widgets", widgets);
        editor.commit();
    }

    /**
     * Loads the newest articles in the background. The constructor marks a refresh as running, and
     * onPostExecute, on the main thread, clears the flags and reports the outcome.
     */
    public class LoadArticles extends AsyncTask<Void, Void, Short> {

        private final short LOAD_ERROR = 0;
        private final short LOAD_OK = 1;

        private Context mContext;

        public LoadArticles(Context context) {
            mContext = context;
            isRefreshing = true;
        }

        @Override
        protected Short doInBackground(Void... params) {
            try {
                // Fetches a batch of article summaries and stores each in the database; an empty
                // batch leaves the database untouched but still counts as success.
                ArrayList<InitArticleJson> listArticles = Connector.loadJsonTitre(1, 15, 0, mContext, false, 0, null);
                if (listArticles.size() > 0) {
                    DBManager dbManager = new DBManager(mContext);
                    for (int i = 0; i != listArticles.size(); i++) {
                        dbManager.addOrUpdateArticleMini(listArticles.get(i), "articles", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return LOAD_ERROR;
            }

            return LOAD_OK;
        }

        @Override
        protected void onPostExecute(Short aShort) {
            super.onPostExecute(aShort);

            // A cancelled task never reaches this method, so the flags stay set until its
            // replacement finishes.
            isFirstLaunch = false;
            isRefreshing = false;
            updateAlreadyDone = true;

            if (aShort == LOAD_OK) {
                Toast.makeText(mContext, R.string.widget_loading_over, Toast.LENGTH_SHORT).show();
                // Only a successful load makes the lists re-query; on error the widgets keep their
                // old rows.
                forceUpdate(mContext);
            } else {
                Toast.makeText(mContext, R.string.error_widget_loading_comments, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds and applies one widget's layout outside the broadcast flow, as
     * WidgetConfigurationActivity does right after placement.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the widget RemoteViews instance
        RemoteViews views = buildLayout(context, appWidgetId);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A missing option reads as 0. The width is stored for all widgets, but only this widget
        // is rebuilt, and the width reaches its factory through the MAX_WIDTH extra.
        mMaxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        // Construct the widget RemoteViews instance
        RemoteViews rv = buildLayout(context, appWidgetId);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

}
