// Stand-in for OneSignal's com.onesignal.OSMutableNotification (OneSignal SDK 4, a push service host
// that is not rebuilt here): a copy of the push whose builder the app may extend before it shows.
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification {

	NotificationCompat.Extender extender;

	OSMutableNotification(OSNotification notification) {
		super(notification.androidNotificationId, notification.title, notification.body, notification.additionalData);
	}

	public void setExtender(NotificationCompat.Extender extender) {
		this.extender = extender;
	}
}
