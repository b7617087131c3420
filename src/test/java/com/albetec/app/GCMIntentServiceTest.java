/*
 * Drives the app's push handling under Robolectric. Each test either launches the launcher or
 * fakes a GCM RECEIVE broadcast through push. runGcmService then takes the GCMIntentService start
 * request from the application's shadow, runs it, and waits until the service stops itself. The
 * notification it posts is read back with shown, and its pending intents are sent to check what
 * they start. Registration is checked both on the device, through GCMRegistrar, and on the push
 * server, whose JSON list registrations fetches. The preferences switches and the
 * "notifications_array" ids kept in mPrefs decide what each push produces.
 */
package com.albetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.albetec.app.database.DBManager;
import com.albetec.app.fragment.DetailsArticlesFragment;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.smartphone.PreferencesActivity;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * Headlines of articles 1221, 1220 and 1219; the service fetches the article before notifying,
	 * and the notifications must quote these exactly.
	 */
	private static final String TITLE_1221 = "Test du HTC One : l'aluminium à l'honneur";
	private static final String TITLE_1220 = "Interview : la vie d'un développeur indépendant";
	private static final String TITLE_1219 = "Les meilleures applications de la semaine";

	private BaseApplication app;

	@BeforeClass
	public static void startServer() {
		// Started once before any test: the service's article fetches and the registrations reads
		// all go to it.
		SiteServer.start();
	}

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void theLauncherRegistersThroughGcmWithThePushServer() throws Exception {
		// Launching the launcher asks GCM for an id, and runGcmService then runs the service's
		// registration callback, which must post that id to the server.
		Robolectric.buildActivity(ListArticlesActivity.class).setup();
		runGcmService();

		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// The server list is searched as JSON text for the exact "regId" pair, so the id must be
		// stored under that key.
		assertTrue(registrations().toString().contains("\"regId\":\"" + regId + "\""));

		// Known to GCM but not to the server (e.g. its registration failed): the next start sends it again
		CGMServerUtilities.unregister(app);
		// Only the server side is dropped here; GCMRegistrar still holds the id.
		assertEquals(null, registration(regId));
		Robolectric.buildActivity(ListArticlesActivity.class).setup();
		// The new launch sends the known id again without a GCM round trip, so the test polls the
		// server instead of running the service.
		waitForServer("registered again", () -> registration(regId) != null);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// A resend keeps the id GCM gave; no new registration takes place.
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));

		// Unregistered by GCM: the server drops the device
		GCMRegistrar.unregister(app);
		// GCMRegistrar.unregister leads to a service run that removes the server entry and clears
		// the local id, which then reads as the empty string.
		runGcmService();
		assertEquals(null, registration(regId));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void aNewArticleIsFetchedAndNotifiedWithShareFavouriteAndTap() throws Exception {
		// Level 0 passes with the default switches; see theMessageLevelIsFilteredByTheTwoSwitches
		// for the other levels.
		push("post_id", "1221", "message_level", "0");

		// shown reads notification id 0 only, so every kind of message checked here is expected to
		// post under that id and replace the previous one.
		Notification n = shown();
		assertEquals("Nouvel article", shadowOf(n).getContentTitle().toString());
		assertEquals(TITLE_1221, shadowOf(n).getContentText().toString());
		assertTrue(shadowOf(n).getBigText().toString().startsWith(TITLE_1221 + "\n"));
		// The indices below rely on this order: share first, favourite second.
		assertEquals(2, n.actions.length);

		// Share: the chooser carries the article's title
		Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// The PendingIntent wraps a chooser; the share intent itself is the chooser's
		// EXTRA_INTENT, and its text begins with the title.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLE_1221));

		// Favourite, through FavouriteReceiver
		n.actions[1].actionIntent.send();
		// Sending delivers a broadcast; idling the main looper lets the receiver store the
		// favourite and post its toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Article ajouté aux favoris", ShadowToast.getTextOfLatestToast());
		Cursor c = DBManager.getFavouriteStatusById(1221, 0);
		assertTrue(c.moveToFirst());
		// A first column of 1 for article 1221 with type 0 means the favourite was stored.
		assertEquals(1, c.getInt(0));
		c.close();

		// Tap: the reader on that article
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity pops the activity start that the tap queued on the application.
		Intent reader = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailsArticlesActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1221", reader.getStringExtra("currentArticle"));
		// Building the reader from that intent checks that the fragment really shows 1221, not
		// only that the extra is set.
		assertEquals(1221L, (long) openReader(reader).getCurrentId());
		// After the tap and the reader's start, the stored notification ids are empty, so a later
		// push starts a single notification again.
		assertTrue(com.albetec.app.tools.Tools.loadArray(app.mPrefs, "notifications_array", app).isEmpty());
	}

	@Test
	public void severalArticlesMakeAnInboxUntilDismissed() throws Exception {
		push("post_id", "1221", "message_level", "0");
		// The second push replaces notification 0 with an inbox of both articles.
		push("post_id", "1220", "message_level", "0");

		Notification n = shown();
		assertEquals("Nouveaux articles", shadowOf(n).getContentTitle().toString());
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// Newest first: 1220 arrived last and takes the first line, each line prefixed with "- ".
		assertEquals("- " + TITLE_1220, lines[0].toString());
		assertEquals("- " + TITLE_1221, lines[1].toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The "notif" action carries the whole list rather than one article id.
		assertEquals("notif", tap.getAction());
		assertEquals(java.util.Arrays.asList("1220", "1221"), tap.getStringArrayListExtra("listArticles"));
		// The reader opens at the list's first id, 1220.
		assertEquals(1220L, (long) openReader(tap).getCurrentId());

		// Dismissing clears the stored ids: the next article is notified alone again
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(com.albetec.app.tools.Tools.loadArray(app.mPrefs, "notifications_array", app).isEmpty());
		push("post_id", "1219", "message_level", "0");
		n = shown();
		// With the list emptied, 1219 counts alone, so the title is singular again.
		assertEquals("Nouvel article", shadowOf(n).getContentTitle().toString());
		Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLE_1219));
	}

	@Test
	public void promoAndUpdateMessagesOpenTheirPages() throws Exception {
		// A url_promo message needs no article fetch; its title extra becomes the notification
		// title, and the tap opens the URL with ACTION_VIEW.
		push("url_promo", "http://www.mobilenews.example/promo", "title", "Soldes", "message_level", "0");
		Notification n = shown();
		assertEquals("Soldes", shadowOf(n).getContentTitle().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://www.mobilenews.example/promo", tap.getDataString());

		// An "update" message points the tap at the store page of the app's own package.
		push("update", "1", "message_level", "0");
		n = shown();
		assertEquals("Mise à jour disponible", shadowOf(n).getContentTitle().toString());
		assertEquals("market://details?id=com.albetec.app", shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void removeArticleDeletesItWithoutNotifying() throws Exception {
		push("post_id", "1221", "message_level", "0");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// Same post id with type remove_article. Because of the cancelAll above, a null from shown
		// proves this message posted nothing.
		push("post_id", "1221", "type", "remove_article", "message_level", "0");
		assertNull(shown());
		Cursor c = DBManager.getArticleById(1221, 0);
		assertEquals(0, c.getCount());
		c.close();
	}

	/** Pins the level rules as the code states them (with the feature switch on, level 1 is dropped). */
	@Test
	public void theMessageLevelIsFilteredByTheTwoSwitches() throws Exception {
		// Default switches: level 0 shown, level 1 dropped.
		assertEquals(true, promoShown("0"));
		assertEquals(false, promoShown("1"));
		app.mPrefs.edit().putBoolean(app.getString(R.string.pref_notifications_feature_key), false).commit();
		// Feature switch off: the result flips, with level 0 dropped and level 1 shown.
		assertEquals(false, promoShown("0"));
		assertEquals(true, promoShown("1"));
		app.mPrefs.edit().putBoolean(app.getString(R.string.pref_notifications_activate_key), false).commit();
		// Activation also off: level 2 is dropped and level 3 still shown; levels 0 and 1 are not
		// rechecked in this state.
		assertEquals(false, promoShown("2"));
		assertEquals(true, promoShown("3"));
	}

	/**
	 * Cancels everything first so that a notification left by an earlier call cannot count. The
	 * switches set so far in the test stay in mPrefs across calls.
	 */
	private boolean promoShown(String level) throws Exception {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push("url_promo", "http://www.mobilenews.example/promo", "title", "Soldes", "message_level", level);
		return shown() != null;
	}

	@Test
	public void settingsOpenFromTheLauncherMenuAndTheirSwitchesReachThePushServer() throws Exception {
		ListArticlesActivity launcher = Robolectric.buildActivity(ListArticlesActivity.class).setup().get();
		runGcmService();
		final String regId = GCMRegistrar.getRegistrationId(app);
		// The menu exists only some time after setup returns, so the loop idles the looper until
		// the parameters item appears, failing after 30 s.
		for (long end = System.currentTimeMillis() + 30000; launcher.menu == null || launcher.menu.findItem(R.id.parameters) == null; ) {
			assertTrue("the launcher's menu shows", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		launcher.onOptionsItemSelected(launcher.menu.findItem(R.id.parameters));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());
		// The settings screen is built from the very intent the launcher started.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The first click turns notifications off: the feature row becomes disabled and the id
		// leaves the server list.
		click(settings, R.string.pref_notifications_activate_key);
		assertFalse(settings.findPreference(app.getString(R.string.pref_notifications_feature_key)).isEnabled());
		waitForServer("unregistered", () -> !registrations().toString().contains(regId));

		click(settings, R.string.pref_notifications_activate_key);
		// The second click turns them back on, and the entry returns with "notifications" true.
		waitForServer("registered again", () -> registration(regId) != null && registration(regId).getBoolean("notifications"));
		click(settings, R.string.pref_notifications_feature_key);
		// The feature click reaches the server as "feature" false.
		waitForServer("feature off sent", () -> !registration(regId).getBoolean("feature"));

		// The article count is chosen in a list and read by the lists as an int
		click(settings, R.string.pref_cache_articlesDown_key);
		// Item 3 of the list dialog is 30. The summary shows it, and the value is read as an int
		// under pref_cache_articlesDown, a key distinct from the row's
		// pref_cache_articlesDown_key, with 15 as the fallback if nothing was stored.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", settings.findPreference(app.getString(R.string.pref_cache_articlesDown_key)).getSummary());
		assertEquals(30, app.mPrefs.getInt(app.getString(R.string.pref_cache_articlesDown), 15));
	}

	/** Taps a preference's row in the settings list. */
	private void click(PreferencesActivity settings, int key) {
		// The root adapter's rows can include non-Preference items, so each row is type-checked
		// before its key is compared.
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && app.getString(key).equals(((Preference) adapter.getItem(i)).getKey())) {
				// The position doubles as the row id; the idle that follows lets the change
				// listeners and any dialog run.
				settings.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + app.getString(key));
	}

	/**
	 * Like BooleanSupplier but allowed to throw, so the network and JSON errors of registration
	 * reach the test.
	 */
	private interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Checks before waiting, so it returns at once if the condition already holds. Otherwise it
	 * polls every 20 ms and fails with the label after 20 s.
	 */
	private static void waitForServer(String what, Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !check.holds(); ) {
			assertTrue(what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Fetches the whole list on each call and returns the first entry whose "regId" matches, or
	 * null when there is none.
	 */
	private static JSONObject registration(String regId) throws Exception {
		JSONArray all = registrations();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("regId").equals(regId))
				return all.getJSONObject(i);
		return null;
	}

	/** Receives a push the way the GCM receiver gets it, and runs the service it starts. */
	private void push(String... extras) throws Exception {
		// The action and the package category match the GCM receiver's filter. Extras come as
		// name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.albetec.app");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		runGcmService();
	}

	private void runGcmService() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Other service starts queued before it are skipped and consumed; only a GCMIntentService
		// request is run.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !GCMIntentService.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull("GCMIntentService started", started);
		// Starts the service with flags 0 and start id 1.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		ShadowService shadow = shadowOf(service);
		// stopSelf marks the end of the service's work; the loop keeps the looper moving for up to
		// 20 s until it happens.
		for (long end = System.currentTimeMillis() + 20000; !shadow.isStoppedBySelf() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("the service ended", shadow.isStoppedBySelf());
		// A last idle delivers what the service posted just before stopping.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DetailsArticlesFragment openReader(Intent intent) {
		DetailsArticlesActivity reader = Robolectric.buildActivity(DetailsArticlesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The reader adds its fragment under the tag "fragment".
		return (DetailsArticlesFragment) reader.getSupportFragmentManager().findFragmentByTag("fragment");
	}

	private static JSONArray registrations() throws Exception {
		try (InputStream in = new URL("http://push.server.example/cgm/registrations").openStream()) {
			// The "\A" delimiter makes the whole response a single token. An empty body would make
			// next throw.
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private Notification shown() {
		// Returns null when no notification with id 0 is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}
}
