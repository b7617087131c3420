// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService (gcm.jar, not
// served): the IntentService that GCMBroadcastReceiver starts; it stores the registration and calls
// the app's callbacks with the application context.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		} else if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String regId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED) != null) {
				// As the library does, the stored id is cleared first; the callback gets the old one.
				String oldRegId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else if (error != null) {
				onError(context, error);
			}
		}
	}
}
