// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (gcm.jar, not served).
// A plain stand-in of a Google service: it cannot reach Google, so register() makes the
// registration id on the device and hands it to the app the way Google's answer comes, as a
// REGISTRATION broadcast to the app's GCMBroadcastReceiver. The state is kept in the app's
// preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The registration id stored on the device, or "" when it is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Asks for a registration id; the answer comes to the app's GCMIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.setPackage(context.getPackageName());
		answer.addCategory(context.getPackageName());
		answer.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID());
		context.sendBroadcast(answer);
	}

	/** Drops the registration; the answer comes to the app's GCMIntentService.onUnregistered. */
	public static void unregister(Context context) {
		Intent answer = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.setPackage(context.getPackageName());
		answer.addCategory(context.getPackageName());
		answer.putExtra(GCMConstants.EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(answer);
	}

	/** Releases what the registrar holds for the activity; this stand-in holds nothing. */
	public static void onDestroy(Context context) {
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
