/*
 * Checks the videos section: the grid filled from the channel feed, its thumbnails, playing a
 * video, stored videos kept until a reload, and the retry from the no-connection placeholder.
 * Every test starts the server and stores the first page before launching the activity. The
 * helpers reach the grid through the pull-to-refresh wrapper in the "content" fragment. The
 * "vid_lastUpdate" preference is shared state: a recent value keeps the stored videos, and zero
 * lets a pull reload the feed.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.database.YoutubeVideo;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

	private ListArticlesActivity a;

	@Before
	public void site() throws Exception {
		SiteServer.start();
		storeFirstPage();
	}

	private View section() {
		return a.getSupportFragmentManager().findFragmentByTag("content").getView();
	}

	private PullToRefreshAsyncGridView pull() {
		return (PullToRefreshAsyncGridView) section().findViewById(R.id.listVideos);
	}

	private GridView grid() {
		return pull().getRefreshableView();
	}

	/**
	 * Each null check comes before the call that needs it, so this returns false instead of
	 * throwing while the section is still being built, which lets waitFor poll it.
	 */
	private boolean items(int n) {
		return pull() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == n
				&& grid().getChildCount() > 0;
	}

	private View item(int i) {
		// Builds a fresh row view from the adapter, independent of the grid's own children.
		return grid().getAdapter().getView(i, null, grid());
	}

	/** Draws the view as the screen shows it once a fade-in (200 ms from the first draw) is over. */
	private static boolean opaqueMiddle(ImageView iv) {
		// The bitmap matches the view's laid-out size; the first draw starts the fade and the
		// second, after 300 ms idled on the main looper, sees it finished.
		Bitmap b = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
		iv.draw(new Canvas(b));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		iv.draw(new Canvas(b));
		// Only the centre pixel is tested: an alpha of 255 there means the image was drawn at full
		// opacity.
		return Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) == 255;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSectionShowsTheChannelsVideosAndPlaysOne() {
		a = start(new Intent().putExtra("mode", R.id.videos));
		// The feed on the local server holds 18 videos.
		assertTrue(waitFor(() -> items(18), 10000));
		assertEquals("Prise en main du Galaxy S4", ((TextView) item(0).findViewById(R.id.videoTitle1)).getText().toString());
		// the thumbnail's bitmap has arrived: its middle is opaque (an empty image view draws nothing)
		assertTrue(waitFor(() -> opaqueMiddle((ImageView) grid().getChildAt(0).findViewById(R.id.videoThumb1)), 10000));

		item(0).performClick();
		// A toast announces the opening, and the started intent views a vnd.youtube URI built from
		// the video id.
		assertEquals(a.getString(R.string.openVideo), ShadowToast.getTextOfLatestToast());
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("vnd.youtube:MBcsmnGmXXv", play.getDataString());
	}

	@Test
	public void storedVideosShowUntilTheMenuOrAPullReloadsTheFeed() {
		// A stored video plus an update time of now make the section show only that video instead
		// of fetching the feed.
		YoutubeVideo old = new YoutubeVideo();
		old.rId = "MBcsmnGmXXv";
		old.title = "Ancienne vidéo";
		old.date = new Date();
		app().mDb.addVideo(old);
		app().mPrefs.edit().putLong("vid_lastUpdate", System.currentTimeMillis()).commit();
		a = start(new Intent().putExtra("mode", R.id.videos));
		assertTrue(waitFor(() -> items(1), 5000));
		// After another 500 ms it must still show one item, proving no automatic reload happened.
		waitFor(() -> false, 500);
		assertTrue(items(1));

		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> items(18), 10000));
		assertEquals("Prise en main du Galaxy S4", ((TextView) item(0).findViewById(R.id.videoTitle1)).getText().toString());

		// Zeroing the update time, then waiting for it to become positive after the pull, proves
		// the pull reached the feed.
		app().mPrefs.edit().putLong("vid_lastUpdate", 0).commit();
		waitFor(() -> false, 500);
		pull().setRefreshing();
		assertTrue(waitFor(() -> app().mPrefs.getLong("vid_lastUpdate", 0) > 0, 10000));
	}

	@Test
	public void withNoVideosStoredAndTheSiteDownATapOnNoConnectionRetries() {
		// The server is down and no videos are stored.
		SiteServer.start().stop();
		// from the left menu of the shown screen: the placeholder goes only into a visible section
		a = start(null);
		a.getWindow().getDecorView().findViewById(R.id.videos).performClick();
		// The message is searched within the section's view, not the whole window.
		assertTrue(waitFor(() -> shows(section(), a.getString(R.string.no_connection)), 10000));

		SiteServer.start();
		// the section's layout holds the no-connection view alone
		((ViewGroup) ((ViewGroup) section()).getChildAt(0)).getChildAt(0).performClick();
		// Once the server is back, the tap on the placeholder retries and loads all 18 videos.
		assertTrue(waitFor(() -> items(18), 10000));
	}
}
