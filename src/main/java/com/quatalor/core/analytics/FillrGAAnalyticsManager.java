/*
 * Sends one Google Analytics event hit for the app when the current environment has tracking
 * enabled, using a tracker id read from the environment once when the class loads. The short
 * overload passes a value of 0. The long one gets the shared GoogleAnalytics instance, creates a
 * tracker, and sets the screen name, exception reporting, advertising id and auto activity
 * tracking. It then sends the category, action, label and value.
 */
package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.FillrEnv;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * GA tracking for the Fillr app, using the app tracker id of the current environment
 * 
 *
 */

public class FillrGAAnalyticsManager {

	private final static String UA_TRACKER_ID = FillrEnv.env.getUAFillrApp();
	private static GoogleAnalytics analytics;
	/**
	 * Both static fields are replaced on every call, so they only hold the objects of the latest
	 * hit.
	 */
	private static Tracker tracker;
	
	public static void sendTrackingInfo(Context activity, String screenName, String category, String action, String label) {
		sendTrackingInfo(activity, screenName, category, action, label, 0);
	}
	
	public static void sendTrackingInfo(Context activity, String screenName, String category, String action, String label, int value) {
		
		if (FillrEnv.env.getTrackingStatus()) {
			analytics = GoogleAnalytics.getInstance(activity);
			if (analytics != null) {				
				tracker = analytics.newTracker(UA_TRACKER_ID);
				
				if (tracker != null) {
					tracker.setScreenName(screenName);
					tracker.enableExceptionReporting(true);
					tracker.enableAdvertisingIdCollection(true);
					tracker.enableAutoActivityTracking(true);
					tracker.setAppName("Fillr");
					
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value)
					.build()
					);
				}
			} else {
				Log.e(FillrGASDKAnalyticsHelper.class.toString(), "Check Analytics Key");
			}
		}
	}
}
