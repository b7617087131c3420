/*
 * Shows a pull-to-refresh list of articles for one category and article type, read from the local
 * database and topped up from the network. onActivityCreated builds the list, its header and
 * footer and its adapter, then decides whether to fetch, based on how many rows are cached and on
 * the last update time stored in preferences. A pull, a refresh call or scrolling to the end
 * starts a LoadArticles task, which writes fetched articles to the database off the main thread
 * and posts a message to handler. handler then re-queries the database through setupContent on the
 * main thread. The fields isLoading, isLoadingFull, retry, currentPage and oldCurrentPage tie
 * these paths together, and when ads are enabled a pager of headline items is wrapped together
 * with the article adapter.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.AlaUne;
import com.albetec.app.database.ArticleJson;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.fragment.adapter.ArticlesAdapter;
import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneAndAd;
import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneOnly;
import com.albetec.app.fragment.adapter.loader.ArticlesLoader;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class ListArticlesFragment extends BaseListArticleFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<AsyncListView>, AbsListView.OnScrollListener, android.view.View.OnClickListener {

	/** true once the listener has been told that the activity is created **/
    private boolean onActivityCreatedAlreadyFired = false;

	// handler messages
	public static final int HND_ERROR_LOADING = 0;
	/**
	 * Codes that LoadArticles posts to handler to report the end of a load.
	 */
	public static final int HND_LOADING_OK = 1;

	// modes
	public static final int MODE_NEWS = 0;
	public static final int MODE_SEARCH = 1;
	public static final int MODE_EVENT = 2;
	public static final int MODE_BRAND = 3;
	/**
	 * MODE_XPERIENCE loads through Connector.loadXperience when no author filter is set, and adds
	 * a header of five author buttons. The mode is also forwarded to the details activity.
	 */
	public static final int MODE_XPERIENCE = 4;
	
	/** mode de la liste (permet de repérer si on est dans la partie brand ou non) **/
	private int mode;
	
	/**
	 * When true, the article adapter is wrapped in ArticlesAdapterAlaUneAndAd. The value is saved
	 * and restored with the instance state.
	 */
	private boolean displayAd;
	/** Id de la catégorie à charger (-1 : fenêtre des favoris) **/
	public int categoryId;
	/** Type d'article **/
	public int type;
	/**
	 * Static, so it is shared by every instance. While it is true, AlauneAdapter stores the image
	 * URL in the view tag instead of loading the image.
	 */
	public static boolean mBusy = false;
	/**
	 * The most recently started load task. It is replaced on each fetch and cancelled when the
	 * category changes.
	 */
	private LoadArticles la;
	/**
	 * True between the moment the titles are stored and the end of the task. While it is true,
	 * refresh cancels la before it starts a new task.
	 */
	private boolean isLoadingFull = false;

	/**
	 * mAdapter always holds the ArticlesAdapter over the article cursor. mAdapterBis is built only
	 * when displayAd is true, and it is the adapter the list shows in that case.
	 */
	private BaseAdapter mAdapter, mAdapterBis;
	private Button headerFavs;
	private View header;
	private View footerView;
	/**
	 * Counts refresh calls since the last successful load. refresh starts no task once the count
	 * passes 3. HND_LOADING_OK and changeCategory reset it to 0.
	 */
	private int retry = 0;

	/**
	 * An author filter, where null means no filter. It is passed to the database query and to the
	 * connector, and a non-null value keeps the footer off and enables paging in the special mode.
	 */
	private String author;

	/**
	 * Sets fields on an existing instance and should be called before the fragment is attached.
	 * Only categoryId and displayAd are written to the saved state.
	 */
	public void init(Context c, int category, int typeArticle, boolean hasAd, int currentMode) {
		// mode and type are not part of the saved state, so after the system recreates the
		// fragment they keep their field defaults (0) unless init is called again.
		context = c;
		type = typeArticle;
		categoryId = category;
		displayAd = hasAd;
		mode = currentMode;
	}
	
	/**
	 * We save here the category id and if we want to display ads
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated, where these values override those given by init.
		outState.putInt("categoryId", categoryId);
		outState.putBoolean("displayAd", displayAd);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set up the list view
		fillListView();

		// The shared preferences on the application object are created lazily here, before the
		// first read.
		if (((BaseApplication) getActivity().getApplication()).mPrefs == null) {
			((BaseApplication) getActivity().getApplication()).mPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		}
		// Page size from preferences, default 15. It is also the threshold for an "already filled"
		// cache and for paging in onScroll.
		int nb = ((BaseApplication) getActivity().getApplication()).mPrefs.getInt(
				getString(R.string.pref_cache_articlesDown), 15);
		
		if (savedInstanceState != null) {
			categoryId = savedInstanceState.getInt("categoryId");
			displayAd = savedInstanceState.getBoolean("displayAd");
		}

		// The second argument is built as "0, " plus nb, for example "0, 15" with the default
		// size. The column list selects what the row views need.
		c = ((BaseApplication) getActivity().getApplication()).mDb.getArticles("" + categoryId, "0, "
				+ nb, "articles", type, new String[]{ "author", "date", "thumbnail", "thumbnailHD", "rid",
				"title", "comments", "_id", "type", "excerpt" }, author);
		
		// With nb at 15, having 15 or more cached rows tells the listener now. With fewer, handler
		// does it after the first load completes.
		if (c.getCount() >= nb) {
			// Enough cached articles: inform the listener
			listener.onActivityCreated();
			onActivityCreatedAlreadyFired = true;
		}

		// The item manager preloads 5 rows ahead on 4 threads, and loads thumbnails through
		// ArticlesLoader with the application's bitmap cache.
		BitmapLruCache cache = BaseApplication.getInstance(getActivity()).getBitmapCache();
		ArticlesLoader loader = new ArticlesLoader(cache);
		
		ItemManager.Builder builder = new ItemManager.Builder(loader);
		builder.setPreloadItemsEnabled(true).setPreloadItemsCount(5);
		builder.setThreadPoolSize(4);
		
		// Inflate the footer
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.list_item_bottom, null, false);
        // The footer row is added only to lists that can page: outside MODE_XPERIENCE, with no
        // author filter and not for the favourites (-1).
        if (mode != MODE_XPERIENCE && author == null && categoryId != -1)
            mInternalListView.addFooterView(footerView);
        
		mListView.getRefreshableView().setItemManager(builder.build());
		
		mAdapter = new ArticlesAdapter(context, c);
		// Category 4 gets a header button that launches another application through
		// Tools.startApplication.
		if (categoryId == 4) {

			header = LayoutInflater.from(context).inflate(R.layout.layout_app_top, null);
			((Button) header).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.logo_appxoid, 0);
			header.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Tools.startApplication("albetec.mtl.appxoid", context);
				}
			});
			// The header is added before any adapter is set. If adding it throws, the list is
			// shown without the header.
			try {
				mListView.getRefreshableView().addHeaderView(header);
			} catch (Exception e) {}
		}
		else if (mode == MODE_XPERIENCE) {
			// The five blog buttons in this header are handled by onClick, which changes the
			// author filter.
			header = LayoutInflater.from(context).inflate(R.layout.list_item_header_xperience, null);
			
			header.findViewById(R.id.blog1).setOnClickListener(this);
			header.findViewById(R.id.blog2).setOnClickListener(this);
			header.findViewById(R.id.blog3).setOnClickListener(this);
			header.findViewById(R.id.blog4).setOnClickListener(this);
			header.findViewById(R.id.blog5).setOnClickListener(this);

			try {
				mListView.getRefreshableView().addHeaderView(header);
			} catch (Exception e) {}
		}
		else if (categoryId == -1) {
			
			// For the favourites, the header view is reused if it already exists, and
			// pull-to-refresh is disabled because favourites only come from the database.
			if (headerFavs == null)
				headerFavs = (Button) LayoutInflater.from(context).inflate(R.layout.layout_favs_top, null);
			
			try {
				mInternalListView.addHeaderView(headerFavs);
			}
			catch (Exception e) {}
			mListView.onRefreshComplete();
			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		// Created even without ads, because setupContent reads its count.
		uneAdapter = new AlauneAdapter();
		if (displayAd) {
			
			boolean showAlaune = false;
			
			// The headline pager is shown only for category 0, and never in MODE_XPERIENCE.
			if (categoryId == 0 && mode != MODE_XPERIENCE)
				showAlaune = true;
			
			if (showAlaune) {
				Cursor c = DBManager.getAlaune(type);
				// With no headlines cached, the pager is hidden for now. A background thread
				// fetches headlines, stores them, and then requeries the adapter.
				if (c.getCount() == 0) {
					showAlaune = false;

					// No alaune cached: load them in the background
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								ArrayList<AlaUne> alaune = Connector.loadAlaune(type, getActivity());
								// Stored headlines of this type are deleted only when the fetch
								// returned at least one item. Each headline is stored both as a
								// headline and as a minimal article of TYPE_ALAUNE.
								if (alaune.size() > 0) {
									((BaseApplication) getActivity().getApplication()).mDb.removeAllAlaune(type);
									for (int i = 0; i != alaune.size(); i++) {
										((BaseApplication) getActivity().getApplication()).mDb
												.addAlaUne(alaune.get(i));
										((BaseApplication) getActivity().getApplication()).mDb
												.addOrUpdateArticleMini(new InitArticleJson(alaune.get(i)),
														"articles", InitArticleJson.TYPE_ALAUNE);

									}
								}

								uneAdapter.requery();
							}
							catch (Exception e) {}
						}
					})
                            .start();
				}

				// This cursor is only used for its count, so it is closed here.
				c.close();
			}

			mAdapterBis = new ArticlesAdapterAlaUneAndAd(getActivity(),
					(ArticlesAdapter) mAdapter, uneAdapter, showAlaune);
			mListView.getRefreshableView().setAdapter(mAdapterBis);
		}
		else
			mListView.getRefreshableView().setAdapter(mAdapter);

		// Snapshot of the page, so that an error in the handler can roll currentPage back to it.
		this.oldCurrentPage = currentPage;

        // Staleness threshold: 30 minutes ago for TYPE_ARTICLE and 3 hours ago for other types.
        Calendar cal = Calendar.getInstance();
        if (type == InitArticleJson.TYPE_ARTICLE)
            cal.add(Calendar.MINUTE, -30);
        else
            cal.add(Calendar.HOUR, -3);

        // The default value is the threshold itself, so a category that was never updated counts
        // as stale. Example: for TYPE_ARTICLE with an update stored 40 minutes ago, the threshold
        // of now minus 30 minutes is later than it, so a refresh starts.
        Date d = new Date(((BaseApplication) getActivity().getApplication()).mPrefs.getLong("articles_lastUpdate_" + categoryId + "_" + type,
                cal.getTimeInMillis()));
        // A refresh also starts when the cache holds fewer than nb - 5 rows, for example fewer
        // than 10 with the default of 15.
        if (c.getCount() < (nb - 5) || cal.getTimeInMillis() >= d.getTime())
            refresh();

		// Reports a screen view to the activity's tracker. Any exception is ignored, such as when
		// the host is not a ListArticlesActivity.
		if (getActivity() != null)
            try {
                ((ListArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1));
            }
            catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {

		// Only the author header reacts. The category 4 header is a Button, not a LinearLayout, so
		// it is excluded.
		if (header != null && header instanceof LinearLayout) {
			// Activated state exists from API 11. Clicking the active button deactivates it, and
			// any other click leaves only the clicked button active. This matches changeAuthor,
			// which clears the filter when the same author is chosen again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (v.isActivated()) {
					v.setActivated(false);
				}
				else {
					header.findViewById(R.id.blog1).setActivated(false);
					header.findViewById(R.id.blog2).setActivated(false);
					header.findViewById(R.id.blog3).setActivated(false);
					header.findViewById(R.id.blog4).setActivated(false);
					header.findViewById(R.id.blog5).setActivated(false);

					v.setActivated(true);
				}
			}
			
			// Maps each button id to an author filter string. R.id.top clears the filter.
			switch (v.getId()) {
				case R.id.top:
					changeAuthor(null);
					break;
				case R.id.blog1:
					changeAuthor("Antoine");
					break;
				case R.id.blog2:
					changeAuthor("Bernard");
					break;
				case R.id.blog3:
					changeAuthor("Gaston");
					break;
				case R.id.blog4:
					changeAuthor("Lucien");
					break;
				case R.id.blog5:
					changeAuthor("Maurice");
					break;
			}
		}
	}

	/**
	 * Headline pager adapter. It is requeried from setupContent and from the background fetch in
	 * onActivityCreated.
	 */
	private AlauneAdapter uneAdapter;

	@Override
	public void onRefresh(PullToRefreshBase<AsyncListView> refreshView) {
		// A pull while a load is running only closes the indicator. Unlike refresh(), this path
		// neither counts retries nor checks for the favourites. On API 11 and above the task runs
		// on the thread pool executor, so it does not queue behind other AsyncTasks.
		if (!isLoading) {
			if (listener != null)
				listener.onRefresh();

			this.oldCurrentPage = currentPage;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				la = new LoadArticles();
				la.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				la = new LoadArticles();
				la.execute();
			}
		}
		else {
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Created on the main thread along with the fragment, so handleMessage runs on the UI thread
	 * even though LoadArticles posts from a worker thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener != null) {
				listener.onRefreshDone();
				// When the cache was too small at creation, the first finished load is the point
				// that tells the listener the activity is ready.
				if (!onActivityCreatedAlreadyFired) {
					listener.onActivityCreated();
					onActivityCreatedAlreadyFired = true;
				}
			}

			// The favourites never load from the network, so their spinner and list state are left
			// as they are.
			if (categoryId != -1) {
				if (pg != null) {
					pg.setVisibility(View.GONE);
				}
				if (loadingText != null) {
					loadingText.setVisibility(View.GONE);
				}
				mInternalListView.setVisibility(View.VISIBLE);
				
				if (isAdded()) {
					switch (msg.what) {
                        case HND_ERROR_LOADING:
                            if (!isAdded())
                                return;

                            // error, we print a message to the screen
                            try {

                                // Removes any shown message first. It then tells a failed
                                // connection apart from having no connection at all.
                                Crouton.cancelAllCroutons();
                                if (Tools.isOnline(getActivity()))
                                    Crouton.makeText(getActivity(), getString(R.string.connection_error), Style.ALERT)
                                            .show();
                                else
                                    Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT)
                                            .show();
                            } catch (Exception e) {
                            }

                            // Rolls back the page that onScroll advanced, then shows the cached
                            // rows again. Because retry is not 0 here, setupContent may call
                            // refresh(true) again when fewer than 7 rows exist, up to the retry
                            // limit.
                            currentPage = oldCurrentPage;
                            setupContent(null, false);
                            
                            if (mListView != null)
                                mListView.onRefreshComplete();

                            break;

                        case HND_LOADING_OK:
                            // A successful load ends the retry sequence before the list is re-read
                            // from the database.
                            retry = 0;
                            setupContent(null, false);
						default:
							break;
					}
				}
			}
		}
	};
	/**
	 * Resets the loading state and reloads the list content.
     *
     * @param search the search filter
     */
	public void research(String search) {
		// A non-null search skips the database requery in setupContent, so in that case only the
		// refresh indicator is closed.
		listener.onRefreshDone();
		isLoading = false;
		isLoadingFull = false;
		setupContent(search, false);
	}

	private void changeAuthor(String author) {
		// The method does nothing only when both the current and the new author are null. Every
		// other combination goes on.
		if (author != this.author || this.author != null) {
            try {
                ((ListArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1) + "author/" + author);
            }
            catch (Exception e) {
            }
			
			// cond means "clear the filter". It is true when the new author is null or equals the
			// current one. When the current author is null and a name is given, equals throws, the
			// exception is caught, and cond stays false, so the filter is set.
			boolean cond = false;
			try {

				if (author != null) {
					if (!this.author.equals(author))
						cond = false;
					else
						cond = true;
				}
				else
					cond = true;
			}
			catch (Exception e) {}

			// Any filter change restarts paging at page 1.
			currentPage = 1;
			oldCurrentPage = 1;
			// Clearing the filter only re-reads the database. Setting a filter clears isLoading so
			// that refresh starts a fetch even while another one is running.
			if (cond) {
				this.author = null;
				setupContent(null, false);
			}
			else {
				this.author = author;
				isLoading = false;
				refresh();
			}
		}
	}

	/**
	 * This method is called when the user has changed the category.
	 *
	 * @param catId the category he wants to load.
	 */
    public void changeCategory(int catId) {

        // Reports the category view to the tracker. Any exception is ignored.
        if (getActivity() != null)
            try {
                ((ListArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1) + "category/?catid=" + catId);
            }
            catch (Exception e) {}

        // Cancels the running task so that it stops at its next isCancelled check instead of
        // continuing to load the old category.
        if (la != null) {
            la.cancel(true);
            la = null;
        }
        // Leaving the favourites restores the footer, pull-to-refresh and the ad state that were
        // removed when entering them.
        if (categoryId == -1) {

            if (mode != ListArticlesFragment.MODE_XPERIENCE && author == null) {
                footerView.setVisibility(View.VISIBLE);
                mInternalListView.addFooterView(footerView);
            }

            mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            if (headerFavs != null)
                mInternalListView.removeHeaderView(headerFavs);
            if (mAdapterBis instanceof ArticlesAdapterAlaUneAndAd)
                ((ArticlesAdapterAlaUneAndAd) mAdapterBis).setAdState(true);
            mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        }
        else if (catId == -1) {

            mListView.onRefreshComplete();
            footerView.setVisibility(View.GONE);
            mInternalListView.removeFooterView(footerView);

            if (mAdapterBis instanceof ArticlesAdapterAlaUneAndAd)
                ((ArticlesAdapterAlaUneAndAd) mAdapterBis).setAdState(false);

            if (headerFavs == null)
                headerFavs = (Button) LayoutInflater.from(context).inflate(R.layout.layout_favs_top, null);

            try {
                mInternalListView.addHeaderView(headerFavs);
            }
            catch (Exception e) {}
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        retry = 0;
        currentPage = 1;

        // The header, flags, categoryId and content are switched only while the fragment has an
        // activity.
        if (getActivity() != null) {
            if (catId == 4) {
                header = LayoutInflater.from(context).inflate(R.layout.layout_app_top, null);
                ((Button) header).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.logo_appxoid, 0);
                header.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Tools.startApplication("albetec.mtl.appxoid", context);
                    }
                });
                try {
                    mListView.getRefreshableView().addHeaderView(header);
                } catch (Exception e) {}
            }
            else {
                // Any other category removes the current header, which can also be the author
                // header.
                try {
                    if (header != null)
                        mListView.getRefreshableView().removeHeaderView(header);
                }
                catch (Exception e) {}
            }
            listener.onRefreshDone();
            isLoading = false;
            isLoadingFull = false;
            // categoryId is set before setupContent, so the query and any refresh(true) use the
            // new id. newCat scrolls to the top and allows a fetch when fewer than 7 rows are
            // cached.
            categoryId = catId;
            setupContent(null, true);
        }
    }
    
    @SuppressLint("ParserError")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void fillListView() {
		// We hide the pull indicator
		mListView.setShowIndicator(false);
    	// Must run before any header or footer is added, because those calls go through
    	// mInternalListView.
    	mInternalListView = mListView.getRefreshableView();
    	mListView.setOnRefreshListener(this);
    	mInternalListView.setOnItemClickListener(this);
		mInternalListView.setOnScrollListener(this);
    }

	/**
	 * Re-reads all pages loaded so far: page size times currentPage. For example, page 3 with a
	 * size of 15 asks for the first 45 rows.
	 */
	private void setupContent(String research, boolean newCat) {
		if (isAdded()) {
			int nb = ((BaseApplication) getActivity().getApplication()).mPrefs.getInt(
					getString(R.string.pref_cache_articlesDown), 15) * currentPage;
			if (research == null) {
				Cursor c;
				c = ((BaseApplication) getActivity().getApplication()).mDb.getArticles("" + categoryId, "0, "
						+ nb, "articles", type, author);
				
				try {
					// cond decides whether the headline pager is shown. It is true only for
					// category 0, and only when at least one headline exists after a requery.
					boolean cond = false;

					if (categoryId == 0)
						cond = true;
					
					if (uneAdapter.getCount() == 0) {
						
						uneAdapter.requery();
						if (uneAdapter.getCount() == 0)
							cond = false;
					}
					
					// Installs a touch listener that consumes no event, replacing any earlier one
					// on the pull view.
					mListView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});

					// Swaps the cursor in whichever adapter is in use, and sets that adapter on
					// the list if it has none yet.
					if (mAdapterBis != null) {
						((ArticlesAdapterAlaUneAndAd) mAdapterBis).changeCursor(c, cond);
						if (mInternalListView.getAdapter() == null) mInternalListView.setAdapter(mAdapterBis);
						else mAdapterBis.notifyDataSetChanged();
					}
					else {
						((ArticlesAdapter) mAdapter).changeCursor(c);
						if (mInternalListView.getAdapter() == null) mInternalListView.setAdapter(mAdapter);
						else mAdapter.notifyDataSetChanged();
					}
					if (newCat)
						mInternalListView.setSelection(0);
				}
				catch (Exception e) {

					((ArticlesAdapter) mAdapter).changeCursor(c);
				}
				// With fewer than 7 rows, a fetch is started behind the spinner, but not after a
				// successful load (retry 0), which gave what the site has. The favourites are
				// local only and never fetched.
				if (c.getCount() < 7 && categoryId != -1 && (newCat || retry != 0))
					refresh(true);
			}

			// The refresh indicator is closed on every call, including searches.
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
		}
	}

	/** {@inheritDoc} */
	@TargetApi(11)
	@Override
	public void refresh() {
		// The favourites never fetch. retry is increased before the check, so after a success
		// (retry 0) the first three calls start tasks, and from the fourth on nothing starts until
		// HND_LOADING_OK resets it.
		if (categoryId != -1) {
			super.refresh();
			retry++;
			if (retry <= 3 && !isLoading) {
				if (mListView != null) {
					mListView.setRefreshing();
				}
	
				// isLoadingFull is only true after the task has stored its titles, so the task
				// cancelled here is only fetching the rest.
				if (isLoadingFull)
					la.cancel(true);
	
				if (listener != null)
					listener.onRefresh();
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					la = new LoadArticles();
					la.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					la = new LoadArticles();
					la.execute();
				}
			}
		}
	}
	
	/**
	 * Shows the spinner in place of the list. When the category is one of the default categories,
	 * it also shows a loading text with that category's name, then delegates to refresh().
	 */
	private void refresh(boolean loadingView) {
		
		// In MODE_XPERIENCE there is no spinner and nothing is fetched through this path.
		if (mode != ListArticlesFragment.MODE_XPERIENCE) {

			if (pg != null) {
				pg.setVisibility(View.VISIBLE);
				mInternalListView.setVisibility(View.INVISIBLE);
				pg.stopSpinning();
				pg.spin();
				int[] array = getResources().getIntArray(R.array.default_categories_id);
				int i = 0;
				// Linear search for categoryId. Ending with i equal to the array length means the
				// category was not found. The name is taken from the same index of the names
				// array.
				for (; i != array.length && array[i] != categoryId; i++)
					;
				if (i != array.length && array[i] == categoryId && loadingText != null) {
					loadingText.setVisibility(View.VISIBLE);
					loadingText.setText(Html.fromHtml(getString(R.string.loading_cat, getResources()
							.getStringArray(R.array.default_categories_names)[i])));
				}
			}

			refresh();
		}
	}

	/**
	 * Runs on a worker thread. It marks isLoading, stores the fetched articles in the database,
	 * and reports to handler. handler then does the UI work.
	 */
	public class LoadArticles extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			isLoading = true;

			// A detached fragment has no application or preferences to use, so the task ends at
			// once.
			if (!isAdded()) {
				isLoading = false;
				return null;
			}

			try {

				if (isCancelled())
					return null;

                int nbArticles = ((BaseApplication) getActivity().getApplication()).mPrefs.getInt(
                        getString(R.string.pref_cache_articlesDown),
                        15);
                // The condition amounts to MODE_XPERIENCE with no author filter. With a filter,
                // that mode goes through the paged branch below.
                if (mode == MODE_XPERIENCE && (mode != MODE_XPERIENCE || author == null)) {
                    // The list is stored and shown first, with HND_LOADING_OK. After that, each
                    // article's full content is fetched, and when the loop ends the update time is
                    // stored under "articles_lastUpdate_<category>_<type>", the key
                    // onActivityCreated reads.
                    ArrayList<ArticleJson> articles = Connector.loadXperience(nbArticles);

                    // insertion basic
                    for (int i = 0; i != articles.size(); i++)
                        ((BaseApplication) getActivity().getApplication()).mDb.addOrUpdateArticle(articles.get(i),
                                "articles", InitArticleJson.TYPE_XPERIENCE);
                    handler.sendEmptyMessage(HND_LOADING_OK);

                    // now we need to load all the articles
                    for (int i = 0; i != articles.size(); i++) {
                        // Each article id sits in the application's articlesDownloading list while
                        // its body is being fetched, and is removed afterwards.
                        try {
                            ((BaseApplication) getActivity().getApplication()).articlesDownloading.add(articles
                                    .get(i).rId);
                            // The body is read from the "content" field of the "post" object in
                            // the JSON reply.
                            JSONObject jso = new JSONObject(Tools.loadRemoteFeed(articles.get(i).url + "?json=1&include=content"));
                            articles.get(i).content = jso.getJSONObject("post").getString("content");
                            articles.get(i).formatContent(articles.get(i).date, articles.get(i).author);

                            // Looks for the id in the list. If it is absent, j ends at the size,
                            // get(j) throws, and the catch removes by value instead.
                            int j = 0;
                            for (; j != ((BaseApplication) getActivity().getApplication()).articlesDownloading.size() && !((BaseApplication) getActivity().getApplication()).articlesDownloading
                                    .get(j).equals(articles.get(i).rId); j++)
                                ;

                            if (((BaseApplication) getActivity().getApplication()).articlesDownloading.get(j).equals(articles.get(i).rId))
                                ((BaseApplication) getActivity().getApplication()).articlesDownloading.remove(j);
                        }
                        catch (Exception e) {
                            // The cast to Object selects the remove(Object) overload, so the id is
                            // removed as a value rather than used as an index.
                            try {
                                ((BaseApplication) getActivity().getApplication()).articlesDownloading.remove((Object) articles
                                        .get(i).rId);
                            }
                            catch (Exception e1) {}
                        }
                    }
                    ((BaseApplication) ListArticlesFragment.this.getActivity().getApplication()).mPrefs.edit()
                            .putLong(
                                    "articles_lastUpdate_" + categoryId + "_" + type,
                                    new Date().getTime()).commit();
                }
                else {

                    // Fetches page currentPage with nbArticles items for this category, type and
                    // author.
                    ArrayList<InitArticleJson> listArticles = Connector.loadJsonTitre(currentPage, nbArticles,
                            categoryId, context, false, type, author);

                    // An empty page writes nothing, stores no update time and posts no message.
                    if (listArticles.size() > 0) {
                        int newContent = -1;
                        for (int i = 0; i != listArticles.size(); i++) {
                            // Stops without posting a message when the task is cancelled or the
                            // fragment is detached.
                            if (isCancelled() || !isAdded())
                                return null;

                            ((BaseApplication) getActivity().getApplication()).mDb.addOrUpdateArticleMini(listArticles.get(i),
                                    "articles", type);
                        }

                        ((BaseApplication) ListArticlesFragment.this.getActivity().getApplication()).mPrefs.edit()
                                .putLong(
                                        "articles_lastUpdate_" + categoryId + "_" + type,
                                        new Date().getTime()).commit();

                        // isLoading is cleared before the task ends so that refresh may start
                        // again. isLoadingFull lets such a refresh cancel this task first.
                        isLoading = false;
                        isLoadingFull = true;

                        // Send an intent to refresh the widget
                        try {
                            // On API 11 and above, a broadcast tells the home-screen widget to
                            // refresh.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent intent = new Intent();
                                intent.setAction("com.albetec.app.widget.REFRESH");
                                intent.putExtra("from_app", true);
                                context.sendBroadcast(intent);
                            }
                        }
                        catch (Exception e) {}

                        // load the full content of the articles loaded just before

                        if (newContent > -1) {

                            handler.sendEmptyMessage(HND_LOADING_OK);

                            Intent intent = new Intent();

                                DBManager mDB = ((BaseApplication) ListArticlesFragment.this.getActivity()
                                        .getApplication()).mDb;
                                for (int i = 0; i != listArticles.size(); i++) {
                                    if (isCancelled())
                                        return null;
                                    ArticleJson article = Connector.loadArticleJsonComplet(listArticles.get(i).rId, false,
                                            false, (BaseApplication) ListArticlesFragment.this.getActivity().getApplication(), type);
                                    mDB.addOrUpdateArticle(article, "articles", type);

                                    intent.setAction("com.albetec.app.ARTICLE_LOADED");
                                    intent.putExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", listArticles.get(i).id);
                                    context.sendBroadcast(intent);
                                }
                            }
                        else
                            handler.sendEmptyMessage(HND_LOADING_OK);
                    }
                }
			}
			catch (Exception e) {
				// Any failure reports HND_ERROR_LOADING. handler then restores the page and may
				// retry.
				e.printStackTrace();
				handler.sendEmptyMessage(HND_ERROR_LOADING);
			}
			// Reached after a normal end or a caught failure. The early returns above leave this
			// step out.
			isLoading = false;
			isLoadingFull = false;

			return null;
		}
	}

	@Override
	public String getTitle(Context c) {
		// Returns an empty string if the resource cannot be read from the given context.
		String s = "";
		try {
			s = c.getString(R.string.tabNews);
		}
		catch (Exception e) {}
		return s;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Ad rows forward the click to the ad view inside them.
		if (view.getId() == R.id.adview) {
			((RelativeLayout) view).findViewById(R.id.ad).performClick();
		}
		else if (view.getTag() instanceof ArticlesAdapterAlaUneAndAd.ViewHolder) {
			// Collects the rid of every row in the article cursor, in order, so that the details
			// screen can page through them. A null cursor leaves the list empty.
			ArticlesAdapterAlaUneAndAd.ViewHolder vh = (ArticlesAdapterAlaUneAndAd.ViewHolder) view.getTag();
			ArrayList<String> articles = new ArrayList<String>();
			try {
				Cursor c = ((CursorAdapter) mAdapter).getCursor();
				c.moveToFirst();
				do {
					articles.add("" + c.getInt(c.getColumnIndex("rid")));
				} while (c.moveToNext());
			}
			catch (NullPointerException e) {}

			if (getActivity() != null) {
				Intent iArticle = new Intent(context, DetailsArticlesActivity.class);
				iArticle.putExtra("artId", "" + vh.rId);
				iArticle.putExtra("catId", categoryId);
				iArticle.putExtra("currentArticle", "" + vh.rId);
				iArticle.putExtra("type", type);
				// The favourites pass 6 in place of the fragment's mode.
				iArticle.putExtra("mode", (categoryId == -1) ? 6 : mode);
				iArticle.putStringArrayListExtra("listArticles", articles);

                // Started from the activity with request code 100, so the result comes back to the
                // activity.
                getActivity().startActivityForResult(iArticle, 100);
			}

		}
	}
	
	public int getCategory() {
		return categoryId;
	}

	/**
	 * Pager adapter over the cached headlines of this type. Each page shows an image and a title,
	 * and a click opens the article or its external link.
	 */
	public class AlauneAdapter extends PagerAdapter implements View.OnClickListener {

		private ImageView image;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private Cursor c;
		/**
		 * The image is reset before loading, cached on disk, scaled exactly, decoded as RGB_565,
		 * and shown with a 300 ms fade-in.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		public AlauneAdapter() {
			c = DBManager.getAlaune(type);
		}
		
		/**
		 * The new cursor is assigned before the old one is closed, so c never refers to a closed
		 * cursor. The notify then rebuilds the pages.
		 */
		public void requery() {
			Cursor old = c;
			c = DBManager.getAlaune(type);
			if (old != null)
				old.close();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return c.getCount();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View v = LayoutInflater.from(context).inflate(R.layout.content_alaune, null);
			image = (ImageView) v.findViewById(R.id.img);

			// Binds the page at this position. Column values are read by name from the headline
			// cursor.
			c.moveToPosition(position);
			TextView tv = (TextView) v.findViewById(R.id.txt);

			tv.setText(c.getString(c.getColumnIndex("title")));

			// While mBusy is set, the image is not loaded; its URL is kept in the tag instead.
			if (!mBusy) {
				imageLoader.displayImage(c.getString(c.getColumnIndex("img")), image, options);
				image.setTag(null);
			}
			else
				image.setTag(c.getString(c.getColumnIndex("img")));

			((ViewPager) collection).addView(v, 0);
			// The tag holds the position, but onClick uses the pager's current item rather than
			// this tag.
			v.setTag("" + position);
			v.setOnClickListener(this);
			return v;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager recreate every page on notifyDataSetChanged, so a
			// requery shows the new headlines.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// A page matches only when its root is the same RelativeLayout. If the object is not a
			// RelativeLayout, the cast throws and the result is false.
			boolean z = false;
			try {
				z = (view == (RelativeLayout) object);
			}
			catch (Exception e) {}
			return z;
		}

		@Override
		public void onClick(View v) {

			try {
				// The current page is read from whichever wrapper adapter is in use. If neither
				// cast works, the click is ignored.
				c.moveToPosition(((ArticlesAdapterAlaUneAndAd) mAdapterBis).mPager.getCurrentItem());
			}
			catch (Exception e) {
				try {
					c.moveToPosition(((ArticlesAdapterAlaUneOnly) mAdapterBis).mPager.getCurrentItem());
				}
				catch (Exception e1) {
					return;
				}
			}

			AlaUne une = new AlaUne(c);
			// A rid of 0 marks a headline that is only an external link, which is opened with
			// ACTION_VIEW. Otherwise the details screen gets every headline with a non-zero rid,
			// so it can page through them.
			if (une.rid != 0) {
				Intent iArticle = new Intent(context, DetailsArticlesActivity.class);
				iArticle.putExtra("artId", "" + une.rid);
				iArticle.putExtra("catId", categoryId);
				iArticle.putExtra("currentArticle", "" + une.rid);
				iArticle.putExtra("type", InitArticleJson.TYPE_ALAUNE);

				ArrayList<String> articles = new ArrayList<String>();
				for (int i = 0; i != c.getCount(); i++) {
					c.moveToPosition(i);
					int rid = c.getInt(c.getColumnIndex("rid"));

					if (rid != 0)
						articles.add("" + rid);
				}

				iArticle.putStringArrayListExtra("listArticles", articles);
				// Started from the fragment with request code 100, unlike list rows, which start
				// from the activity.
				startActivityForResult(iArticle, 100);
			}
			else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(une.url)));
			}
		}
	}

	/** {@inheritDoc} */
	@TargetApi(11)
	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
		// Endless paging: not for the favourites, and in MODE_XPERIENCE only when an author filter
		// is set. Example with the default size of 15: at least 15 rows in total, the last row
		// visible, at least 10 articles in the adapter and no load running together advance the
		// page.
		if (isAdded() && categoryId != -1 && (mode != MODE_XPERIENCE || author != null)) {
			if (totalCount >= ((BaseApplication) getActivity().getApplication()).mPrefs
					.getInt(getString(R.string.pref_cache_articlesDown), 15)) {
				if ((firstVisible + visibleCount) >= totalCount && totalCount > 0) {
					if (mAdapter != null
							&& mAdapter.getCount() >= ((BaseApplication) getActivity().getApplication()).mPrefs
									.getInt(getString(R.string.pref_cache_articlesDown), 15) - 5
							&& !isLoading) {
						if (listener != null)
							listener.onRefresh();
						// isLoading is set here, before the task starts, so that repeated scroll
						// callbacks at the bottom do not start duplicate tasks.
						isLoading = true;
						oldCurrentPage = currentPage;
						currentPage++;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							la = new LoadArticles();
							la.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else {
							la = new LoadArticles();
							la.execute();
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Re-reads the database only while the favourites are shown.
	 */
	public void onFavsStatusChanged() {
		if (categoryId == -1)
			setupContent(null, true);
	}
}
