/*
 * Runs Connector's network jobs against the test server, stores the results through DBManager, and
 * reads them back. The server is started once for the class. withTheServerDownLoadsFail stops it
 * and starts a new one in its finally block, so later tests and stopServer use the restarted
 * instance. Background jobs report through broadcasts (LoadActu) or listeners (SendComment), and
 * the listen, await and Result helpers poll the main looper until these arrive.
 */
package com.albetec.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.albetec.app.BaseApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SiteServer;

/** The network jobs of Connector against the stand-in server, stored and read back through DBManager. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	/**
	 * Static and reassignable because one test replaces the running server.
	 */
	private static SiteServer server;
	private BaseApplication app;
	private DBManager db;

	@BeforeClass
	public static void startServer() {
		server = SiteServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		db = app.mDb;
	}

	@Test
	public void headlinesArePagedFilteredByCategoryAndStoredUnderTheCallersType() throws Exception {
		// Page 0 gives the same articles as page 1.
		ArrayList<InitArticleJson> page1 = Connector.loadJsonTitre(1, 5, 0, app, false, 0, null);
		assertEquals(rids(page1), rids(Connector.loadJsonTitre(0, 5, 0, app, false, 0, null)));
		ArrayList<InitArticleJson> page2 = Connector.loadJsonTitre(2, 5, 0, app, false, 0, null);
		assertEquals(5, page2.size());
		// Dates fall across the page boundary: the last of page 1 is newer than the first of page
		// 2.
		assertTrue(page1.get(4).date > page2.get(0).date);

		// Category 2 holds three articles.
		ArrayList<InitArticleJson> reviews = Connector.loadJsonTitre(1, 10, 2, app, false, 0, null);
		assertEquals(3, reviews.size());
		for (InitArticleJson a : concat(page1, page2, reviews))
			db.addOrUpdateArticleMini(a, "articles", 0);
		// stored again: same type, so the rows are updated, not doubled
		for (InitArticleJson a : page1)
			db.addOrUpdateArticleMini(a, "articles", 0);

		assertEquals(rids(reviews), rids(db.getArticles("2", "0, 10", "articles", 0, null)));
		Cursor all = db.getArticles("0", "0, 30", "articles", 0, null);
		// Worked count: 10 from pages 1 and 2, plus 3 reviews, minus the one review already on
		// page 1, gives 12 rows.
		assertEquals(10 + reviews.size() - 1 /* the review 1221 is on page 1 too */, all.getCount());
		all.close();
		Cursor htc = DBManager.getArticleById(1221, 0, new String[] { "pages", "disqus" });
		htc.moveToFirst();
		// Column 0 holds "pages" and column 1 "disqus", in the order of the projection.
		assertEquals(3, htc.getInt(0));
		assertEquals("10001221", htc.getString(1));
		htc.close();
	}

	@Test
	public void blogAuthorPostsAreStoredAsXperienceAndReadBackByAuthor() throws Exception {
		// Type 5 with an author returns only that author's posts; they are stored and read back
		// under the same type and author.
		ArrayList<InitArticleJson> antoine = Connector.loadJsonTitre(1, 15, 0, app, false, 5, "Antoine");
		assertEquals(2, antoine.size());
		for (InitArticleJson a : antoine) {
			assertEquals("Antoine", a.author);
			db.addOrUpdateArticleMini(a, "articles", 5);
		}
		assertEquals(rids(antoine), rids(db.getArticles("0", "15", "articles", 5, "Antoine")));

		ArrayList<ArticleJson> blogs = Connector.loadXperience(4);
		assertEquals(4, blogs.size());
		// The list from loadXperience starts with a post of type 5 by the same author.
		assertEquals(5, blogs.get(0).type);
		assertEquals("Antoine", blogs.get(0).author);
	}

	@Test
	public void searchResultsAreKeptUnderTheEncodedQuery() throws Exception {
		// The encoded form is both the query sent and the key getSearch finds the stored rows
		// under.
		String query = URLEncoder.encode("tablette idéale", "UTF-8");
		ArrayList<InitArticleJson> found = Connector.loadSearch(query, 30, app, false);
		assertEquals(1, found.size());
		for (InitArticleJson a : found)
			db.addOrUpdateArticleMini(a, "articles", 3);
		Cursor c = db.getSearch(query);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("La tablette idéale pour la rentrée", c.getString(c.getColumnIndex("title")));
		c.close();
		// No match gives an empty list, not an exception.
		assertEquals(0, Connector.loadSearch(URLEncoder.encode("introuvable", "UTF-8"), 30, app, false).size());
	}

	@Test
	public void loadActuStoresTheArticleThenBroadcastsItsIdOrTheFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Listening starts before execute so that no broadcast can be missed.
		List<Intent> received = listen();

		new Connector.LoadActu(db, activity, 0).execute(1221L, -1L, -1L);
		Intent loaded = await(received);
		assertEquals("com.albetec.app.ARTICLE_LOADED", loaded.getAction());
		// The success broadcast's id is an int extra; the failure broadcast below carries a long.
		assertEquals(1221, loaded.getIntExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", -1));
		assertTrue(content(1221).contains("le plus soigné de la marque"));

		// content only, with the partner's text: the stored author and date head the content
		for (InitArticleJson a : Connector.loadJsonTitre(1, 15, 0, app, false, 0, null))
			db.addOrUpdateArticleMini(a, "articles", 0);
		new Connector.LoadActu(db, activity, 0).execute(1213L, 0L, 8801L);
		assertEquals(1213, await(received).getIntExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", -1));
		// The stored author and date head the content, joined by " - ".
		assertTrue(content(1213).contains("frawin - "));
		Cursor c = DBManager.getArticleById(1213, 0, new String[] { "frawin" });
		c.moveToFirst();
		assertTrue(c.getString(0).contains("la Nexus 7 reste imbattable"));
		c.close();

		new Connector.LoadActu(db, activity, 0).execute(424242L, -1L, -1L);
		Intent failed = await(received);
		assertEquals("com.albetec.app.ARTICLE_NOTLOADED", failed.getAction());
		// An unknown id ends in ARTICLE_NOTLOADED, carrying the requested id.
		assertEquals(424242L, failed.getLongExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", -1));
	}

	@Test
	public void commentsArePostedAsGuestOrSignedInAndListedWithTheirParent() throws Exception {
		Result guest = new Result();
		// Arguments are "false", email, name, text, thread id, parent ("-1" for a top-level
		// comment) and access token (null for a guest).
		new Connector.SendComment(guest).execute("false", "paul@example.org", "Paul", "Premier commentaire", "10001220", "-1", null);
		assertEquals(Boolean.TRUE, guest.await());
		Comment mine = last(Connector.loadComments("10001220", app, false));
		assertEquals("Paul", mine.author);
		assertTrue(mine.message.contains("Premier commentaire"));

		// Trades the code from authorizationCode for a token JSON that also names the user.
		JSONObject token = Connector.loadDisqusAccessToken(authorizationCode());
		assertEquals("lecteur_assidu", token.getString("username"));
		Result reply = new Result();
		// A signed-in reply with no email, its parent set to the guest comment's rid.
		new Connector.SendComment(reply).execute("false", "", "Lecteur Assidu", "Une réponse", "10001220", "" + mine.rid,
				token.getString("access_token"));
		assertEquals(Boolean.TRUE, reply.await());
		Comment answer = last(Connector.loadComments("10001220", app, false));
		assertEquals("Lecteur Assidu", answer.author);
		assertEquals(mine.rid, answer.parent);

		Result refused = new Result();
		// An unknown token makes the send fail, reported through onCommentNotSent.
		new Connector.SendComment(refused).execute("false", "", "X", "Refusé", "10001220", "-1", "jeton-inconnu");
		assertEquals(Boolean.FALSE, refused.await());
		// An unknown code yields a JSON without access_token rather than an exception.
		assertFalse(Connector.loadDisqusAccessToken("code-inconnu").has("access_token"));
	}

	@Test
	public void disqusThreadsAreFoundByIdentifierOrFallBackToTheClassicalView() throws Exception {
		InitArticleJson rumour = Connector.loadArticleJsonComplet(1217, true, false, app, 0);
		// A complete article load leaves disqus_id null until loadDisqusId looks the thread up.
		assertNull(rumour.disqus_id);
		Connector.loadDisqusId(rumour, "15");
		assertEquals("10001217", rumour.disqus_id);
		InitArticleJson noThread = Connector.loadArticleJsonComplet(1204, true, false, app, 0);
		Connector.loadDisqusId(noThread, "15");
		assertNull(noThread.disqus_id);

		ArrayList<Comment> unknown = Connector.loadComments("999", app, false);
		assertEquals(1, unknown.size());
		// A thread that does not exist yields one placeholder comment whose articleId is -2.
		assertEquals(-2, unknown.get(0).articleId);
	}

	@Test
	public void sectionFeedsGiveAppsJobsFrontPageAndVideoPages() throws Exception {
		ArrayList<Application> apps = Connector.loadApps(10, app);
		assertEquals(10, apps.size());
		// Applications come newest first.
		assertTrue(apps.get(0).date.after(apps.get(9).date));
		assertEquals(6, Connector.loadJob(app).size());

		ArrayList<AlaUne> une = Connector.loadAlaune(AlaUne.NEWS, app);
		assertEquals(1222, une.get(0).rid);
		// The news front page starts with 1222 and ends with an entry whose rid is 0.
		assertEquals(0, une.get(une.size() - 1).rid);
		assertEquals(2, Connector.loadAlaune(AlaUne.BRAND, app).size());

		// Paging by start index with 18 per page: starts 1, 19 and 37 give 18, 6 and 0, so 24
		// videos in all.
		assertEquals(18, Connector.loadVideos(1, 18, app, true, YoutubeVideo.TYPE_ALL).size());
		assertEquals(6, Connector.loadVideos(19, 18, app, true, YoutubeVideo.TYPE_ALL).size());
		assertEquals(0, Connector.loadVideos(37, 18, app, true, YoutubeVideo.TYPE_ALL).size());
		ArrayList<YoutubeVideo> brand = Connector.loadVideos(1, 18, app, false, YoutubeVideo.TYPE_BRAND);
		assertEquals(5, brand.size());
		assertEquals(11, brand.get(0).rId.length());
	}

	@Test
	public void withTheServerDownLoadsFail() throws Exception {
		server.stop();
		try {
			try {
				Connector.loadJsonTitre(1, 5, 0, app, false, 0, null);
				// fail throws an AssertionError, an Error, which the catch of Exception below does
				// not swallow.
				fail();
			} catch (Exception expected) {
			}
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			List<Intent> received = listen();
			new Connector.LoadActu(db, activity, 0).execute(1221L, -1L, -1L);
			// With the server down, LoadActu reports ARTICLE_NOTLOADED instead of throwing.
			assertEquals("com.albetec.app.ARTICLE_NOTLOADED", await(received).getAction());
		} finally {
			// Reassigned so that stopServer stops this new instance.
			server = SiteServer.start();
		}
	}

	// ------------------------------------------------------------------------------------------

	private static List<Integer> rids(List<? extends InitArticleJson> list) {
		List<Integer> r = new ArrayList<Integer>();
		for (InitArticleJson a : list)
			r.add(a.rId);
		return r;
	}

	private static List<Integer> rids(Cursor c) {
		List<Integer> r = new ArrayList<Integer>();
		while (c.moveToNext())
			r.add(c.getInt(c.getColumnIndex("rid")));
		// Closes the cursor it consumed; callers must not reuse it.
		c.close();
		return r;
	}

	@SafeVarargs
	private static List<InitArticleJson> concat(List<InitArticleJson>... lists) {
		List<InitArticleJson> all = new ArrayList<InitArticleJson>();
		for (List<InitArticleJson> l : lists)
			all.addAll(l);
		return all;
	}

	private static String content(int rid) {
		Cursor c = DBManager.getArticleById(rid, 0, new String[] { "content" });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	private static Comment last(ArrayList<Comment> comments) {
		// Comments are appended, so the latest sent is last; an empty list throws here.
		return comments.get(comments.size() - 1);
	}

	private List<Intent> listen() {
		final List<Intent> received = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		app.registerReceiver(receiver, new IntentFilter("com.albetec.app.ARTICLE_LOADED"));
		// One receiver collects both outcomes in arrival order.
		app.registerReceiver(receiver, new IntentFilter("com.albetec.app.ARTICLE_NOTLOADED"));
		return received;
	}

	private static Intent await(List<Intent> received) throws InterruptedException {
		// Up to 1000 rounds of 20 ms, about 20 s in all; removing the head lets successive calls
		// take broadcasts in order.
		for (int i = 0; i < 1000 && received.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse("no broadcast", received.isEmpty());
		return received.remove(0);
	}

	/** What Disqus gives the app's OAuth dialog once the reader has signed in. */
	private static String authorizationCode() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://disqus.com/api/oauth/2.0/authorize/?client_id=YOUR_DISQUS_CLIENT_ID"
				+ "&scope=read,write&response_type=code&redirect_uri=http://www.site.example/authorization").openConnection();
		// The code is in the redirect's Location header; following the redirect would lose it.
		c.setInstanceFollowRedirects(false);
		// Everything up to and including "code=" is stripped, leaving the code.
		return c.getHeaderField("Location").replaceAll(".*code=", "");
	}

	private static class Result implements Connector.OnCommentChangeListener {
		/**
		 * Null until a callback runs; await returns it as it is, so a timeout gives null and the
		 * assertions fail.
		 */
		Boolean sent;

		Boolean await() throws InterruptedException {
			for (int i = 0; i < 1000 && sent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			return sent;
		}

		public void onCommentSent() {
			sent = true;
		}

		public void onCommentNotSent() {
			sent = false;
		}

		/**
		 * Flag results are not used by these tests.
		 */
		public void onFlagSent() {
		}

		public void onFlagNotSent() {
		}
	}
}
