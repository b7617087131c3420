/*
 * Exercises the search section of the launcher against the local site server. Each test builds the
 * activity through an ActivityController, picks search from the left menu, then types a query and
 * presses the search button. The controller is kept so that one test can take the activity through
 * a full stop and resume. Results and messages arrive asynchronously and are polled with waitFor.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.shows;
import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.titles;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	/**
	 * The only title the test query matches on the local server.
	 */
	private static final List<String> FOUND = Arrays.asList("Le Galaxy S4 reçoit sa première mise à jour");
	/**
	 * Kept so a test can drive the activity's lifecycle after setup.
	 */
	private ActivityController<ListArticlesActivity> controller;
	private ListArticlesActivity a;

	/** The launcher, with its search section chosen in the left menu. */
	@Before
	public void searchSection() throws Exception {
		SiteServer.start();
		storeFirstPage();
		controller = Robolectric.buildActivity(ListArticlesActivity.class).setup();
		a = controller.get();
		((View) a.findViewById(R.id.xperience).getParent()).findViewById(R.id.search).performClick();
		// The search entry is reached through the parent of the xperience item, a sibling in the
		// same left menu; the 100 ms pause with a never-true condition lets the section switch
		// settle first.
		waitFor(() -> false, 100);
	}

	private View screen() {
		return a.getSupportFragmentManager().findFragmentByTag("content").getView();
	}

	private ListView list() {
		return (ListView) screen().findViewById(android.R.id.list);
	}

	private void search(String query) {
		((TextView) screen().findViewById(R.id.search)).setText(query);
		screen().findViewById(R.id.btnSearch).performClick();
	}

	private boolean says(int message) {
		final View window = a.getWindow().getDecorView();
		// Polls the whole window for the message, since it is not shown inside the list.
		return waitFor(() -> shows(window, a.getString(message)), 10000);
	}

	@Test
	public void aSearchListsTheMatchingPostsWhichStayAfterTheReaderAndOpenIt() {
		search("Galaxy S4");
		assertTrue(waitFor(() -> list().getAdapter() != null && titles(list()).equals(FOUND), 10000));

		// back from the reader, the results are read again from the database
		controller.pause().stop().restart().start().resume();
		waitFor(() -> false, 100);
		assertEquals(FOUND, titles(list()));

		// Clicking row 0 must start the reader for a result, with 3 as the type extra and 1 as the
		// mode extra.
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DetailsArticlesActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(3, opened.intent.getIntExtra("type", -1));
		assertEquals(1, opened.intent.getIntExtra("mode", -1));
	}

	@Test
	public void anEmptyQueryOrNoMatchSaySo() {
		// A query of spaces counts as empty, while an unmatched query gets the no-result message
		// instead.
		search("  ");
		assertTrue(says(R.string.emptySearch));
		search("zzqxw");
		assertTrue(says(R.string.noResult));
	}

	@Test
	public void aNetworkFailureSaysSoAndRefreshRepeatsTheLastQuery() {
		SiteServer.start().stop();
		search("Galaxy S4");
		assertTrue(says(R.string.connection_error));

		SiteServer.start();
		((TextView) screen().findViewById(R.id.search)).setText("typed, not sent");
		// Text was typed but not sent, so refresh must rerun the last submitted query and still
		// find the one match.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> list().getAdapter() != null && titles(list()).equals(FOUND), 10000));
	}
}
