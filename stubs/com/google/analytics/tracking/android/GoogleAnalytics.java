/*
 * Stand-in for Google Analytics v2's com.google.analytics.tracking.android.GoogleAnalytics: a
 * plain replacement written for this build (the analytics service is not rebuilt). Only the
 * members the app calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Hands out one Tracker per tracking id. */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
