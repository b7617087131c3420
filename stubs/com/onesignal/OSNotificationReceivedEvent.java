// Stand-in for OneSignal's com.onesignal.OSNotificationReceivedEvent (OneSignal SDK 4, a push service
// host that is not rebuilt here): complete(notification) builds the notification with androidx's
// NotificationCompat, applies the app's extender, and posts it; complete(null) shows nothing.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class OSNotificationReceivedEvent {

	private final Context context;
	private final OSNotification notification;

	OSNotificationReceivedEvent(Context context, OSNotification notification) {
		this.context = context;
		this.notification = notification;
	}

	public OSNotification getNotification() {
		return notification;
	}

	public void complete(OSNotification notification) {
		if (notification == null) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(notification.title)
				.setContentText(notification.body)
				.setAutoCancel(true);
		if (notification instanceof OSMutableNotification && ((OSMutableNotification) notification).extender != null) {
			builder.extend(((OSMutableNotification) notification).extender);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notification.androidNotificationId, builder.build());
	}
}
