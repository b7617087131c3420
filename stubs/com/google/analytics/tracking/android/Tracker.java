/*
 * Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker: a plain
 * replacement written for this build (the analytics service is not rebuilt). It logs the views
 * and sends nothing. Only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/** Records screen views: here, a line in the log. */
public class Tracker {
	private static final String TAG = "GAV2";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendView(String appScreen) {
		Log.d(TAG, mTrackingId + " view " + appScreen);
	}
}
