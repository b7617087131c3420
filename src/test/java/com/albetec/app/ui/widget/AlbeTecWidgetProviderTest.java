/*
 * Exercises AlbeTecWidgetProvider on Robolectric's AppWidgetManager, with a shadow that logs what
 * each update shows and WidgetHost to bind the list's service and tap rows. setUp starts the site
 * server, clears the log and nulls the provider's static store, so each test starts with no posts
 * in memory; addLoadedWidget then places a widget and waits until the log shows the list with
 * refresh. The tests cover the posts shown and where taps lead, a picture loaded off the main
 * thread, and refresh with the posts persisted for a later process.
 */
package com.albetec.app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.albetec.app.Launch;
import com.albetec.app.MainActivity;
import com.albetec.app.R;
import com.albetec.app.data.widget.WidgetStore;
import com.albetec.app.widget.WidgetHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import server.SiteServer;

/** The newer widget on Robolectric's AppWidgetManager, fed by the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlbeTecWidgetProviderTest.RecordingAppWidgetManager.class)
public class AlbeTecWidgetProviderTest {

	/** Keeps what each update showed: the message (or "list") and whether refresh was visible. */
	@Implements(AppWidgetManager.class)
	public static class RecordingAppWidgetManager extends ShadowAppWidgetManager {
		/**
		 * A finished load logs "list +refresh"; a load in progress logs the loading message alone.
		 * Static, so setUp must clear it between tests.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Implementation
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			// super runs first because it applies the RemoteViews to the view that getViewFor then
			// returns.
			super.updateAppWidget(appWidgetId, views);
			View widget = getViewFor(appWidgetId);
			TextView message = (TextView) widget.findViewById(R.id.widget_message);
			shown.add((message.getVisibility() == View.VISIBLE ? message.getText() : "list")
					+ (widget.findViewById(R.id.widget_refresh).getVisibility() == View.VISIBLE ? " +refresh" : ""));
		}
	}

	/**
	 * Static so the class-level stopServer can reach the server the last setUp started.
	 */
	private static SiteServer server;
	private Application app;
	private ShadowAppWidgetManager widgets;

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		server = SiteServer.start();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Each update is applied to a newly built view, so the recorder reads only what the latest
		// RemoteViews set.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		RecordingAppWidgetManager.shown.clear();
		// the store lives in a static field: start as a new process does
		AlbeTecWidgetProvider.store = null;
	}

	@Test
	public void theWidgetShowsThePostsAndItsTapsReadAPostOrOpenTheApp() throws Exception {
		int id = addLoadedWidget();
		// loading first, without the refresh button, then the list
		assertEquals(app.getString(R.string.widget_loading), RecordingAppWidgetManager.shown.get(0));

		// WidgetHost binds the list's service and runs onDataSetChanged, which the shadow host
		// never does.
		WidgetHost host = new WidgetHost(widgets.getViewFor(id), R.id.widget_list);
		// 15 posts, then "read more"
		assertEquals(16, host.list.getCount());
		assertEquals("Le Galaxy S4 reçoit sa première mise à jour", ((TextView) host.row(0).findViewById(R.id.widget_post_title)).getText().toString());

		host.tap(2);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("app://news.example/1220"), started.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

		// Row 15 is the read-more row after the 15 posts; it opens the app instead of a post.
		host.tap(15);
		assertOpensTheApp(shadowOf(app).getNextStartedActivity());

		// The title's click goes through a PendingIntent, so the main looper is idled before the
		// started activity can be read.
		widgets.getViewFor(id).findViewById(R.id.widget_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertOpensTheApp(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPostsPictureIsLoadedWhenTheHostAsksForItsRow() throws Exception {
		int id = addLoadedWidget();
		final WidgetHost host = new WidgetHost(widgets.getViewFor(id), R.id.widget_list);

		// the host asks for rows off the main thread; Glide hands its result over the main looper
		FutureTask<RemoteViews> row = new FutureTask<RemoteViews>(() -> host.factory.getViewAt(0));
		// getViewAt runs on its own thread while the test thread waits, so the main looper stays
		// free to deliver Glide's result.
		new Thread(row).start();
		waitFor(row::isDone);
		// Applying the row against the list gives a real ImageView whose drawable can be
		// inspected.
		ImageView image = (ImageView) row.get().apply(app, host.list).findViewById(R.id.widget_post_image);

		// galaxys4 is the 160x120 blue picture, not the 64x64 placeholder
		assertEquals(4 / 3f, image.getDrawable().getIntrinsicWidth() / (float) image.getDrawable().getIntrinsicHeight(), 0.01);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void refreshReloadsThePostsWithTheButtonHiddenMeanwhileAndThePostsSurviveARestart() throws Exception {
		int id = addLoadedWidget();
		// Clearing after the first load leaves only the refresh cycle in the log.
		RecordingAppWidgetManager.shown.clear();

		widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick();
		// Two updates are expected: the loading message with refresh hidden, then the list with
		// refresh shown.
		waitFor(() -> RecordingAppWidgetManager.shown.size() == 2);
		assertEquals(List.of(app.getString(R.string.widget_loading), "list +refresh"), RecordingAppWidgetManager.shown);

		// a new process reads the stored posts and shows them without loading
		AlbeTecWidgetProvider.store = null;
		RecordingAppWidgetManager.shown.clear();
		// A new WidgetStore reads only what the provider persisted: state 2, 15 posts, first post
		// 1222.
		WidgetStore store = new WidgetStore(app);
		assertEquals(2, store.getState());
		assertEquals(15, store.getPosts().size());
		assertEquals(1222, store.getPosts().get(0).rId);
	}

	private static void assertOpensTheApp(Intent started) {
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_RUN, started.getAction());
	}

	/** Places a widget, as the launcher does, and waits for it to show the list. */
	private int addLoadedWidget() throws Exception {
		// Creating the widget runs the provider's update, whose load finishes asynchronously, so
		// the wait is on the recorded log.
		final int id = widgets.createWidget(AlbeTecWidgetProvider.class, R.layout.widget);
		waitFor(() -> RecordingAppWidgetManager.shown.contains("list +refresh"));
		return id;
	}

	private static void waitFor(BooleanSupplier condition) {
		// Launch.waitFor returns false when the condition is still false after 20 seconds; the
		// assertion turns that into a failure.
		assertTrue("timed out", Launch.waitFor(condition, 20000));
	}
}
