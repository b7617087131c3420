/*
 * Checks against a local test server that registering a push id succeeds, is marked as registered,
 * and sends the app name together with the notification and feature flags read from preferences.
 * It then checks that, with the server stopped, registration fails and the mark stays cleared.
 */
package com.albetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.albetec.app.tools.Tools;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SiteServer;

/** The device's registration with the push server, as GCMIntentService and the settings send it. */
@RunWith(RobolectricTestRunner.class)
public class CGMServerUtilitiesTest {

	@Test
	public void registrationSendsTheNotificationSettingsAndIsMarkedOnServer() throws Exception {
		SiteServer server = SiteServer.start();
		try {
			BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
			// Feature notifications are switched off first, so the test can see a false flag reach
			// the server.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putBoolean(app.getString(R.string.pref_notifications_feature_key), false).commit();

			assertTrue(CGMServerUtilities.register(app, "reg-cgm-test"));
			assertTrue(GCMRegistrar.isRegisteredOnServer(app));
			JSONObject mine = null;
			JSONArray registrations = new JSONArray(Tools.loadRemoteFeed("http://push.server.example/cgm/registrations"));
			for (int i = 0; i < registrations.length(); i++)
				if (registrations.getJSONObject(i).getString("regId").equals("reg-cgm-test"))
					mine = registrations.getJSONObject(i);
			// mine stays null when no entry matches, so a missing registration fails here with a
			// NullPointerException.
			assertEquals("albetec", mine.getString("app"));
			assertTrue(mine.getBoolean("notifications"));
			assertFalse(mine.getBoolean("feature"));

			// a failed registration is not marked, so the app retries it at the next start
			GCMRegistrar.setRegisteredOnServer(app, false);
			// The server is stopped here so that the second registration cannot reach it.
			server.stop();
			assertFalse(CGMServerUtilities.register(app, "reg-cgm-test"));
			assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		} finally {
			server.stop();
		}
	}
}
