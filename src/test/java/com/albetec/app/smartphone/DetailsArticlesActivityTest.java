/*
 * Robolectric tests of the article reader screen, run against a local site server that is started
 * before each test. Each test builds the reader with the extras the news list sends, then polls
 * with waitFor until the article's page shows HTML, because downloads finish on background threads
 * and their results reach the views only when the main looper is idled. The helpers chain
 * together: find locates the ViewPager under the content view, page picks the pager child tagged
 * with an article id, and html reads the data last passed to that page's WebView through its
 * shadow. The tests then drive menu items, buttons, key events, broadcasts and link taps, and
 * check the started intents, the database and the rendered HTML.
 */
package com.albetec.app.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.lorsalor.ads.LorsalorAdView;
import com.albetec.app.Launch;
import com.albetec.app.fragment.adapter.ArticlesAdapterAlaUneAndAd;
import android.widget.ListView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import static org.junit.Assert.assertFalse;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import android.os.AsyncTask;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.albetec.app.R;

import org.junit.Before;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsArticlesActivityTest {

	/**
	 * Every test in this class needs the local site server, so setup starts it before each one.
	 */
	@Before
	public void startServer() {
		SiteServer.start();
		// Crouton's queue outlives an activity: a message of an earlier test would hold up the next ones
		Crouton.cancelAllCroutons();
	}

	/** The extras the news list sends when a row is tapped. */
	static Intent articleIntent(String current, String... ids) {
		// current is put under both artId and currentArticle, as the list's extras carry both;
		// type and mode are fixed at 0. ids gives the order of the reader's pages, so current
		// should be one of them.
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailsArticlesActivity.class);
		i.putExtra("artId", current);
		i.putExtra("currentArticle", current);
		i.putExtra("type", 0);
		i.putExtra("mode", 0);
		i.putStringArrayListExtra("listArticles", new ArrayList<String>(Arrays.asList(ids)));
		return i;
	}

	/**
	 * Polls condition until it holds or millis run out. It idles the main looper before each check
	 * so that results posted by background tasks reach the views, and the 20 ms sleep gives those
	 * threads time to run. One last idle and check after the deadline lets a result that lands
	 * during the final sleep still count. With millis 10000 this means a check about every 20 ms,
	 * close to 500 checks at most.
	 */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/** The first view of the given class under root, depth first. */
	static <T extends View> T find(View root, Class<T> type) {
		// Pre-order search: root itself is tested before its children, so a matching root is
		// returned at once. The result is null when nothing in the tree matches.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static ViewPager pager(DetailsArticlesActivity a) {
		// The first ViewPager found under the content view is taken as the reader's pager.
		return find(a.findViewById(R.id.content), ViewPager.class);
	}

	static View page(DetailsArticlesActivity a, String id) {
		// Pages are found by their tag, the article id as a string. A page that the pager has not
		// created yet gives null.
		return pager(a).findViewWithTag(id);
	}

	static String html(DetailsArticlesActivity a, String id) {
		View p = page(a, id);
		// A null at any step (no page, no WebView yet, or nothing loaded) yields null, so html
		// also serves as an "article shown" test inside waitFor conditions.
		WebView wv = p == null ? null : (WebView) p.findViewById(R.id.article_webview);
		if (wv == null || shadowOf(wv).getLastLoadDataWithBaseURL() == null)
			return null;
		// The value is the HTML string that the reader last passed to loadDataWithBaseURL on this
		// page.
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	public static DetailsArticlesActivity open(String current, String... ids) throws InterruptedException {
		// setup runs the whole lifecycle up to visible, but the article may still be loading
		// afterwards, which is why open waits up to 10 seconds.
		final DetailsArticlesActivity a = Robolectric.buildActivity(DetailsArticlesActivity.class, articleIntent(current, ids))
				.setup().get();
		assertTrue("article " + current + " shown", waitFor(() -> html(a, current) != null, 10000));
		return a;
	}

	@Test
	public void aRowOfTheNewsListOpensItsArticleInTheReader() throws Exception {
		// Seeds the database with the stored headlines so that the list shows rows without waiting
		// for a download.
		Launch.storeFirstPage();
		ListArticlesActivity l = Launch.start(null);
		View content = l.findViewById(R.id.content);
		assertTrue(waitFor(() -> Launch.list(content) != null && Launch.list(content).getChildCount() > 2, 10000));
		ListView lv = Launch.list(content);
		int row = 0;
		// The first visible rows may be of other kinds, so the loop moves on to the first row
		// whose tag is an article ViewHolder. It assumes such a row is among the visible children.
		while (!(lv.getChildAt(row).getTag() instanceof ArticlesAdapterAlaUneAndAd.ViewHolder))
			row++;
		lv.performItemClick(lv.getChildAt(row), row, 0);
		// The list starts the reader for a result, so the intent is taken from the for-result
		// queue, and the reader is then built from that same intent.
		Intent opened = shadowOf(l).getNextStartedActivityForResult().intent;
		String id = opened.getStringExtra("currentArticle");

		DetailsArticlesActivity a = Robolectric.buildActivity(DetailsArticlesActivity.class, opened).setup().get();
		assertTrue(waitFor(() -> html(a, id) != null, 10000));
		// The pager's current page must be the tapped id's position in the list extra.
		assertEquals(opened.getStringArrayListExtra("listArticles").indexOf(id), pager(a).getCurrentItem());
		// The title stored in the database row must appear in the rendered HTML.
		Cursor c = DBManager.getArticleById(Long.parseLong(id), null);
		c.moveToFirst();
		assertTrue(html(a, id).contains(c.getString(c.getColumnIndex("title"))));
		c.close();
	}

	@Test
	public void anArticleMissingFromTheDatabaseIsFetchedThenShownAndTheNextOneBySwiping() throws Exception {
		// Article 1222 is not in the database at first, so it is fetched from the site. The list
		// extra gives two pages: 1222, then 1221.
		DetailsArticlesActivity a = open("1222", "1222", "1221");
		assertTrue(html(a, "1222").contains("Le Galaxy S4 reçoit sa première mise à jour"));
		assertTrue(html(a, "1222").contains("85 Mo"));

		// Moving to page 1 makes the pager create and load the page for 1221, which again needs a
		// wait.
		pager(a).setCurrentItem(1);
		assertTrue(waitFor(() -> html(a, "1221") != null, 10000));
		assertTrue(html(a, "1221").contains("Test du HTC One"));
	}

	@Test
	public void anArticleThatCannotBeLoadedShowsTheErrorViewWhoseClickLoadsAgain() throws Exception {
		// The site cannot supply id 999001, so the load fails and the page switches to its error
		// view.
		ActivityController<DetailsArticlesActivity> c = Robolectric.buildActivity(DetailsArticlesActivity.class,
				articleIntent("999001", "999001")).setup();
		final DetailsArticlesActivity a = c.get();
		assertTrue(waitFor(() -> errorView(a, "999001") != null, 10000));

		// Clicking the error view starts the load again. Right away the page holds the loading
		// layout, and the second failure then brings the error view back.
		errorView(a, "999001").performClick();
		assertNotNull(((ViewGroup) page(a, "999001")).getChildAt(0).findViewById(R.id.loadingTxt));
		assertTrue(waitFor(() -> errorView(a, "999001") != null, 10000));

		// the failed download of an article that this reader does not show changes nothing
		AsyncTask<Long, ?, ?> other = new Connector.LoadActu(Launch.app().mDb, a, 0).execute(999002L, -1L, -1L);
		// Waiting for FINISHED makes sure the other task's failure has been handled before the
		// page of 999001 is checked again.
		assertTrue(waitFor(() -> other.getStatus() == AsyncTask.Status.FINISHED, 10000));
		assertNotNull(errorView(a, "999001"));
	}

	/** The page's error view (layout no_connection), or null while it shows something else. */
	static View errorView(DetailsArticlesActivity a, String id) {
		// The error layout is recognised by elimination: the page has one child that is neither
		// the loading layout nor the article WebView. A page not yet created, one with several
		// children, or one still loading yields null.
		ViewGroup p = (ViewGroup) page(a, id);
		if (p == null || p.getChildCount() != 1 || p.findViewById(R.id.loadingTxt) != null
				|| p.findViewById(R.id.article_webview) != null)
			return null;
		return p.getChildAt(0);
	}

	@Test
	public void theReadMoreButtonOfAMultiPageReviewAddsItsOtherPages() throws Exception {
		// Article 1221 is a multi-page review. Its first load shows only the first part, along
		// with a visible read-more button that carries the review label.
		DetailsArticlesActivity a = open("1221", "1221");
		Button readMore = (Button) page(a, "1221").findViewById(R.id.readMore);
		assertEquals(View.VISIBLE, readMore.getVisibility());
		assertEquals(a.getString(R.string.bottomView_albetec_test), readMore.getText().toString());
		assertFalse(html(a, "1221").contains("Autonomie et verdict"));

		// The click fetches the remaining pages. After it, the HTML holds both later sections and
		// the button is GONE.
		readMore.performClick();
		assertTrue(waitFor(() -> html(a, "1221") != null && html(a, "1221").contains("Autonomie et verdict"), 10000));
		assertTrue(html(a, "1221").contains("Écran et design"));
		assertEquals(View.GONE, page(a, "1221").findViewById(R.id.readMore).getVisibility());
	}

	@Test
	public void theStarMarksTheArticleAsFavouriteAndSetsResult401() throws Exception {
		DetailsArticlesActivity a = open("1220", "1220");
		// The idle lets any work posted by the star item run before the database is read.
		shadowOf(a).clickMenuItem(R.id.star);
		ShadowLooper.idleMainLooper();

		// The cursor's first column is the favourite flag: 1 once starred, 0 once cleared.
		Cursor c = DBManager.getFavouriteStatusById(1220, 0);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		// Result code 401 is what the news list treats as a star change; the list test delivers
		// the same code.
		assertEquals(401, shadowOf(a).getResultCode());

		// a later download of the article keeps the star
		AsyncTask<Long, ?, ?> reload = new Connector.LoadActu(Launch.app().mDb, a, 0).execute(1220L, -1L, -1L);
		// Once the second download of 1220 has finished, the stored flag must still be 1, so a
		// fresh copy of the article does not clear the star.
		assertTrue(waitFor(() -> reload.getStatus() == AsyncTask.Status.FINISHED, 10000));
		c = DBManager.getFavouriteStatusById(1220, 0);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();

		// A second click on the star sets the flag back to 0.
		shadowOf(a).clickMenuItem(R.id.star);
		c = DBManager.getFavouriteStatusById(1220, 0);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void shareSendsTheTitleAndLinkOfTheArticle() throws Exception {
		DetailsArticlesActivity a = open("1219", "1219");
		// Share goes through a chooser. Its inner ACTION_SEND intent carries text that starts with
		// the title, a colon and the article's link.
		shadowOf(a).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Les meilleures applications de la semaine : http://www.mobilenews.example/actualites/1219_meilleures-applications-semaine"));
	}

	@Test
	public void theDarkThemeAndTheFontOfTheSettingsApplyToTheOpenArticle() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		DetailsArticlesActivity a = open("1216", "1216");
		// With the default settings, the HTML has no dark stylesheet and uses the font face
		// MyFont.
		assertFalse(html(a, "1216").contains("style_dark.css"));
		assertTrue(html(a, "1216").contains("font-family: MyFont;"));

		// The settings are changed while the article is open. The test only polls for the new
		// markup, so the reader must rebuild the page on its own.
		prefs.edit().putBoolean(a.getString(R.string.pref_readArticles_dark_key), true).commit();
		assertTrue(waitFor(() -> html(a, "1216") != null && html(a, "1216").contains("style_dark.css"), 5000));
		assertTrue(html(a, "1216").contains("body {color: " + a.getString(R.string.font_webview_dark) + "}"));

		// Choosing the second font entry switches the font-family to Serif.
		prefs.edit().putString(a.getString(R.string.pref_fonts_key), a.getString(R.string.pref_fonts_2)).commit();
		assertTrue(waitFor(() -> html(a, "1216") != null && html(a, "1216").contains("font-family: Serif;"), 5000));
	}

	static int textZoom(DetailsArticlesActivity a, String id) {
		// getTextZoom is a percentage, where 100 is normal size.
		return ((WebView) page(a, id).findViewById(R.id.article_webview)).getSettings().getTextZoom();
	}

	/**
	 * Sends a full key press, down then up, through the activity's normal key dispatch.
	 */
	static void press(DetailsArticlesActivity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void theVolumeKeysChangeTheFontSizeWhenTheSettingIsOnAndTheSizeIsKept() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		DetailsArticlesActivity a = open("1218", "1218");
		// While the volume setting is off, a volume-up press leaves the zoom at 100.
		assertEquals(100, textZoom(a, "1218"));
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(100, textZoom(a, "1218"));

		// Once the setting is on, each volume key moves the zoom by 50 with a top of 200. One
		// press up takes 100 to 150, two more stop at 200 instead of reaching 250, and one press
		// down gives 150.
		prefs.edit().putBoolean(a.getString(R.string.pref_vol_key), true).commit();
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(150, textZoom(a, "1218"));
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(200, textZoom(a, "1218"));
		press(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(150, textZoom(a, "1218"));

		// the next article opened is shown at the chosen size
		DetailsArticlesActivity b = open("1218", "1218");
		// A new reader for the same article starts at 150, so the chosen size outlives the
		// activity.
		assertEquals(150, textZoom(b, "1218"));
	}

	static boolean click(DetailsArticlesActivity a, String id, String url) {
		// Calls the WebView client's shouldOverrideUrlLoading, as tapping a link would. true means
		// the reader handled the URL instead of letting the WebView navigate.
		WebView wv = (WebView) page(a, id).findViewById(R.id.article_webview);
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	static String clicks() throws Exception {
		// Asks the local site server for its record of click pings and reads the whole reply as
		// UTF-8 text.
		HttpURLConnection con = (HttpURLConnection) new URL("http://www.mobilenews.example/m/?json=get_clicks").openConnection();
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void linksOfAnArticleOpenYoutubeTheStoreWithAPingOrTheBrowserAfterAsking() throws Exception {
		DetailsArticlesActivity a = open("1203", "1203");

		// A video-scheme link is turned into a view intent for the video's web page.
		assertTrue(click(a, "1203", "vnd.youtube:Lg7Pr1seM4n"));
		assertEquals("http://www.youtube.com/watch?v=Lg7Pr1seM4n", shadowOf(a).getNextStartedActivity().getDataString());

		String store = "http://www.mobilenews.example/m/com.exemple.meteoplus";
		assertTrue(click(a, "1203", store));
		// The store intent is started from the application context, so it is read from the
		// application's shadow, not the activity's.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(a.getString(R.string.marketApp) + "com.exemple.meteoplus", market.getDataString());
		// The ping to the site runs in the background, so the test polls the server's record until
		// the package name appears. Any error while asking counts as "not yet".
		assertTrue(waitFor(() -> {
			try {
				return clicks().contains("com.exemple.meteoplus");
			} catch (Exception e) {
				return false;
			}
		}, 10000));

		// Any other web link asks first: no activity starts until the dialog's positive button is
		// clicked.
		assertTrue(click(a, "1203", "http://www.example.org/page.html"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.launchBrowser), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/page.html", browser.getDataString());
	}

	@Test
	public void anImageOfAnArticleOpensTheGalleryOnItWithAllTheArticleImages() throws Exception {
		DetailsArticlesActivity a = open("1222", "1222");
		// The tapped URL is the article's second image. The gallery intent must carry every image
		// URL of the article in page order, with 1 as the index of the tapped image.
		String second = "http://www.mobilenews.example/wp-content/uploads/2013/05/galaxys4dos.png";
		assertTrue(click(a, "1222", second));
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(Arrays.asList("http://www.mobilenews.example/wp-content/uploads/2013/05/galaxys4.png", second),
				gallery.getStringArrayListExtra("urls"));
		assertEquals(1, gallery.getIntExtra("current", -1));

		// The gallery opens on item 1 of 2. The test then waits until the pager's first child view
		// has an image drawable, meaning a picture was loaded.
		final GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		ViewPager pager = (ViewPager) g.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(waitFor(() -> {
			ImageView image = find(pager.getChildAt(0), ImageView.class);
			return image != null && image.getDrawable() != null;
		}, 10000));
	}

	@Test
	public void partnerArticlesGetTheirFullTextAndPartnerCommentsOrTheirBlogFromTheButton() throws Exception {
		// Each partner article shows a read-more button with its own partner label. For 1213, the
		// button fetches the partner's full text into the page.
		DetailsArticlesActivity a = open("1213", "1213", "1209");
		Button frawin = (Button) page(a, "1213").findViewById(R.id.readMore);
		assertEquals(a.getString(R.string.bottomView_frawin), frawin.getText().toString());
		assertFalse(html(a, "1213").contains("Nexus 7"));
		frawin.performClick();
		assertTrue(waitFor(() -> html(a, "1213") != null && html(a, "1213").contains("la Nexus 7 reste imbattable"), 10000));

		// For a partner article, the comment item starts the comment screen for a result with the
		// partner flag set, and that screen then lists three comments.
		shadowOf(a).clickMenuItem(R.id.comment);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra(CommentActivity.FRAWIN, false));
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> CommentActivityTest.listShown(comments), 10000));
		assertEquals(Arrays.asList("Claire", "Hugo", "  Nicolas"), CommentActivityTest.rows(comments));

		// For 1209, the button loads no text; instead it starts a view intent on the partner blog
		// post.
		pager(a).setCurrentItem(1);
		assertTrue(waitFor(() -> html(a, "1209") != null, 10000));
		Button blog = (Button) page(a, "1209").findViewById(R.id.readMore);
		assertEquals(a.getString(R.string.bottomView_lesardoises), blog.getText().toString());
		blog.performClick();
		assertEquals("http://partnerblog.example/?p=3302", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void theCommentItemOpensTheCommentsOfTheArticleAndHomeGoesBackToTheList() throws Exception {
		DetailsArticlesActivity a = open("1222", "1222");
		shadowOf(a).clickMenuItem(R.id.comment);
		// For an ordinary article, the comment item uses startActivity rather than for-result. It
		// passes the id, the discussion id and the title, with the partner flag false.
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("1222", comments.getStringExtra(CommentActivity.KEY_ARTICLE_ID));
		assertEquals("10001222", comments.getStringExtra(CommentActivity.KEY_DISQUS_ID));
		assertEquals("Le Galaxy S4 reçoit sa première mise à jour", comments.getStringExtra(CommentActivity.KEY_ARTICLE_TITLE));
		assertFalse(comments.getBooleanExtra(CommentActivity.FRAWIN, true));

		// Home goes back to the list with FLAG_ACTIVITY_CLEAR_TOP and finishes the reader.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(ListArticlesActivity.class.getName(), list.getComponent().getClassName());
		assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theBannerFallsBackToTheLorsalorBannerWhenTheFirstAdServerHasNoAd() throws Exception {
		DetailsArticlesActivity a = open("1222", "1222");
		// When the first ad server has no ad, the ad container ends up holding exactly one view,
		// the fallback banner.
		ViewGroup ad = (ViewGroup) a.findViewById(R.id.adContent);
		assertTrue(waitFor(() -> ad.getChildCount() == 1 && ad.getChildAt(0) instanceof LorsalorAdView, 5000));
		// Once laid out, the pager must still be taller than the banner.
		assertTrue("the article keeps the screen", waitFor(() -> pager(a).getHeight() > ad.getHeight(), 5000));
	}

	@Test
	public void theRetryAfterAFailedLoadOfAPartnersFullTextLoadsTheFullText() throws Exception {
		DetailsArticlesActivity a = open("1213", "1213");
		// what the loader broadcasts when the partner's text could not be fetched
		a.sendBroadcast(new Intent("com.albetec.app.ARTICLE_NOTLOADED").putExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", 1213L));
		// The broadcast carries the article id as a long, and the open page for that id turns into
		// the error view.
		assertTrue(waitFor(() -> errorView(a, "1213") != null, 5000));

		// Retrying from this error view fetches the partner's full text, not just the short
		// article.
		errorView(a, "1213").performClick();
		assertTrue(waitFor(() -> html(a, "1213") != null && html(a, "1213").contains("la Nexus 7 reste imbattable"), 10000));
	}
}
