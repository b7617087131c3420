// Stand-in for OneSignal's com.onesignal.OneSignal (OneSignal SDK 4, a push service host that is not
// rebuilt here). notificationReceived() does the SDK's part when a push arrives: it builds the
// OSNotification, hands it to the app's extension named by the manifest meta-data
// "com.onesignal.NotificationServiceExtension", and the event's complete() shows it.
package com.onesignal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Random;

public class OneSignal {

	static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";

	public interface OSRemoteNotificationReceivedHandler {
		void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
	}

	/** A push came in: the app's extension, if any, decides what is shown. */
	public static void notificationReceived(Context context, String title, String body, JSONObject additionalData) throws Exception {
		OSNotification notification = new OSNotification(new Random().nextInt(Integer.MAX_VALUE), title, body, additionalData);
		OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(context.getApplicationContext(), notification);
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		Bundle metaData = info.metaData;
		String extension = metaData == null ? null : metaData.getString(EXTENSION_META_DATA);
		if (extension == null) {
			event.complete(notification);
		} else {
			OSRemoteNotificationReceivedHandler handler = (OSRemoteNotificationReceivedHandler) Class.forName(extension).newInstance();
			handler.remoteNotificationReceived(context, event);
		}
	}
}
