/*
 * Drives the articles list screen against a local site server, checking refresh, paging,
 * categories, the blog author filter, the front-page pager and row thumbnails. Before every test
 * the server is started and the first page is stored. Each test then launches the activity with
 * Launch.start and reads the list through the fragment tagged "content". Loads end asynchronously,
 * so every check polls with waitFor up to a timeout. The database and preferences reached through
 * app() are shared state, and tests edit them before launch to set up their case.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.shows;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.titles;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.database.DBManager;
import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneAndAd;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ListArticlesFragmentTest {

	/**
	 * Title that a refresh must put at the top of the list once the article it belongs to is
	 * stored again.
	 */
	private static final String FIRST = "Le Galaxy S4 reçoit sa première mise à jour";
	/**
	 * Set by each test through start; the helpers below dereference it, so they may only be called
	 * after that.
	 */
	private ListArticlesActivity a;

	@Before
	public void storedFirstPage() throws Exception {
		SiteServer.start();
		storeFirstPage();
	}

	private ListArticlesFragment fragment() {
		// The fragment is looked up on every call, so the helpers always see whichever fragment
		// holds the "content" tag after a category switch.
		return (ListArticlesFragment) a.getSupportFragmentManager().findFragmentByTag("content");
	}

	private ListView list() {
		return Launch.list(fragment().getView());
	}

	/** The text of the list's header, if it has one. */
	private String header() {
		// With at least one header counted, adapter position 0 is that header and its text is
		// returned; with none the result is null, which the category test asserts for sections
		// without a header.
		return list().getHeaderViewsCount() == 0 ? null
				: ((TextView) list().getAdapter().getView(0, null, list())).getText().toString();
	}

	@Test
	public void theMenuRefreshAndThePullStoreTheNewHeadlines() {
		// Removing article 1222 leaves 14 stored titles, so the refresh must fetch it again: 15
		// titles with it first.
		app().mDb.removeArticle(1222);
		a = start(null);
		assertEquals(14, titles(list()).size());

		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> titles(list()).size() == 15, 10000));
		assertEquals(FIRST, titles(list()).get(0));

		// Removed a second time so the pull-to-refresh path is checked on its own, by the same
		// 15-title outcome with the article first.
		app().mDb.removeArticle(1222);
		((PullToRefreshAsyncListView) fragment().getView().findViewById(R.id.list)).setRefreshing();
		assertTrue(waitFor(() -> titles(list()).size() == 15 && titles(list()).get(0).equals(FIRST), 10000));
	}

	@Test
	public void aFailedRefreshSaysWhetherTheNetworkOrTheSiteFailed() {
		a = start(null);
		// Starting then stopping the server leaves the site unreachable while a network is still
		// reported, which must produce the connection-error message.
		SiteServer.start().stop();
		fragment().refresh();
		final View window = a.getWindow().getDecorView();
		assertTrue(waitFor(() -> shows(window, a.getString(R.string.connection_error)), 10000));

		// With no active network at all, the same refresh must report no connection instead, so
		// the two failures are told apart.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fragment().refresh();
		assertTrue(waitFor(() -> shows(window, a.getString(R.string.no_connection)), 10000));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		a = start(null);
		// Selecting the last row reaches the end of the list, which must load the next page and
		// grow the titles to 22.
		list().setSelection(list().getCount() - 1);
		assertTrue(waitFor(() -> titles(list()).size() == 22, 10000));
	}

	@Test
	public void theRightMenuChangesTheCategory() {
		a = start(null);
		View categories = a.getSupportFragmentManager().findFragmentById(R.id.categoriesPanel).getView();

		categories.findViewById(R.id.apps).performClick();
		// The apps category holds exactly these three titles, in this order.
		assertTrue(waitFor(() -> titles(list()).equals(Arrays.asList("Les meilleures applications de la semaine",
				"Applications bancaires : quelle sécurité ?", "L'application du jour : Météo Plus")), 10000));
		// the apps category has its Appxoid header, the others not
		assertEquals(a.getString(R.string.appxoid_header), header());

		categories.findViewById(R.id.interviews).performClick();
		// Switching to interviews replaces the list with its two posts and drops the header, so
		// header() returns null.
		assertTrue(waitFor(() -> titles(list()).size() == 2, 10000));
		assertNull(header());

		categories.findViewById(R.id.news).performClick();
		// Going back to news brings back the 15 stored first-page titles.
		assertTrue(waitFor(() -> titles(list()).size() == 15, 10000));
	}

	@Test
	public void aCategoryWithFewerThanSevenPostsShowsThemAndStopsLoading() {
		a = start(null);
		a.getSupportFragmentManager().findFragmentById(R.id.categoriesPanel).getView().findViewById(R.id.reviews)
				.performClick();
		// Three posts is fewer than seven; the wait also requires the list to be shown, not just
		// filled.
		assertTrue(waitFor(() -> titles(list()).size() == 3 && list().isShown(), 10000));
		// The category's last-update time, read once the first load has shown its posts.
		long loaded = app().mPrefs.getLong("articles_lastUpdate_2_0", 0);
		// A condition that never holds makes this a 1.5 s pause, giving any further load time to
		// run; an unchanged timestamp then proves none did.
		waitFor(() -> false, 1500);
		assertEquals("no load after the first", loaded, app().mPrefs.getLong("articles_lastUpdate_2_0", 0));
		assertTrue(list().isShown());
	}

	@Test
	public void theBlogsListAndItsAuthorFilter() {
		// The mode extra opens the blogs section directly, which lists six posts.
		a = start(new Intent().putExtra("mode", R.id.xperience));
		assertTrue(waitFor(() -> titles(list()).size() == 6, 10000));

		// A first click on blog1 filters the list to its two posts and marks the button activated;
		// the second click below clears the filter back to six.
		fragment().getView().findViewById(R.id.blog1).performClick();
		assertTrue(waitFor(() -> titles(list()).size() == 2, 10000));
		assertTrue(fragment().getView().findViewById(R.id.blog1).isActivated());

		fragment().getView().findViewById(R.id.blog1).performClick();
		assertTrue(waitFor(() -> titles(list()).size() == 6, 10000));
	}

	@Test
	public void theFrontPagePagerShowsItsItemsAndOpensThem() {
		a = start(null);
		ListView lv = list();
		// The first row after the headers holds the front-page pager, which has five pages.
		View alaune = lv.getChildAt(lv.getHeaderViewsCount());
		ViewPager pager = (ViewPager) alaune.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		// Counting only content rows: headers and footers are subtracted from the adapter's count.
		assertEquals(16, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());

		// Pages are tagged with their position as a string; page 0 opens the reader for article
		// 1222 through startActivityForResult.
		pager.findViewWithTag("0").performClick();
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DetailsArticlesActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals("1222", opened.intent.getStringExtra("artId"));

		// the last item is a link, not an article
		pager.setCurrentItem(4, false);
		// The view for page 4 exists only once the pager has moved there, so it is polled for up
		// to 2 s before the click.
		waitFor(() -> pager.findViewWithTag("4") != null, 2000);
		pager.findViewWithTag("4").performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
	}

	@Test
	public void anEmptyFrontPageCacheIsFilledWithEveryItem() {
		// Emptying the cached front page for category 0 makes the launch fetch it again and store
		// all five items.
		app().mDb.removeAllAlaune(0);
		a = start(null);
		assertTrue(waitFor(() -> DBManager.getAlaune(0).getCount() == 5, 10000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theRowsShowTheirThumbnails() {
		// Native graphics mode makes the loaded image a real bitmap, so its size can be checked.
		a = start(null);
		ListView lv = list();
		// Position headers + 1 is the first row after the pager row; its ViewHolder tag gives
		// direct access to the thumbnail view.
		final ImageView thumbnail = ((ArticlesAdapterAlaUneAndAd.ViewHolder) lv.getChildAt(lv.getHeaderViewsCount() + 1).getTag()).thumbnail;
		assertTrue(waitFor(() -> thumbnail.getDrawable() != null, 10000));
		Drawable d = thumbnail.getDrawable();
		// A positive intrinsic width shows that a bitmap of real size was set, not just an empty
		// drawable.
		assertTrue(d.getIntrinsicWidth() > 0);
	}
}
