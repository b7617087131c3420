// Stand-in for OneSignal's com.onesignal.OSNotification (OneSignal SDK 4, a push service host that is
// not rebuilt here): the received push, its id, title, body and additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

	final int androidNotificationId;
	final String title;
	final String body;
	final JSONObject additionalData;

	OSNotification(int androidNotificationId, String title, String body, JSONObject additionalData) {
		this.androidNotificationId = androidNotificationId;
		this.title = title;
		this.body = body;
		this.additionalData = additionalData;
	}

	public JSONObject getAdditionalData() {
		return additionalData;
	}

	public OSMutableNotification mutableCopy() {
		return new OSMutableNotification(this);
	}
}
