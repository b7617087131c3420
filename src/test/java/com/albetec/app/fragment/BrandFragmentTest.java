/*
 * Tests the brand section and the event mode, both shown as a BrandFragment: a tab strip of two
 * tabs over a ViewPager, the first holding an article list and the second a grid of videos, both
 * as child fragments. The helpers reach the tab views, the article ListView through Launch.list
 * and the video grid, and the grid lookups return null or false while the views are not built yet,
 * so they can be polled. The tests check tab labels and first titles, the video play intent, the
 * menu refresh keyed on "vid_lastUpdate", and that a recreated activity keeps the video tab and
 * its videos.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.titles;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class BrandFragmentTest {

	private ListArticlesActivity a;

	@Before
	public void site() throws Exception {
		SiteServer.start();
		storeFirstPage();
	}

	private BrandFragment brand() {
		return (BrandFragment) a.getSupportFragmentManager().findFragmentByTag("content");
	}

	private ViewGroup tabs() {
		// The indicator's first child is the container holding one view per tab.
		return (ViewGroup) ((ViewGroup) brand().getView().findViewById(R.id.indicator)).getChildAt(0);
	}

	private ListView articles() {
		return Launch.list(brand().getView());
	}

	private GridView videos() {
		PullToRefreshAsyncGridView p = (PullToRefreshAsyncGridView) brand().getView().findViewById(R.id.listVideos);
		// Null until the video tab has built its view, so videos(n) can be polled from the start.
		return p == null ? null : p.getRefreshableView();
	}

	private boolean videos(int n) {
		return videos() != null && videos().getAdapter() != null && videos().getAdapter().getCount() == n;
	}

	private View video(int i) {
		// Builds a fresh row view from the adapter instead of a laid-out child, so any item can be
		// read or clicked whether or not it is on screen.
		return videos().getAdapter().getView(i, null, videos());
	}

	@Test
	public void theBrandSectionShowsItsArticlesThenItsVideosInTabs() {
		a = start(new Intent().putExtra("mode", R.id.brand));
		assertTrue(waitFor(() -> tabs() != null && tabs().getChildCount() == 2, 5000));
		assertEquals("ARTICLES", ((TextView) tabs().getChildAt(0)).getText().toString());
		assertEquals("VIDÉOS", ((TextView) tabs().getChildAt(1)).getText().toString());
		assertTrue(waitFor(() -> articles() != null && titles(articles()).size() == 3, 10000));
		assertEquals("La marque présente son nouveau smartphone", titles(articles()).get(0));

		tabs().getChildAt(1).performClick();
		// Clicking the tab moves the pager to page 1 at once, before the videos load.
		assertEquals(1, ((ViewPager) brand().getView().findViewById(R.id.pager)).getCurrentItem());
		assertTrue(waitFor(() -> videos(5), 10000));
		assertEquals("Test vidéo du HTC One", ((TextView) video(0).findViewById(R.id.videoTitle1)).getText().toString());
		// both tabs live in the section's own fragment manager
		List<Fragment> children = brand().getChildFragmentManager().getFragments();
		assertTrue(children.get(0) instanceof ListArticlesFragment && children.get(1) instanceof VideoFragment);
	}

	@Test
	public void theEventVideosKeepTheirIdsToPlayAndToReload() {
		// MODE_EVENT also shows a BrandFragment, since brand() casts the "content" fragment to
		// one.
		a = start(new Intent().putExtra("mode", ListArticlesFragment.MODE_EVENT));
		assertTrue(waitFor(() -> tabs() != null && tabs().getChildCount() == 2, 5000));
		assertTrue(waitFor(() -> articles() != null && titles(articles()).size() == 3, 10000));
		assertEquals("Salon de Barcelone : le résumé", titles(articles()).get(0));

		tabs().getChildAt(1).performClick();
		assertTrue(waitFor(() -> videos(6), 10000));
		video(0).performClick();
		// A video plays through a vnd.youtube: URI built from the stored video id.
		assertEquals("vnd.youtube:MBcsmnGmXXv", shadowOf(a).getNextStartedActivity().getDataString());

		// the menu refreshes the tab shown: the same six videos, updated
		app().mPrefs.edit().putLong("vid_lastUpdate", 0).commit();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// Zeroing the timestamp beforehand lets this wait detect the write made by the reload.
		assertTrue(waitFor(() -> app().mPrefs.getLong("vid_lastUpdate", 0) > 0, 10000));
		waitFor(() -> false, 500);
		// After the pause, still six videos: the reload updates the stored rows instead of adding
		// new ones.
		assertTrue(videos(6));
	}

	@Test
	public void afterARotationTheVideoTabKeepsItsVideosAndTheMenuRefreshesIt() {
		ActivityController<ListArticlesActivity> c = Robolectric.buildActivity(ListArticlesActivity.class,
				new Intent().putExtra("mode", R.id.brand)).setup();
		a = c.get();
		assertTrue(waitFor(() -> tabs() != null && tabs().getChildCount() == 2, 5000));
		tabs().getChildAt(1).performClick();
		assertTrue(waitFor(() -> videos(5), 10000));

		// recreate() rebuilds the activity, so a is read from the controller again and the old
		// instance is no longer used.
		c.recreate();
		a = c.get();
		assertTrue(waitFor(() -> videos(5), 5000));
		app().mPrefs.edit().putLong("vid_lastUpdate", 0).commit();
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> app().mPrefs.getLong("vid_lastUpdate", 0) > 0, 10000));
	}
}
