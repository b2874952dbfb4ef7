/*
 * Stand-in for Google Analytics (play-services-analytics), which cannot be had for this build.
 * The app only uses the type; a tracker records and sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * A tracker that records nothing.
 */
public class Tracker {

	Tracker() {
	}
}
