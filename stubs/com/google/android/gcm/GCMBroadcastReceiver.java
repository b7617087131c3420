// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar, not
// served): the manifest receiver of GCM's intents, which hands each one to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
		setResult(Activity.RESULT_OK, null, null);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
