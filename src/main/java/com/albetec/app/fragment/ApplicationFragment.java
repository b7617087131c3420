/*
 * Lists applications stored in the local database and keeps them current from the network.
 * onActivityCreated shows the stored rows at once and starts the LoadApps task when nothing is
 * stored or the last update came before 01:00 today. The task saves downloaded apps to the
 * database in the background and posts one of three codes to handler, which then redraws the list,
 * shows a connection alert or swaps in a retry view. refresh, reached through pull-to-refresh,
 * runs the same task unless isLoading shows one is already running. The inherited isLoading and
 * currentPage fields are shared with the task and restored in onCreateView.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.Application;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.fragment.adapter.AppAdapter;
import com.albetec.app.fragment.adapter.loader.AppLoader;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.ProgressWheel;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Date;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

@SuppressLint("ParserError")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ApplicationFragment extends BaseArticleFragment implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<AsyncListView>,
        AppAdapter.OnAppClickedListener {

    /**
     * Progress view shown instead of the list while nothing is stored; the retry path in handler
     * points this field at a newly inflated view.
     */
    private LinearLayout loadingLayout;
    /**
     * getRefreshableView returns the AsyncListView inside this wrapper, which holds the adapter,
     * header and footer; the retry path also replaces this field.
     */
    private PullToRefreshAsyncListView listView;
    /**
     * Rebuilt on every setupContent call, with this fragment as its share listener.
     */
    private AppAdapter mAdapter;
    /**
     * Root view returned by onCreateView; handler empties and refills it when switching to and
     * from the no-connection view.
     */
    private RelativeLayout layout;

    /**
     * Sets the new fragment's context until it is attached.
     */
    public static BaseArticleFragment newInstance(Context ctx) {
        BaseArticleFragment pageFragment = new ApplicationFragment();
        Bundle bundle = new Bundle();
        pageFragment.setArguments(bundle);
        pageFragment.context = ctx;
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = (RelativeLayout) inflater.inflate(R.layout.layout_app, container, false);
        listView = (PullToRefreshAsyncListView) layout.findViewById(R.id.appList);

        // These values come from the base classes' onSaveInstanceState. The host is told whether a
        // load was under way so its refresh indicator matches, and listener is already set because
        // onAttach runs before onCreateView.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
            isLoading = savedInstanceState.getBoolean("isLoading");

            if (isLoading) {
                listener.onRefresh();
            } else {
                listener.onRefreshDone();
            }
        }

        loadingLayout = (LinearLayout) layout.findViewById(R.id.loadingApps);

        return layout;
    }

    /**
     * Wires refresh and item clicks to this fragment and adds matching header and footer buttons
     * that start a fixed package through Tools.startApplication. It must run before an adapter is
     * set, since ListView on older Android accepts header and footer views only before setAdapter,
     * and each call adds new views, so it runs once per list view.
     */
    private void fillListView() {
        listView.setShowIndicator(false);
        listView.setOnRefreshListener(this);
        listView.getRefreshableView().setOnItemClickListener(this);

        Button header = (Button) LayoutInflater.from(context).inflate(R.layout.layout_app_top, null);
        header.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.logo_appxoid, 0);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startApplication("albetec.mtl.appxoid", context);
            }
        });
        listView.getRefreshableView().addHeaderView(header);

        Button footer = (Button) LayoutInflater.from(context).inflate(R.layout.layout_app_bottom, null);
        footer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.logo_appxoid, 0);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.startApplication("albetec.mtl.appxoid", context);
            }
        });
        listView.getRefreshableView().addFooterView(footer);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        // Cursor held in the inherited c field, used here only to choose between the loading view
        // and the stored list.
        c = ((BaseApplication) getActivity().getApplication()).mDb
                .getApps("1");

        // Row images load through AppLoader on a pool of 4 threads, with preloading of 5 items
        // enabled.
        ItemManager.Builder builder = new ItemManager.Builder(
                new AppLoader(
                        BaseApplication.getInstance(getActivity())
                                .getBitmapCache()));
        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(5);
        builder.setThreadPoolSize(4);
        // Header and footer are added here, before setupContent sets the adapter.
        fillListView();
        listView.getRefreshableView().setItemManager(builder.build());

        if (c.getCount() == 0) {
            listView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            setupContent();
        }

        // Only on a fresh start: after recreation, the saved isLoading has already driven the
        // listener in onCreateView.
        if (listener != null && savedInstanceState == null) {
            // cal becomes today at 01:00 local time, keeping the current seconds and milliseconds.
            // It is also the default when no update time is stored, so on a first run the two
            // times are equal and a download starts.
            Date cal = new Date();
            cal.setMinutes(0);
            cal.setHours(1);
            Date d = new Date(
                    ((BaseApplication) getActivity().getApplication()).mPrefs
                            .getLong("apps_lastUpdate", cal.getTime()));

            // Example: a last update yesterday at 23:00 is before today's 01:00, so a download
            // starts; a last update today at 09:00 is after it, so the stored list is kept. An
            // empty table always forces a download.
            if (c.getCount() == 0 || cal.getTime() >= d.getTime()) {
                listener.onRefresh();
                // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread
                // pool lets this download run beside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new LoadApps().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new LoadApps().execute();
                }
            }
        }

        // The cast fails when the host is not a ListArticlesActivity; the exception is dropped so
        // tracking cannot stop the screen from loading.
        try {
            ((ListArticlesActivity) getActivity()).mGaTracker
                    .sendView(getString(R.string.albetec_url1)
                            + "applications/");
        } catch (Exception e) {
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.apps);
    }

    @Override
    public void refresh() {
        super.refresh();

        if (!isLoading) {
            isLoading = true;
            listener.onRefresh();
            Cursor stored = ((BaseApplication) getActivity().getApplication()).mDb
                    .getApps("0,1");
            if (stored.getCount() == 0) {
                listView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            }
            stored.close();
            // Same executor choice as in onActivityCreated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadApps().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadApps().execute();
            }
        }
    }

    /**
     * Created without a Looper argument, it binds to the thread that constructs the fragment, so
     * LoadApps can post from its worker thread and the view work below runs on that thread. Codes:
     * 0 for a failed or empty download, 1 when new apps were stored, 2 when only known apps were
     * updated. For every code the listener is told the load ended and the spinner is hidden,
     * before isAdded is checked.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onRefreshDone();
            }
            loadingLayout.setVisibility(View.GONE);

            // Once detached, getActivity() and getString would fail, so view changes are skipped.
            if (isAdded()) {
                switch (msg.what) {
                    case 0:
                        Cursor c = ((BaseApplication) getActivity()
                                .getApplication()).mDb.getApps(null);

                        // Stored apps stay on screen; only the pull indicator closes and an alert
                        // explains the failure, worded by whether the device reports a network
                        // connection.
                        if (c.getCount() > 0) {
                            try {
                                listView.onRefreshComplete();
                                // Clears earlier alerts so repeated failures do not queue up
                                // behind each other.
                                Crouton.cancelAllCroutons();

                                if (Tools.isOnline(context)) {
                                    Crouton.makeText(
                                            (Activity) context,
                                            getString(R.string.connection_error),
                                            Style.ALERT).show();
                                } else {
                                    Crouton.makeText((Activity) context,
                                            getString(R.string.no_connection),
                                            Style.ALERT).show();
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // With nothing stored, the whole layout is swapped for a centred
                            // no-connection view. Tapping it re-inflates the app layout, points
                            // loadingLayout and listView at the new views and retries the download.
                            listView.setVisibility(View.GONE);
                            layout.removeAllViews();
                            View v = LayoutInflater.from(context).inflate(
                                    R.layout.no_connection, null);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            v.setLayoutParams(lp);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    layout.removeAllViews();
                                    View view = LayoutInflater.from(context)
                                            .inflate(R.layout.layout_app, null,
                                                    false);
                                    loadingLayout = (LinearLayout) view
                                            .findViewById(R.id.loadingApps);
                                    listView = (PullToRefreshAsyncListView) view.findViewById(R.id.appList);
                                    fillListView();
                                    // The retry list gets a default ItemManager, without the
                                    // preload and thread-pool settings from onActivityCreated.
                                    listView.getRefreshableView().setItemManager(new ItemManager.Builder(new AppLoader(BaseApplication.getInstance(getActivity()).getBitmapCache())).build());
                                    layout.addView(view);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        new LoadApps()
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new LoadApps().execute();
                                    }
                                }
                            });

                            layout.addView(v);
                        }

                        // Closed on both branches once the row count has been used.
                        c.close();

                        break;
                    // New rows arrived: rebuild the adapter from the database.
                    case 1:
                        setupContent();
                        break;
                    // Nothing new: if the list was hidden behind the loading view, only reveal it;
                    // otherwise rebuild so updated rows show.
                    case 2:
                        if (listView.getVisibility() != View.VISIBLE
                                && listView.getRefreshableView().getVisibility() != View.VISIBLE) {
                            listView.setVisibility(View.VISIBLE);
                            listView.getRefreshableView()
                                    .setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                        } else {
                            setupContent();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Downloads the app list off the UI thread and stores it. Results reach the screen only
     * through handler messages, and onPostExecute stops the spinner started in onPreExecute.
     */
    private class LoadApps extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).spin();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set here as well, because onActivityCreated starts this task without going through
            // refresh.
            isLoading = true;

            try {
                ArrayList<Application> apps = Connector
                        .loadApps(10, context);

                if (apps.size() > 0) {
                    boolean newContent = false;
                    DBManager mDB = ((BaseApplication) getActivity()
                            .getApplication()).mDb;
                    // Walks the download from last to first, inserting apps the database lacks and
                    // updating known ones, so every downloaded app ends up stored.
                    for (int i = apps.size() - 1; i >= 0; i--) {
                        if (!mDB.isAlreadyInTheDatabase(apps.get(i))) {
                            mDB.addApp(apps.get(i));
                            newContent = true;
                        } else {
                            mDB.updateApp(apps.get(i));
                        }
                    }

                    // Example: of 3 downloaded apps, one not yet stored gives code 1; all 3
                    // already stored gives code 2. The update time is saved only after a non-empty
                    // download, so a failed or empty one leaves the daily check due.
                    if (newContent) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }

                    ((BaseApplication) getActivity().getApplication()).mPrefs
                            .edit()
                            .putLong("apps_lastUpdate", new Date().getTime())
                            .commit();
                } else {
                    // An empty download is reported the same way as an exception.
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
            }

            // Reached on every path, including after an exception, because the catch block does
            // not rethrow.
            isLoading = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1))
                    .stopSpinning();
        }
    }

    /**
     * Reads rows from the database into a new AppAdapter and shows the list, or the loading view
     * when the adapter is empty. Any exception is dropped, leaving the views as they were.
     */
    private void setupContent() {
        try {
            ArrayList<Application> apps = new ArrayList<Application>();

            Cursor c = ((BaseApplication) getActivity().getApplication()).mDb
                    .getApps("0,21");

            c.moveToFirst();
            do {
                apps.add(new Application(c));
            } while (c.moveToNext());
            c.close();

            mAdapter = new AppAdapter(context, R.layout.layout_app_item, apps,
                    false);
            mAdapter.setOnAppClickedListener(this);

            if (mAdapter.getCount() > 0) {
                listView.getRefreshableView().setAdapter(mAdapter);
                listView.setVisibility(View.VISIBLE);

                // The slide-in animation plays only on 10-inch tablets.
                if (Tools.on10InchesTablet(context)) {
                    listView.startAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.slide_in_from_bottom));
                }

                listView.getRefreshableView().setVisibility(View.VISIBLE);
                listView.onRefreshComplete();
                loadingLayout.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                // With the loading view as its empty view, the ListView shows it automatically
                // whenever the adapter has no rows.
                listView.setEmptyView(loadingLayout);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The row's ViewHolder supplies the package name. It is tracked as a page view, reported
     * through ApplicationSender with this class name plus a "-tablette" or "-smartphone" suffix,
     * and then opened in the Play Store.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        AppAdapter.ViewHolder vh = (AppAdapter.ViewHolder) arg1.getTag();

        if (getActivity() != null) {
            ((ListArticlesActivity) getActivity()).mGaTracker
                    .sendView(getString(R.string.albetec_url1)
                            + "applications/?pname=" + vh.pname);
        }

        // Same executor choice as for LoadApps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Connector.ApplicationSender(context).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, vh.pname, getClass().getName()
                    + ((Tools.on10InchesTablet(context)) ? "-tablette"
                    : "-smartphone"));
        } else {
            new Connector.ApplicationSender(context).execute(vh.pname, getClass()
                    .getName()
                    + ((Tools.on10InchesTablet(context)) ? "-tablette"
                    : "-smartphone"));
        }

        Tools.openPlayStore(getActivity(), vh.pname);
    }

    /**
     * Called by AppAdapter for a row's share action. The share_app_custom format receives the app
     * name and then marketUrl followed by the package name, and the chooser lets the user pick the
     * receiving app.
     */
    @Override
    public void share(String pname, String appName) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.share_app_custom_title) + " " + appName);
        String message = String.format(getString(R.string.share_app_custom),
                appName, getString(R.string.marketUrl) + pname);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent,
                getString(R.string.share_app_intent)));
    }

    /**
     * Pull gesture on the list; it goes through refresh so the isLoading guard applies.
     */
    @Override
    public void onRefresh(PullToRefreshBase<AsyncListView> refreshView) {
        refresh();
    }

}
