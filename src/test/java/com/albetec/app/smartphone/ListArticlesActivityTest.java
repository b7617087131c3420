/*
 * Robolectric tests of the news list screen, run against the local site server, which is started
 * before each test. Most tests seed the database with storeFirstPage, start the screen through
 * Launch.start, and read the list from the fragment tagged content. Others drive a first launch
 * with the site either up or stopped. The checks cover the first download and its error screen,
 * switching sections from the side menu or the mode extra, reloading favourites on result 401 from
 * the reader, the menu's share, about and settings items, and the start counter behind the rating
 * dialog.
 */
package com.albetec.app.smartphone;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.titles;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.database.DBManager;
import com.albetec.app.dialog.AboutDialog;
import com.albetec.app.dialog.RateAppDialog;
import com.albetec.app.dialog.TipsDialog;
import com.albetec.app.fragment.AboutFragment;
import com.albetec.app.fragment.ApplicationFragment;
import com.albetec.app.fragment.BrandFragment;
import com.albetec.app.fragment.ForumFragment;
import com.albetec.app.fragment.JobsFragment;
import com.albetec.app.fragment.ListArticlesFragment;
import com.albetec.app.fragment.SearchFragment;
import com.albetec.app.fragment.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ListArticlesActivityTest {

	private static final String FIRST = "Le Galaxy S4 reçoit sa première mise à jour";

	@Before
	public void site() {
		SiteServer.start();
	}

	/**
	 * The current section is the fragment tagged content. Sections replace it, so it is looked up
	 * again on every call.
	 */
	private static Fragment content(ListArticlesActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("content");
	}

	private static ListView list(ListArticlesActivity a) {
		// Null while there is no content fragment; otherwise the list under its view, as
		// Launch.list finds it.
		return content(a) == null ? null : Launch.list(content(a).getView());
	}

	/**
	 * True only once the row for rid exists and holds full text in its content column; a row with
	 * only a headline does not count.
	 */
	private static boolean fullArticleStored(int rid) {
		Cursor article = DBManager.getArticleById(rid, 0);
		boolean stored = article.moveToFirst() && article.getString(article.getColumnIndex("content")) != null;
		article.close();
		return stored;
	}

	@Test
	public void theFirstLaunchDownloadsTheHeadlinesThenRevealsTheNewsList() throws Exception {
		// Only create runs at first, so the loading title is shown while the loader works before
		// the screen has started.
		ActivityController<ListArticlesActivity> c = Robolectric.buildActivity(ListArticlesActivity.class).create();
		final ListArticlesActivity a = c.get();
		assertNotNull(a.findViewById(R.id.titleLoading));
		// A fast site: the headlines and the full articles are all stored before the screen
		// handles the loader's first message.
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for the full text of 1221, then 200 ms more, so that the downloads are
		// stored before the rest of the lifecycle runs.
		while (!fullArticleStored(1221) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200);
		c.start().postCreate(null).resume().visible();

		// At least 12 titles, together with the loading title being gone, show that the list
		// replaced the loading screen. The first launch also sets firstLaunch and shows the tips
		// dialog.
		assertTrue(waitFor(() -> list(a) != null && titles(list(a)).size() >= 12, 20000));
		assertNull(a.findViewById(R.id.titleLoading));
		assertEquals(FIRST, titles(list(a)).get(0));
		assertTrue(app().mPrefs.getBoolean("firstLaunch", false));
		assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
	}

	@Test
	public void withTheSiteDownTheFirstLaunchShowsTheErrorScreenAndRetryLoadsTheList() {
		// start().stop() keeps the server down for the first launch. Starting it again before the
		// retry click lets the retry succeed.
		SiteServer.start().stop();
		final ListArticlesActivity a = Robolectric.buildActivity(ListArticlesActivity.class).setup().get();
		assertTrue(waitFor(() -> a.findViewById(R.id.retryButton) != null, 20000));

		SiteServer.start();
		a.findViewById(R.id.retryButton).performClick();
		assertTrue(waitFor(() -> list(a) != null && titles(list(a)).size() >= 12, 20000));
	}

	@Test
	public void aSecondStartShowsTheStoredHeadlinesWithoutTheSite() throws Exception {
		storeFirstPage();
		SiteServer.start().stop();
		ListArticlesActivity a = start(null);

		assertNull(a.findViewById(R.id.titleLoading));
		// With the site down, all 15 titles come from the database, and row 0 holds a pager with 5
		// front-page items.
		assertEquals(15, titles(list(a)).size());
		assertEquals(FIRST, titles(list(a)).get(0));
		assertEquals(5, ((android.support.v4.view.ViewPager) list(a).getAdapter().getView(0, null, list(a))
				.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void aDayOldFrontPageIsKeptWhenItsRefreshFails() throws Exception {
		storeFirstPage();
		// A last-update time of 0 makes the front page due for a refresh. With the site down the
		// refresh fails, and the 5 stored items must remain.
		app().mPrefs.edit().putLong("alaune_lastUpdate", 0).commit();
		SiteServer.start().stop();
		start(null);
		// A condition that is never true turns waitFor into a plain 1.5 s wait that keeps idling
		// the looper.
		waitFor(() -> false, 1500);
		assertEquals(5, DBManager.getAlaune(0).getCount());
	}

	@Test
	public void theLeftMenuAndTheModeExtraSwitchTheSection() throws Exception {
		storeFirstPage();
		ListArticlesActivity a = start(null);
		assertTrue(content(a) instanceof ListArticlesFragment);

		// entries and sections are parallel arrays: clicking entries[i] must leave an instance of
		// sections[i] as the content.
		int[] entries = { R.id.xperience, R.id.favs, R.id.search, R.id.videos, R.id.brand, R.id.apps, R.id.jobs,
				R.id.forum, R.id.about, R.id.news };
		Class<?>[] sections = { ListArticlesFragment.class, ListArticlesFragment.class, SearchFragment.class,
				VideoFragment.class, BrandFragment.class, ApplicationFragment.class, JobsFragment.class,
				ForumFragment.class, AboutFragment.class, ListArticlesFragment.class };
		View menu = (View) a.findViewById(R.id.xperience).getParent();
		for (int i = 0; i != entries.length; i++) {
			menu.findViewById(entries[i]).performClick();
			// The 100 ms wait idles the looper so that the fragment switch is done before the
			// check.
			waitFor(() -> false, 100);
			assertTrue(sections[i].getSimpleName(), sections[i].isInstance(content(a)));
			if (entries[i] == R.id.xperience)
				assertNotNull(content(a).getView().findViewById(R.id.blog1));
			if (entries[i] == R.id.favs)
				assertEquals(-1, ((ListArticlesFragment) content(a)).getCategory());
		}
		menu.findViewById(R.id.settings).performClick();
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The mode extra of the other screens: a view id, or a list mode number.
		assertNotNull(content(start(new Intent().putExtra("mode", R.id.xperience))).getView().findViewById(R.id.blog1));
		// The mode extra is either the view id of a menu entry or a list mode number; mode 6 gives
		// the favourites list with category -1.
		assertEquals(-1, ((ListArticlesFragment) content(start(new Intent().putExtra("mode", 6)))).getCategory());
		ActivityController<ListArticlesActivity> c = Robolectric.buildActivity(ListArticlesActivity.class).setup();
		// newIntent on a screen that is already running also switches the section.
		c.newIntent(new Intent().putExtra("mode", ListArticlesFragment.MODE_SEARCH));
		waitFor(() -> false, 100);
		assertTrue(content(c.get()) instanceof SearchFragment);
	}

	@Test
	public void theFavouritesReloadWhenTheReaderReportsAStarChange() throws Exception {
		storeFirstPage();
		// Starring 1222 directly in the database makes it the only favourite.
		app().mDb.updateFavoriteStatus(1222, 0, 1);
		final ListArticlesActivity a = start(new Intent().putExtra("mode", 6));
		assertEquals(1, titles(list(a)).size());

		// The row opens the reader; there the star is removed, and the reader answers 401.
		ListView lv = list(a);
		// Skipping the header views gives the index of the first article row.
		int row = lv.getHeaderViewsCount();
		lv.performItemClick(lv.getChildAt(row), row, 0);
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DetailsArticlesActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals("1222", opened.intent.getStringExtra("artId"));
		// The star is cleared in the database first, and then result 401 is delivered, so the
		// reloaded list must come up empty.
		app().mDb.updateFavoriteStatus(1222, 0, 0);
		shadowOf(a).receiveResult(opened.intent, 401, new Intent());
		assertTrue(waitFor(() -> titles(list(a)).isEmpty(), 5000));
	}

	@Test
	public void theMenuSharesTheAppAndOpensAboutAndTheSettings() throws Exception {
		storeFirstPage();
		ListArticlesActivity a = start(null);
		ShadowActivity sa = shadowOf(a);

		sa.clickMenuItem(R.id.share);
		Intent chooser = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(a.getString(R.string.share_app),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		sa.clickMenuItem(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);

		sa.clickMenuItem(R.id.parameters);
		ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
		assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
		// Settings is started for a result with request code 42.
		assertEquals(42, settings.requestCode);
	}

	@Test
	public void theRateDialogShowsFromTheThirtyFirstStart() throws Exception {
		storeFirstPage();
		start(null);
		// After one start the RATE_APP counter reads 29 and no rating dialog shows. Setting it to
		// 1 puts the dialog two starts away: the first of those starts shows nothing and the
		// second shows the dialog.
		assertEquals(29, app().mPrefs.getInt("RATE_APP", -1));
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateAppDialog);

		app().mPrefs.edit().putInt("RATE_APP", 1).commit();
		start(null);
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
		start(null);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateAppDialog && rate.isShowing());
	}
}
