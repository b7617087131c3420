/*
 * Lets the user type a query, downloads matching articles on a background task, stores them in the
 * local database as search results and then shows them by reading the database back through a
 * cursor adapter. search() is the single entry point used by the keyboard action, the search
 * button and refresh(). It cancels any LoadSearch still running before starting a new one.
 * LoadSearch reports to the UI through the handler, which stops the progress wheel, tells the host
 * activity the refresh ended and shows a notice for an empty result or a failure. Tapping a row
 * opens the detail screen with the ids of every row in the current result cursor.
 */
package com.albetec.app.fragment;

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
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.fragment.adapter.ArticlesAdapter;
import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneAndAd;
import com.albetec.app.fragment.adapter.loader.ArticlesLoader;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.ProgressWheel;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class SearchFragment extends ListFragment implements TextView.OnEditorActionListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Message codes LoadSearch sends to the handler: 0 once the adapter holds the stored results,
     * 1 when downloading, storing or reading back failed.
     */
    private final int SEARCH_OK = 0, SEARCH_NOK = 1;
    private LoadSearch task;
    private AutoCompleteTextView editText;
    /**
     * Last trimmed query submitted by the button or the keyboard; refresh() reruns it instead of
     * rereading the field.
     */
    private String oldResearch;
    /**
     * Static, so every instance shares it: true while the list is touched or flung, false once
     * scrolling is idle.
     */
    public static boolean mBusy = false;
    /**
     * The host activity, cast in onAttach; told when a search starts (onRefresh) and when it ends
     * (onRefreshDone).
     */
    private BaseFragment.OnContentChanged listener;
    private View loadingLayout;
    /**
     * Created on the main thread, so handleMessage runs there and may touch views even when the
     * message comes from LoadSearch's worker thread.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The NullPointerException catch lets the switch below still run when the listener or
            // the loading view has not been set yet.
            try {
                listener.onRefreshDone();
                ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).stopSpinning();
                loadingLayout.setVisibility(View.INVISIBLE);
            } catch (NullPointerException npe) {
            }

            switch (msg.what) {
                case SEARCH_OK:
                    // A successful search with zero rows still counts as success: only an info
                    // notice is shown, and the list is made visible anyway.
                    if (getListView().getCount() == 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(getActivity(), getString(R.string.noResult), Style.INFO).show();
                    }
                    getListView().setVisibility(View.VISIBLE);
                    break;
                case SEARCH_NOK:
                    try {
                        Crouton.cancelAllCroutons();
                        // The same failure code gives two texts: connection_error while the device
                        // is online, no_connection while it is offline.
                        if (Tools.isOnline(getActivity()))
                            Crouton.makeText(getActivity(), getString(R.string.connection_error), Style.ALERT).show();
                        else
                            Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT).show();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement OnContentChanged, so
        // any activity hosting this fragment must implement it.
        listener = (BaseFragment.OnContentChanged) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.layout_search, null);
        editText = (AutoCompleteTextView) view.findViewById(R.id.search);
        editText.setOnEditorActionListener(this);
        view.findViewById(R.id.btnSearch).setOnClickListener(this);
        // The loading view starts GONE; search() shows it and the handler later hides it with
        // INVISIBLE.
        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the query text is saved; onActivityCreated puts it back and onStart then rebuilds
        // the list from the database, with no network call.
        savedInstanceState.putString("search", editText.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Row images load off the main thread through the shared bitmap cache, preloading 5 rows
        // ahead on a pool of 4 threads; the cast below requires the layout's list to be an
        // AsyncListView.
        final BitmapLruCache cache = BaseApplication.getInstance(getActivity()).getBitmapCache();
        final ArticlesLoader loader = new ArticlesLoader(cache);
        final ItemManager.Builder builder = new ItemManager.Builder(loader);
        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(5);
        builder.setThreadPoolSize(4);

        ((AsyncListView) getListView()).setItemManager(builder.build());
        getListView().setOnScrollListener(this);
        getListView().setOnItemClickListener(this);
        if (bundle != null)
            editText.setText(bundle.getString("search"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads cached results for a non-empty field. The trimmed query is URL-encoded in UTF-8
        // just as LoadSearch encodes it when storing and reading back, so "red car" becomes
        // "red+car" in both places and the lookup matches.
        if (editText.getText().toString().trim().length() > 0)
            getListView().setAdapter(new ArticlesAdapter(getActivity(), ((BaseApplication) getActivity().getApplication()).mDb.getSearch(URLEncoder.encode(editText.getText().toString().trim(), java.nio.charset.StandardCharsets.UTF_8))));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void search(final String search) {
        // Page view for analytics with spaces turned into '+'; any failure here, such as a host
        // that is not ListArticlesActivity, is swallowed so the search still runs.
        try {
            ((ListArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1) + "search/" + search.replaceAll(" ", "+"));
        } catch (Exception e) {
        }
        try {

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // Callers pass a trimmed query, so a field holding only spaces gets the empty-search
            // alert and starts no task.
            if (search.length() == 0) {

                Crouton.cancelAllCroutons();
                Crouton.makeText(getActivity(), getString(R.string.emptySearch), Style.ALERT).show();
            } else {
                // Cancels the previous search so only one LoadSearch at a time can fill the list;
                // its progress wheel is stopped because the new task restarts it in onPreExecute.
                if (task != null) {

                    task.cancel(true);
                    task = null;
                    ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).stopSpinning();
                }
                loadingLayout.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.INVISIBLE);
                // From Honeycomb on, execute() runs tasks one after another on a single thread, so
                // the thread pool is named explicitly to let this search run in parallel with
                // other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task = new LoadSearch();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search);
                } else {
                    task = new LoadSearch();
                    task.execute(search);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Accepts the Done action and the hardware Enter key (IME_NULL). Enter delivers both a
        // down and an up event, so only ACTION_DOWN, or the null event an IME action sends, starts
        // a search; returning true consumes the up event as well.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_NULL) {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                oldResearch = editText.getText().toString().trim();
                search(oldResearch);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        oldResearch = editText.getText().toString().trim();
        search(oldResearch);
    }

    /**
     * Reruns the last submitted query; before any submission it falls back to the current field
     * text.
     */
    public void refresh() {
        if (oldResearch != null)
            search(oldResearch);
        else {
            oldResearch = editText.getText().toString().trim();
            search(oldResearch);
        }
    }

    /**
     * UI work happens in onPreExecute and in the Runnable posted to the main thread;
     * doInBackground only downloads and stores.
     */
    public class LoadSearch extends AsyncTask<String, Void, Void> {

        @Override
        public void onPreExecute() {
            try {
                listener.onRefresh();
                ((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).spin();
            } catch (NullPointerException npe) {
            }
        }

        @Override
        protected Void doInBackground(final String... params) {

            if (!isCancelled()) {

                try {
                    // Asks for twice the cached-articles preference, so the default of 15 fetches
                    // up to 30 results.
                    int nbArticles = ((BaseApplication) getActivity().getApplication()).mPrefs.getInt(getString(R.string.pref_cache_articlesDown), 15) * 2;
                    final DBManager mDB = ((BaseApplication) getActivity().getApplication()).mDb;
                    ArrayList<InitArticleJson> listArticles = Connector.loadSearch(URLEncoder.encode(params[0], "UTF-8"), nbArticles, getActivity(), Tools.on10InchesTablet(getActivity()));

                    // Each result is inserted or updated in the "articles" table tagged
                    // TYPE_SEARCH, which is what getSearch reads back.
                    for (int i = 0; i != listArticles.size(); i++)
                        mDB.addOrUpdateArticleMini(listArticles.get(i), "articles", InitArticleJson.TYPE_SEARCH);

                    // The adapter must be set on the main thread. Cancellation is checked again
                    // here because a newer search may cancel this task after its download
                    // finished.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isCancelled())
                                return;
                            try {
                                getListView().setAdapter(new ArticlesAdapter(getActivity(),
                                        mDB.getSearch(URLEncoder.encode(params[0], "UTF-8"))
                                ));
                                handler.sendEmptyMessage(SEARCH_OK);
                            } catch (Exception e) {
                                handler.sendEmptyMessage(SEARCH_NOK);
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // A task cancelled by a newer search gets no error notice; only a live task
                    // reports failure.
                    if (!isCancelled())
                        handler.sendEmptyMessage(SEARCH_NOK);
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Updates mBusy from the scroll state: idle clears it, touch scrolling and flinging set it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                Thread t = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                t.run();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }

    /**
     * Opens the detail screen for the tapped article and passes the ids of all current results so
     * the detail screen receives the whole result list.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final ArticlesAdapterAlaUneAndAd.ViewHolder vh;
        // The tapped article's id comes from the view holder stored in the row's tag.
        vh = (ArticlesAdapterAlaUneAndAd.ViewHolder) view.getTag();

        final ArrayList<String> articles = new ArrayList<String>();

        try {
            Cursor c = ((ArticlesAdapter) getListView().getAdapter()).getCursor();
            // Walks the adapter's cursor from its first row, collecting each "rid" as a string;
            // with no adapter the NullPointerException is caught and the list stays empty.
            c.moveToFirst();
            do
                articles.add("" + c.getInt(c.getColumnIndex("rid")));
            while (c.moveToNext());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        final Intent iArticle = new Intent(getActivity(), DetailsArticlesActivity.class);
        // The tapped id is sent both as the article to open and as the current one; catId 0 with
        // search type and mode marks it as coming from search.
        iArticle.putExtra("artId", "" + vh.rId);
        iArticle.putExtra("catId", 0);
        iArticle.putExtra("currentArticle", "" + vh.rId);
        iArticle.putExtra("type", InitArticleJson.TYPE_SEARCH);
        iArticle.putExtra("mode", ListArticlesFragment.MODE_SEARCH);
        iArticle.putStringArrayListExtra("listArticles", articles);
        // Started from the activity, so the activity's onActivityResult receives request code 100.
        getActivity().startActivityForResult(iArticle, 100);
    }
}
