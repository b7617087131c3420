/*
 * Shows a grid of videos of one type, read page by page from the local database and updated from
 * the network by LoadVideos, which adds videos it has not stored yet and updates the others. A
 * load starts on first creation when nothing is cached or the last update is at least 23 hours
 * old, on pull-to-refresh, on refresh() and on a click that moves to the next page. LoadVideos
 * reports through the handler with code 0 for failure or an empty reply, 1 when something new was
 * stored and 2 when nothing was new; the handler then refreshes the grid through setContent or
 * shows a notice or a placeholder view. The inherited isLoading flag keeps the refresh, pull and
 * click paths from starting a second load while one runs.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.YoutubeVideo;
import com.albetec.app.fragment.adapter.VideoAdapter;
import com.albetec.app.fragment.adapter.loader.VideoLoader;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.ProgressWheel;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

public class VideoFragment extends BaseArticleFragment implements
        PullToRefreshBase.OnRefreshListener<AsyncGridView>, View.OnClickListener {

    /**
     * Page size: setContent shows the first currentPage × 18 rows, so page 2 shows 36, and
     * LoadVideos downloads 18 per page.
     */
    private static final int NB_VIDEOS_PER_PAGE = 18;
    private PullToRefreshAsyncGridView mGridView;
    private VideoAdapter mAdapter;
    /**
     * Video category passed to every database query and to the download; saved in
     * onSaveInstanceState so a recreated fragment keeps it.
     */
    private int type;
    private RelativeLayout layout;
    /**
     * Shown instead of the grid while nothing can be displayed; holds the pgBar1 progress wheel
     * that LoadVideos spins.
     */
    private LinearLayout loadingLayout;

    /**
     * This sets fields on an existing instance rather than creating one. It must run before
     * onActivityCreated, which reads type (a recreated instance reads it back from its saved state).
     */
    public void init(Context c, int type) {

        this.type = type;
        context = c;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = (RelativeLayout) inflater.inflate(R.layout.layout_videos, container, false);
        mGridView = (PullToRefreshAsyncGridView) layout.findViewById(R.id.listVideos);
        loadingLayout = (LinearLayout) layout.findViewById(R.id.loadingVideos);
        mGridView.setOnRefreshListener(this);
        mGridView.getRefreshableView().setDrawSelectorOnTop(true);
        mGridView.setPullToRefreshOverScrollEnabled(false);
        mGridView.setShowIndicator(false);
        // A recreated fragment resumes on the page it was showing.
        if (savedInstanceState != null)
            currentPage = savedInstanceState.getInt("currentPage");
        return layout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            type = savedInstanceState.getInt("type", type);

        setRetainInstance(false);
        // Only this cursor's count is used below, to choose between the loading view and filling
        // the grid.
        c = ((BaseApplication) getActivity().getApplication()).mDb.getVideos("1", type);

        if (c.getCount() == 0) {
            mGridView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else
            setContent();
        // Runs only on first creation. The cutoff is now minus 23 hours, and a missing
        // "vid_lastUpdate" defaults to that same cutoff, so it counts as stale. Example: last
        // update at 10:00, next day at 9:00 the cutoff is 10:00, 10:00 >= 10:00, so a load starts.
        if (listener != null && savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -23);
            Date d = new Date(((BaseApplication) getActivity().getApplication()).mPrefs.getLong("vid_lastUpdate", cal.getTimeInMillis()));
            if (c.getCount() == 0 || cal.getTimeInMillis() >= d.getTime()) {
                listener.onRefresh();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new LoadVideos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new LoadVideos().execute();
            }
        }
        // Analytics page view; failures are ignored so a host that is not ListArticlesActivity
        // still works.
        try {
            ((ListArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1) + "videos/");
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
    }

    @Override
    public String getTitle(Context c) {
        return c.getString(R.string.videos);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void refresh() {
        super.refresh();
        if (!isLoading) {
            listener.onRefresh();
            // A throwaway cursor only tells whether any video of this type is stored; it is closed
            // at once.
            Cursor countCursor = ((BaseApplication) getActivity().getApplication()).mDb.getVideos("0,1", type);
            boolean noVideos = countCursor.getCount() == 0;
            countCursor.close();
            // With nothing stored the loading view is shown; otherwise the grid's own
            // pull-to-refresh indicator is shown while it loads.
            if (noVideos) {

                mGridView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                mGridView.setRefreshing();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new LoadVideos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new LoadVideos().execute();
        }
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null)
                listener.onRefreshDone();
            // Every result first ends the pull-to-refresh animation and tells the host the refresh
            // is done.
            mGridView.onRefreshComplete();
            switch (msg.what) {
                // Nothing new: a visible grid is simply rebuilt; a hidden grid is only revealed
                // and the loading view removed, without requerying.
                case 2:
                    if (mGridView.getVisibility() == View.VISIBLE || mGridView.getRefreshableView().getVisibility() == View.VISIBLE) {
                        setContent();
                        return;
                    } else {
                        mGridView.setVisibility(View.VISIBLE);
                        mGridView.getRefreshableView().setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        return;
                    }
                // New videos stored: falls out of the switch to setContent so they appear.
                case 1:
                    break;
                case 0:
                    // A failure reported after the fragment left its activity does nothing more.
                    if (!isAdded())
                        return;
                    final Cursor c = ((BaseApplication) getActivity().getApplication()).mDb.getVideos(null, type);
                    // Stored videos exist, so the grid stays and only a notice is shown.
                    if (c.getCount() > 0) {
                        try {
                            Crouton.cancelAllCroutons();
                            if (Tools.isOnline(context))
                                Crouton.makeText((Activity) context,
                                        getString(R.string.connection_error), Style.ALERT).show();
                            else
                                Crouton.makeText((Activity) context,
                                        getString(R.string.no_connection), Style.ALERT).show();
                        } catch (Exception e) {
                        }
                        // Undoes the page step from onClick. Example: clicking on page 1 sets
                        // oldCurrentPage 1 and currentPage 2; a failure returns to 1, and
                        // setContent then shows 18 rows again.
                        currentPage = oldCurrentPage;
                    } else {
                        // Nothing to show at all: the whole layout, grid and loading view
                        // included, is replaced by a placeholder.
                        mGridView.setVisibility(View.GONE);
                        layout.removeAllViews();
                        View v;
                        // For type 1 while online the empty-brand view is used; in every other
                        // case a no-connection view whose tap rebuilds the grid and retries.
                        if (type == 1 && Tools.isOnline(context))
                            v = LayoutInflater.from(context).inflate(R.layout.layout_empty_video_brand, null, false);
                        else {
                            v = LayoutInflater.from(context).inflate(R.layout.no_connection, null);
                            v.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(View v) {

                                    layout.removeAllViews();
                                    View view = LayoutInflater.from(context).inflate(R.layout.layout_videos, null, false);
                                    // loadingLayout and mGridView now point into the new layout, because
                                    // LoadVideos looks up pgBar1 inside loadingLayout and setContent fills mGridView.
                                    loadingLayout = (LinearLayout) view.findViewById(R.id.loadingVideos);
                                    mGridView = (PullToRefreshAsyncGridView) view.findViewById(R.id.listVideos);
                                    // The new grid needs the same setup onCreateView gave the
                                    // first one.
                                    mGridView.setOnRefreshListener(VideoFragment.this);
                                    mGridView.getRefreshableView().setDrawSelectorOnTop(true);
                                    mGridView.setPullToRefreshOverScrollEnabled(false);
                                    mGridView.setShowIndicator(false);
                                    layout.addView(view);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        new LoadVideos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        new LoadVideos().execute();
                                }
                            });
                        }
                        // The placeholder is added, centred, only while the fragment is visible
                        // and attached.
                        if (isVisible() && isAdded()) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            v.setLayoutParams(lp);

                            layout.addView(v);
                        }
                    }

                    // This local cursor is closed here; it shadows the field c.
                    c.close();
                    break;

                default:
                    return;
            }
            // Reached for codes 0 and 1; code 2 and unknown codes have already returned.
            setContent();
        }
    };

    /**
     * Builds the adapter the first time and only swaps its cursor afterwards. The query string
     * asks for rows from 0 up to currentPage × 18, e.g. page 3 gives "0, 54".
     */
    @SuppressLint("NewApi")
    private void setContent() {
        if (isAdded()) {
            if (mAdapter == null) {
                try {
                    int width;
                    // Display.getSize exists from API 13; older systems use getWidth. Half the
                    // screen width is passed to the adapter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point size = new Point();
                        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                        width = size.x;
                    } else
                        width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                    mAdapter = new VideoAdapter(
                            getActivity(),
                            R.layout.layout_videos_item,
                            ((BaseApplication) getActivity().getApplication()).mDb.getVideos("0, " + currentPage * NB_VIDEOS_PER_PAGE, type),
                            width / 2);

                } catch (Exception e) {
                }

            } else {
                mAdapter.changeCursor(
                        ((BaseApplication) getActivity().getApplication()).mDb.getVideos("0, " + currentPage * NB_VIDEOS_PER_PAGE, type));
            }
            // With rows, the grid gets the adapter and a new image ItemManager (5 preloaded, 4
            // threads) and the loading view is hidden; with none, the loading view is shown and
            // set as the grid's empty view.
            if (mAdapter.getCount() > 0) {
                mGridView.getRefreshableView().setAdapter(mAdapter);
                final ItemManager.Builder builder = new ItemManager.Builder(new VideoLoader(BaseApplication.getInstance(getActivity()).getBitmapCache()));
                builder.setPreloadItemsEnabled(true).setPreloadItemsCount(5);
                builder.setThreadPoolSize(4);

                mGridView.getRefreshableView().setItemManager(builder.build());
                mGridView.setVisibility(View.VISIBLE);
                mGridView.getRefreshableView().setVisibility(View.VISIBLE);
                mGridView.onRefreshComplete();
                loadingLayout.setVisibility(View.GONE);
            } else {
                mGridView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                mGridView.setEmptyView(loadingLayout);
            }
        }
    }


    /**
     * Pull-to-refresh: shows what is stored, then downloads the current page again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onRefresh(PullToRefreshBase<AsyncGridView> refreshView) {

        if (!isLoading) {
            listener.onRefresh();
            setContent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadVideos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                new LoadVideos().execute();
        }
    }

    /**
     * Moves to the next page: the previous page is kept in oldCurrentPage so a failed load can
     * step back, stored rows are shown at once, then the page is downloaded.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        if (!isLoading) {
            listener.onRefresh();
            oldCurrentPage = currentPage;
            currentPage++;
            setContent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadVideos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                new LoadVideos().execute();
        }
    }

    /**
     * isLoading is set in onPreExecute on the main thread, so a second trigger arriving before the
     * background work starts is already refused; doInBackground clears it when done.
     */
    private class LoadVideos extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            isLoading = true;
            ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).spin();
        }

        @Override
        protected Void doInBackground(Void... params) {
            isLoading = true;
            try {
                // A detached fragment sends the failure code without any network call.
                if (!isAdded()) {
                    handler.sendEmptyMessage(0);
                    return null;
                }
                // The 1-based start index is (currentPage - 1) × 18 + 1: page 1 starts at 1, page
                // 3 at 37. The boolean is false only on a small smartphone.
                ArrayList<YoutubeVideo> videos = Connector.loadVideos(
                        currentPage == 1 ? 1
                                : (((currentPage - 1) * NB_VIDEOS_PER_PAGE) + 1),
                        NB_VIDEOS_PER_PAGE,
                        context,
                        Tools.onSmallSmartphone(getActivity(), getActivity().getWindowManager()) ? false : true,
                        type);
                boolean newContent;

                if (videos.size() > 0) {
                    DBManager mDB = ((BaseApplication) getActivity().getApplication()).mDb;
                    newContent = false;
                    // Each video is added if not stored for this type, or updated; newContent
                    // becomes true when at least one was added.
                    for (int i = 0; i != videos.size(); i++) {
                        if (!mDB.isAlreadyInTheDatabase(videos.get(i), type)) {
                            mDB.addVideo(videos.get(i));
                            newContent = true;
                        } else
                            mDB.updateVideo(videos.get(i));
                    }

                    // The update time is stored only when the reply held videos, so an empty or
                    // failed load leaves the old time and the next creation tries again.
                    if (newContent)
                        handler.sendEmptyMessage(1);
                    else
                        handler.sendEmptyMessage(2);
                    ((BaseApplication) getActivity().getApplication()).mPrefs.edit().putLong("vid_lastUpdate", new Date().getTime()).commit();
                } else
                    handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);

            }
            isLoading = false;
            return null;
        }

        /**
         * Runs on the main thread after every outcome, stopping the wheel that onPreExecute
         * started.
         */
        @Override
        protected void onPostExecute(Void result) {

            ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).stopSpinning();
        }
    }
}
