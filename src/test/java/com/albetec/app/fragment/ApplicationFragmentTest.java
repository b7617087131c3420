/*
 * Tests the apps section, shown as the "content" fragment when the list activity starts in apps
 * mode, against the local site server. The section is a pull-to-refresh list whose adapter holds
 * the feed's apps between a promo header and a promo footer. The helpers go from the fragment's
 * view to the pull view to its inner ListView, and rows(n) is polled until n apps plus the two
 * promo rows are in the adapter and laid out. The tests cover the store and share intents, the
 * promo buttons, the click report read back from the server, reloads keyed on the
 * "apps_lastUpdate" preference, and the retry after a failed first load.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.shows;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.database.Application;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentTest {

	/**
	 * Activity under test, set by each test before any helper is used.
	 */
	private ListArticlesActivity a;

	@Before
	public void site() throws Exception {
		SiteServer.start();
		storeFirstPage();
	}

	private View section() {
		return a.getSupportFragmentManager().findFragmentByTag("content").getView();
	}

	private PullToRefreshAsyncListView pull() {
		return (PullToRefreshAsyncListView) section().findViewById(R.id.appList);
	}

	private ListView list() {
		return pull().getRefreshableView();
	}

	/** n apps between the promo header and footer, laid out */
	private boolean rows(int n) {
		// The adapter count is n + 2 because the header sits at position 0 and the footer at n +
		// 1; for example, rows(10) wants 12 items. More than two children means at least one app
		// row is on screen for title() to read.
		return pull() != null && list().getAdapter() != null && list().getAdapter().getCount() == n + 2
				&& list().getChildCount() > 2;
	}

	private String title(int row) {
		// Reads a laid-out child, so row 0 is the header and only rows currently on screen can be
		// read.
		return ((TextView) list().getChildAt(row).findViewById(R.id.appTitle)).getText().toString();
	}

	@Test
	public void theSectionListsTheFeedAndOpensAnAppInTheStore() {
		a = start(new Intent().putExtra("mode", R.id.apps));
		assertTrue(waitFor(() -> rows(10), 10000));
		assertEquals("Appxoid", title(1));
		assertEquals("Météo Plus", title(2));
		assertEquals("Studio Nuage", ((TextView) list().getChildAt(2).findViewById(R.id.appCreator)).getText().toString());
		assertTrue(waitFor(() -> ((ImageView) list().getChildAt(2).findViewById(R.id.appIcon)).getDrawable() != null, 10000));

		// Position 2 is the second app, the one after the header and "Appxoid".
		list().performItemClick(list().getChildAt(2), 2, 0);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.exemple.meteoplus", store.getDataString());
		// the click is reported to the site, with the screen it comes from
		String ping = "{\"pname\":\"com.exemple.meteoplus\",\"from\":\"com.albetec.app.fragment.ApplicationFragment-smartphone\"";
		// The expected text is an unclosed JSON prefix, so the report may carry more fields after
		// "from".
		assertTrue(waitFor(() -> clicks().contains(ping), 5000));
	}

	private static String clicks() {
		try {
			// Fetches the clicks the server has recorded; any failure yields "", so the polling
			// keeps going instead of throwing.
			return Tools.loadRemoteFeed("http://www.mobilenews.example/m/?json=get_clicks");
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void theShareIconSharesTheAppsStorePage() {
		a = start(new Intent().putExtra("mode", R.id.apps));
		assertTrue(waitFor(() -> rows(10), 10000));

		list().getChildAt(2).findViewById(R.id.appShare).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Application : Météo Plus", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Je te conseille l'application Météo Plus : https://play.google.com/store/apps/details?id=com.exemple.meteoplus",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void thePromoHeaderAndFooterOpenTheAppxoidStorePage() {
		a = start(new Intent().putExtra("mode", R.id.apps));
		assertTrue(waitFor(() -> rows(10), 10000));

		Button header = (Button) list().getChildAt(0);
		assertEquals(a.getString(R.string.appxoid_header), header.getText().toString());
		header.performClick();
		assertEquals("market://details?id=albetec.mtl.appxoid", shadowOf(a).getNextStartedActivity().getDataString());
		// For ten apps the footer sits at position 11; once it is the last visible row, it is also
		// the last child.
		list().setSelection(11);
		assertTrue(waitFor(() -> list().getLastVisiblePosition() == 11, 5000));
		Button footer = (Button) list().getChildAt(list().getChildCount() - 1);
		assertEquals(a.getString(R.string.appxoid_footer), footer.getText().toString());
		footer.performClick();
		assertEquals("market://details?id=albetec.mtl.appxoid", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void storedAppsShowUntilTheMenuOrAPullReloadsTheFeed() {
		Application old = new Application();
		old.pname = "com.exemple.meteoplus";
		old.title = "Ancien titre";
		old.creator = old.description = old.price = "";
		old.date = new Date();
		// Stores one app directly, under a name that is also in the feed, so the test can tell the
		// stored title from the feed's.
		app().mDb.addApp(old);
		// later than today's 01:00 cutoff at any hour: no reload at start
		app().mPrefs.edit().putLong("apps_lastUpdate", System.currentTimeMillis() + 2 * 3600000L).commit();
		a = start(new Intent().putExtra("mode", R.id.apps));
		assertTrue(waitFor(() -> rows(1), 5000));
		// A pause and a second check ensure no background reload replaces the stored row after it
		// first shows.
		waitFor(() -> false, 500);
		assertTrue(rows(1));
		assertEquals("Ancien titre", title(1));

		// The menu refresh loads the feed even though the timestamp says no reload is due.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> rows(10), 10000));
		assertEquals("Météo Plus", title(2));

		// Zeroing the timestamp lets the wait below detect the new value written by the reload the
		// pull starts.
		app().mPrefs.edit().putLong("apps_lastUpdate", 0).commit();
		pull().setRefreshing();
		assertTrue(waitFor(() -> app().mPrefs.getLong("apps_lastUpdate", 0) > 0, 10000));
	}

	@Test
	public void withNothingStoredAndTheSiteDownATapOnNoConnectionRetries() {
		// Starting and stopping the server leaves the site down, and with no apps stored the
		// section shows the no-connection message.
		SiteServer.start().stop();
		a = start(new Intent().putExtra("mode", R.id.apps));
		assertTrue(waitFor(() -> shows(section(), a.getString(R.string.no_connection)), 10000));

		SiteServer.start();
		// the section's layout holds the no-connection view alone
		((ViewGroup) ((ViewGroup) section()).getChildAt(0)).getChildAt(0).performClick();
		// The retry loads the full feed from the restarted server.
		assertTrue(waitFor(() -> rows(10), 10000));
		assertEquals("Appxoid", title(1));
	}
}
