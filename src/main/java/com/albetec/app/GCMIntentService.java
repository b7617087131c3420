package com.albetec.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Service appelé par GCMBroadcastReceiver : enregistrement auprès du serveur et messages push.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CGMCommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CGMServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			CGMServerUtilities.unregister(context, registrationId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		CGMCommonUtilities.generateNotification(context, intent.getExtras());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(CGMCommonUtilities.TAG, "GCM error: " + errorId);
	}
}
