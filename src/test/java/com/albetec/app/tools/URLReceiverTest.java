/*
 * Drives URLReceiver under Robolectric with VIEW intents for site links and checks which activity
 * it starts and with which extras. The follow helper builds and creates the receiver, requires it
 * to finish, then pops the application's next started intent, so each call consumes one started
 * activity.
 */
package com.albetec.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.DetailsArticlesActivityTest;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class URLReceiverTest {

	/** Opens the link as the system does for a VIEW intent on the site, and returns what it started. */
	private static Intent follow(String link) {
		// Only create() runs, so the receiver must choose its target and finish inside onCreate,
		// or the isFinishing assertion fails.
		URLReceiver r = Robolectric.buildActivity(URLReceiver.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
		assertTrue(r.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void siteLinksOpenTheArticleTheListTheBlogsOrTheStore() throws Exception {
		Intent i = follow("http://www.mobilenews.example/?p=1222");
		assertEquals(DetailsArticlesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1222", i.getStringExtra("currentArticle"));

		// the link that the reader's share sends: <segment>/<id>_<slug>
		server.SiteServer.start();
		// The reader needs the site server running to load article 1219 before its share item is
		// clicked.
		DetailsArticlesActivity reader = DetailsArticlesActivityTest.open("1219", "1219");
		shadowOf(reader).clickMenuItem(R.id.share);
		// Share wraps the text intent in a chooser, so the link is read from the chooser's
		// EXTRA_INTENT.
		String shared = ((Intent) shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		i = follow(shared.replaceAll("^.* : (http\\S+).*$", "$1"));
		assertEquals(DetailsArticlesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1219", i.getStringExtra("currentArticle"));

		i = follow("http://www.mobilenews.example/");
		assertEquals(ListArticlesActivity.class.getName(), i.getComponent().getClassName());

		i = follow("http://www.mobilenews.example/blogs");
		assertEquals(ListArticlesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(R.id.xperience, i.getIntExtra("mode", 0));

		// a feed's link is a redirect to the article
		Robolectric.buildActivity(URLReceiver.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://feedproxy.google.com/~r/mobilenews/~3/x/galaxy-s4-mise-a-jour"))).create();
		// The feed link is resolved over the network, so the start comes later; peek waits without
		// consuming it, and the get below pops it.
		Launch.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		assertEquals("1222", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getStringExtra("currentArticle"));

		i = follow("http://www.mobilenews.example/m/com.exemple.meteoplus");
		// An /m/<package> link becomes a store link: the marketApp string followed by the package
		// name.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.marketApp) + "com.exemple.meteoplus", i.getDataString());
	}

	@Test
	public void otherSiteLinksOpenInTheBrowserWithTheirWholePath() {
		// A path that matches no known pattern falls back to the browser with the whole URL, and
		// shows the not-supported toast.
		Intent i = follow("http://www.mobilenews.example/category/tests");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.mobilenews.example/category/tests", i.getDataString());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.url_not_supported_message),
				ShadowToast.getTextOfLatestToast());
	}
}
