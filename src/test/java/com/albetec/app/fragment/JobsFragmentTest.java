/*
 * Tests the jobs section, shown as the "content" fragment when the list activity starts in jobs
 * mode, against the local site server. Its pull-to-refresh list holds the feed's jobs followed by
 * a partner footer, with no header. The helpers go from the fragment's view to the list, and
 * rows(n) is polled until n jobs plus the footer are in the adapter and laid out. The tests cover
 * the job and share intents, the footer link, reloads keyed on "jobs_lastUpdate", the retry after
 * a failed first load, and the alert shown when a load fails while jobs are stored.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.shows;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.albetec.app.database.Job;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class JobsFragmentTest {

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
		return (PullToRefreshAsyncListView) section().findViewById(R.id.jobList);
	}

	private ListView list() {
		return pull().getRefreshableView();
	}

	/** n jobs above the partner footer, laid out */
	private boolean rows(int n) {
		// The adapter count is n + 1 for the footer; for example, rows(6) wants 7 items. More than
		// one child means a job row is laid out.
		return pull() != null && list().getAdapter() != null && list().getAdapter().getCount() == n + 1
				&& list().getChildCount() > 1;
	}

	private View row(int row) {
		// Builds a fresh row from the adapter, so row 0 is the first job and rows off screen can
		// be read too.
		return list().getAdapter().getView(row, null, list());
	}

	private String text(int row, int id) {
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	private static Job storedJob() {
		Job job = new Job();
		job.rid = 7001;
		job.title = "Ancienne offre";
		job.company = job.city = job.excerpt = job.type = "";
		job.permalink = "http://www.jobs-partner.example/emploi/ancienne";
		// addOrUpdateJob returns a cursor, which is closed at once since only the write matters
		// here.
		app().mDb.addOrUpdateJob(job).close();
		return job;
	}

	@Test
	public void theSectionListsTheJobsWithTheirLogosAndOpensOne() {
		a = start(new Intent().putExtra("mode", R.id.jobs));
		assertTrue(waitFor(() -> rows(6), 10000));
		assertEquals("Développeur Android", text(0, R.id.jobTitle));
		assertEquals("Agence Pixel - Paris", text(0, R.id.jobCompany));
		assertEquals("CDI", text(0, R.id.jobType));
		assertEquals("Stage développeur mobile", text(4, R.id.jobTitle));
		// a job without a logo shows the partner's, the others their own
		assertEquals(R.drawable.logo_mobs, shadowOf(((ImageView) row(4).findViewById(R.id.jobIcon)).getDrawable())
				.getCreatedFromResId());
		// The other jobs' logos download asynchronously, hence the wait on the first laid-out row.
		assertTrue(waitFor(() -> ((ImageView) list().getChildAt(0).findViewById(R.id.jobIcon)).getDrawable() != null, 10000));

		// With no header, position 1 is the second job.
		list().performItemClick(list().getChildAt(1), 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.jobs-partner.example/emploi/chef-de-projet-mobile-lyon", open.getDataString());
	}

	@Test
	public void theShareIconSharesTheJob() {
		a = start(new Intent().putExtra("mode", R.id.jobs));
		assertTrue(waitFor(() -> rows(6), 10000));

		list().getChildAt(0).findViewById(R.id.jobShare).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Offre d'emploi : Développeur Android", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Offre d'emploi : Développeur Android http://www.jobs-partner.example/emploi/developpeur-android-paris",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theFooterOpensThePartnerSite() {
		a = start(new Intent().putExtra("mode", R.id.jobs));
		assertTrue(waitFor(() -> rows(6), 10000));
		// For six jobs the footer sits at position 6; once it is the last visible row, it is also
		// the last child.
		list().setSelection(6);
		assertTrue(waitFor(() -> list().getLastVisiblePosition() == 6, 5000));

		Button footer = (Button) list().getChildAt(list().getChildCount() - 1);
		assertEquals(a.getString(R.string.mobs_footer), footer.getText().toString());
		footer.performClick();
		assertEquals("http://www.jobs-partner.example", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void storedJobsShowUntilTheMenuOrAPullReloadsTheFeed() {
		storedJob();
		// A timestamp of now means no reload is due at start, so only the stored job shows.
		app().mPrefs.edit().putLong("jobs_lastUpdate", System.currentTimeMillis()).commit();
		a = start(new Intent().putExtra("mode", R.id.jobs));
		assertTrue(waitFor(() -> rows(1), 5000));
		// A pause and a second check ensure no background reload replaces the stored row.
		waitFor(() -> false, 500);
		assertTrue(rows(1));
		assertEquals("Ancienne offre", text(0, R.id.jobTitle));

		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> rows(6), 10000));
		assertEquals("Développeur Android", text(5, R.id.jobTitle));

		// Zeroing the timestamp lets the wait below detect the new value written by the reload the
		// pull starts.
		app().mPrefs.edit().putLong("jobs_lastUpdate", 0).commit();
		pull().setRefreshing();
		assertTrue(waitFor(() -> app().mPrefs.getLong("jobs_lastUpdate", 0) > 0, 10000));
	}

	@Test
	public void withNoJobsStoredAndTheSiteDownATapOnNoConnectionRetries() {
		// stored apps must not count as stored jobs
		Application app = new Application();
		app.pname = "com.exemple.flux";
		app.date = new Date();
		app().mDb.addApp(app);
		// Starting and stopping the server leaves the site down for the first load.
		SiteServer.start().stop();
		a = start(new Intent().putExtra("mode", R.id.jobs));
		assertTrue(waitFor(() -> shows(section(), a.getString(R.string.no_connection)), 10000));

		SiteServer.start();
		// the section's layout holds the no-connection view alone
		((ViewGroup) ((ViewGroup) section()).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(waitFor(() -> rows(6), 10000));
		assertEquals("Développeur Android", text(0, R.id.jobTitle));
	}

	@Test
	public void withJobsStoredAFailedLoadKeepsThemAndAlerts() {
		storedJob();
		SiteServer.start().stop();
		a = start(new Intent().putExtra("mode", R.id.jobs));
		View window = a.getWindow().getDecorView();
		// Searched in the whole window because the alert is shown outside the section's view.
		assertTrue(waitFor(() -> shows(window, a.getString(R.string.connection_error)), 10000));
		assertTrue(rows(1));
		assertNotNull(pull());
	}
}
