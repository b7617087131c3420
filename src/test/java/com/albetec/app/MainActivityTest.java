/*
 * Feeds pushes to OneSignal.notificationReceived with additional data holding an id and a url. It
 * then checks the notification the app builds, the urls NotificationStore keeps as pending, and
 * the "notifications" method channel MainActivity answers on for Dart. The url is the key
 * throughout: the delete intent carries it, the store lists it, and the channel returns it.
 */
package com.albetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.albetec.app.notifications.NotificationStore;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/** The newer version's notifications: OneSignal pushes styled and tracked, read and cleared by Dart. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The manager's shadow collects every notification posted during the test.
	 */
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aOneSignalPushIsStyledTrackedAndUntrackedWhenDismissed() throws Exception {
		push("12", "http://www.mobilenews.example/2013/05/galaxy-s4-mise-a-jour");
		push("13", "http://www.mobilenews.example/2013/05/htc-one");

		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(2, shown.size());
		Notification first = shown.get(0);
		// The shadow's order is not relied on, so the galaxy notification is picked by the url on
		// its delete intent.
		if (!shadowOf(first.deleteIntent).getSavedIntent().getStringExtra("url").endsWith("galaxy-s4-mise-a-jour"))
			first = shown.get(1);
		assertEquals(Color.parseColor("#415EFF"), first.color);
		assertEquals("albetec", first.getGroup());
		// Pending urls are listed in the order of the pushes.
		assertEquals(Arrays.asList("http://www.mobilenews.example/2013/05/galaxy-s4-mise-a-jour", "http://www.mobilenews.example/2013/05/htc-one"),
				NotificationStore.instance.listPending(app));

		// Dismissing the older one untracks it alone
		first.deleteIntent.send();
		// Idling delivers the delete broadcast; only the url it carries is removed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("http://www.mobilenews.example/2013/05/htc-one"), NotificationStore.instance.listPending(app));
	}

	@Test
	public void theFlutterChannelListsAndClearsThePendingNotifications() throws Exception {
		push("12", "http://www.mobilenews.example/2013/05/galaxy-s4-mise-a-jour");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sending through the engine's own messenger reaches the handler MainActivity registered
		// on "notifications".
		BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

		final Object[] reply = new Object[1];
		dart.send("notifications", new MethodCall("list_pending_notifications"), r -> reply[0] = r);
		// The reply is read right after send, so it arrives before send returns.
		assertEquals(Collections.singletonList("http://www.mobilenews.example/2013/05/galaxy-s4-mise-a-jour"), reply[0]);

		dart.send("notifications", new MethodCall("remove_notifications"), r -> reply[0] = r);
		// "remove_notifications" answers TRUE, and the next listing is empty.
		assertEquals(Boolean.TRUE, reply[0]);
		dart.send("notifications", new MethodCall("list_pending_notifications"), r -> reply[0] = r);
		assertTrue(((List<?>) reply[0]).isEmpty());
	}

	private void push(String id, String url) throws Exception {
		OneSignal.notificationReceived(app, "Nouvel article", "Un article vient de paraître",
				new JSONObject().put("id", id).put("url", url));
	}
}
