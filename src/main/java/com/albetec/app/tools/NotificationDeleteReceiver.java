package com.albetec.app.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * BroadcastReceiver supposé recevoir l'intention d'effacer les notifications reçue du serveur quand l'utilisateur
 * efface la notification manuellement de son bar de notification par exemple.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

	public static final String INTENT_FILTER = "com.albetec.app.tools.notifications.notification_delete";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the delete action clears the list. Any other action is ignored.
		if(intent.getAction().equals(INTENT_FILTER))
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Clears the list stored under "notifications_array" in the default preferences.
			Tools.removeArray(sp, "notifications_array", context);
		}
	}

}
