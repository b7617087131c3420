/*
 * Exercises the older WidgetProvider on Robolectric's AppWidgetManager, with a shadow that records
 * notifyAppWidgetViewDataChanged calls and WidgetHost to bind the list's factory and tap rows.
 * setUp restarts the site server, resets the provider's static updateAlreadyDone and isRefreshing
 * flags by reflection and clears the record; addLoadedWidget places a widget and waits for the
 * loaded toast. The tests cover the list and where taps lead, image caching through the file
 * provider, a double tap on refresh, a re-query after the app's own refresh, and the configuration
 * activity.
 */
package com.albetec.app.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.SiteServer;

/** The old widget on Robolectric's AppWidgetManager, fed by the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.HostAppWidgetManager.class)
public class WidgetProviderTest {

	/** Records what the provider asks the host to re-query (Robolectric's host ignores it). */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		/**
		 * Static, so setUp clears it before each test.
		 */
		static final List<int[]> dataChanged = new ArrayList<int[]>();

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
			// Each entry is {first widget id, view id}, with -1 standing for an empty id array.
			dataChanged.add(new int[] { appWidgetIds.length == 0 ? -1 : appWidgetIds[0], viewId });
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
		// each time: the server may have been another test run's, and gone since
		server = SiteServer.start();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// a launcher applies each update anew in its host view, which the list's adapter needs
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		HostAppWidgetManager.dataChanged.clear();
		// the provider keeps its state in static fields: start as a new process does
		ReflectionHelpers.setStaticField(WidgetProvider.class, "updateAlreadyDone", false);
		ReflectionHelpers.setStaticField(WidgetProvider.class, "isRefreshing", false);
	}

	@Test
	public void anUpdateFillsTheListFromTheSiteAndItsTapsOpenTheArticleOrTheList() throws Exception {
		int id = addLoadedWidget();
		WidgetHost host = new WidgetHost(widgets.getViewFor(id), R.id.widgetList);

		// 15 headlines, newest first, then the "next" footer
		assertEquals(16, host.list.getCount());
		assertEquals("Le Galaxy S4 reçoit sa première mise à jour", title(host.row(0)));
		assertEquals("Les meilleures applications de la semaine", title(host.row(3)));

		// Headline 0 opens the article view with id 1222, the 15 ids of the list for paging, and
		// listArticlesActivity false.
		host.tap(0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailsArticlesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1222", started.getStringExtra("currentArticle"));
		assertEquals(15, started.getStringArrayListExtra("listArticles").size());
		assertFalse(started.getBooleanExtra("listArticlesActivity", true));

		// Row 15 is the footer: it opens the same activity, but with listArticlesActivity true.
		host.tap(15);
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailsArticlesActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("listArticlesActivity", false));

		// The logo's click is a PendingIntent; idling the main looper delivers it before the
		// started activity is read.
		widgets.getViewFor(id).findViewById(R.id.widgetLogo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(ListArticlesActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void anImageIsCachedAsAFileAndReadBackThroughTheFileProvider() throws Exception {
		int id = addLoadedWidget();
		WidgetHost host = new WidgetHost(widgets.getViewFor(id), R.id.widgetList);

		// First time: no picture, and it is fetched in the background
		assertEquals(null, ((ImageView) host.row(1).findViewById(R.id.widgetImage)).getDrawable());
		// The cache file is named "widget_" plus the lowercase hex MD5 of the image URL, which the
		// md5 helper rebuilds.
		final File cached = new File(app.getCacheDir(), "widget_" + md5("http://www.mobilenews.example/wp-content/uploads/2013/05/htcone.png"));
		// The download runs in the background, so the test polls until the file is no longer
		// empty.
		waitFor(() -> cached.length() > 0);

		// The file provider's URI is its authority followed by the cached file's name; reading it
		// must give the file's exact bytes.
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://com.albetec.app.files/" + cached.getName()))) {
			assertArrayEquals(Files.readAllBytes(cached.toPath()), in.readAllBytes());
		}
		// With the file now cached, a second call for row 1 yields a picture scaled to 100 dp in
		// height.
		View row = host.factory.getViewAt(1).apply(app, host.list);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) row.findViewById(R.id.widgetImage)).getDrawable();
		assertEquals(Tools.convertToDp(100, app), image.getBitmap().getHeight());
	}

	@Test
	public void theRefreshButtonReloadsOnceAtATime() throws Exception {
		int id = addLoadedWidget();
		// Emptying the article table means the 16 rows checked below can only come from the
		// refresh download.
		DBManager.database.delete(DBManager.TABLE_ARTICLES, null, null);
		// The toasts of the first load are the baseline; only toasts after it are counted.
		int toasts = ShadowToast.shownToastCount();

		View refresh = widgets.getViewFor(id).findViewById(R.id.widgetRefresh);
		// The second click arrives while the first refresh is still running.
		refresh.performClick();
		refresh.performClick();
		waitFor(() -> ShadowToast.shownToastCount() >= toasts + 2);

		// one "refreshing" toast for the two taps, then "loaded"
		assertEquals(app.getString(R.string.widget_loading_over), ShadowToast.getTextOfLatestToast());
		// Baseline plus 2 after the wait means the second click added no refresh of its own.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(16, new WidgetHost(widgets.getViewFor(id), R.id.widgetList).list.getCount());
	}

	@Test
	public void theLaunchersRefreshRequeriesTheListWithoutDownloadingIt() throws Exception {
		int id = addLoadedWidget();
		// Removing article 1222 lets the row 0 check below show that the app's refresh wrote the
		// headlines back.
		Launch.app().mDb.removeArticle(1222);
		HostAppWidgetManager.dataChanged.clear();
		int toasts = ShadowToast.shownToastCount();

		// the launcher's refresh stores the headlines and tells the widget
		shadowOf(Launch.start(null)).clickMenuItem(R.id.refresh);
		// The app's refresh reaches the widget only through notifyAppWidgetViewDataChanged, which
		// the shadow records.
		waitFor(() -> !HostAppWidgetManager.dataChanged.isEmpty());
		assertArrayEquals(new int[] { id, R.id.widgetList }, HostAppWidgetManager.dataChanged.get(0));
		// No new toast: the widget did not run its own download.
		assertEquals(toasts, ShadowToast.shownToastCount());

		// the host re-queries: the newest 15 of the stored headlines, page 2 as well stored
		for (InitArticleJson a : Connector.loadJsonTitre(2, 15, 0, app, false, 0, null))
			Launch.app().mDb.addOrUpdateArticleMini(a, "articles", 0).close();
		// A new WidgetHost runs onDataSetChanged, as a launcher does after the notify, so the
		// factory re-reads the database.
		WidgetHost host = new WidgetHost(widgets.getViewFor(id), R.id.widgetList);
		assertEquals(16, host.list.getCount());
		assertEquals("Le Galaxy S4 reçoit sa première mise à jour", title(host.row(0)));
	}

	@Test
	public void theConfigurationActivityDrawsTheWidgetAndAcceptsIt() throws Exception {
		// Any id works once it is bound to the provider's component.
		int id = 42;
		widgets.bindAppWidgetId(id, new ComponentName(app, WidgetProvider.class));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<WidgetConfigurationActivity> controller = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).create();

		// The activity finishes inside onCreate, returns RESULT_OK with the same widget id, and
		// has already drawn the widget with its list.
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(id, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(widgets.getViewFor(id).findViewById(R.id.widgetList) instanceof ListView);

		// without a widget id there is nothing to configure
		controller = Robolectric.buildActivity(WidgetConfigurationActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create();
		// With no EXTRA_APPWIDGET_ID the activity still finishes at once, but returns
		// RESULT_CANCELED.
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}

	/** Places a widget, as the launcher does, and waits for its first download. */
	private int addLoadedWidget() throws Exception {
		// Creating the widget runs the provider's update, which downloads in the background; the
		// loaded toast marks its end.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		waitFor(() -> app.getString(R.string.widget_loading_over).equals(ShadowToast.getTextOfLatestToast()));
		return id;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.widgetTitle)).getText().toString();
	}

	private static String md5(String s) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// Signum 1 reads the digest as unsigned, and %032x pads with zeros, so a digest with
		// leading zero bytes still gives 32 hex digits.
		return String.format("%032x", new java.math.BigInteger(1, digest));
	}

	private static void waitFor(BooleanSupplier condition) {
		// Launch.waitFor returns false when the condition is still false after 20 seconds; the
		// assertion turns that into a failure.
		assertTrue("timed out", Launch.waitFor(condition, 20000));
	}
}
