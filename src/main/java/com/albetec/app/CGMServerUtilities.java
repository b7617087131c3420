package com.albetec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Échanges avec notre serveur CGM : enregistrement de l'appareil (regId) et état des
 * notifications choisi dans les préférences. À appeler hors du thread UI.
 */
public final class CGMServerUtilities {

	private CGMServerUtilities() {
	}

	/**
	 * Enregistre l'appareil sur le serveur, avec l'état des notifications.
	 * @return true si le serveur l'a accepté
	 */
	public static boolean register(Context context, String regId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		params.put("app", CGMCommonUtilities.APP_NAME);
		params.put("notifications", "" + prefs.getBoolean(context.getString(R.string.pref_notifications_activate_key), true));
		params.put("feature", "" + prefs.getBoolean(context.getString(R.string.pref_notifications_feature_key), true));
		try {
			post(CGMCommonUtilities.SERVER_URL + "/register", params);
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (IOException e) {
			Log.e(CGMCommonUtilities.TAG, "Failed to register on the server: " + e);
			return false;
		}
	}

	/** Renvoie l'enregistrement de l'appareil (préférences changées) */
	public static boolean register(Context context) {
		return register(context, GCMRegistrar.getRegistrationId(context));
	}

	/** Retire l'appareil du serveur : il ne reçoit plus de notifications */
	public static void unregister(Context context, String regId) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		params.put("app", CGMCommonUtilities.APP_NAME);
		try {
			post(CGMCommonUtilities.SERVER_URL + "/unregister", params);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			Log.e(CGMCommonUtilities.TAG, "Failed to unregister from the server: " + e);
		}
	}

	/** Retire l'appareil enregistré (préférences changées) */
	public static void unregister(Context context) {
		unregister(context, GCMRegistrar.getRegistrationId(context));
	}

	private static void post(String endpoint, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			if (iterator.hasNext())
				body.append('&');
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != 200)
				throw new IOException("Post failed with error code " + status);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
