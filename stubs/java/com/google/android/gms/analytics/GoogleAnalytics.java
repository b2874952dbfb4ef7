/*
 * Stand-in for Google Analytics (play-services-analytics), which cannot be had for this build.
 * It keeps the calls the app makes compiling and sends nothing; CruiseApp's trackers are never
 * used on disk.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers that record nothing.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * A tracker for the property trackingId.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	/**
	 * A tracker configured by the XML resource configResId.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
