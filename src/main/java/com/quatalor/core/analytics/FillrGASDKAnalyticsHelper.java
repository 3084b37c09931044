/*
 * Sends Google Analytics event hits for the browser SDK, tagging each hit with the dev key given
 * to init as its campaign source and browsersdk as its campaign name. init must run before any hit
 * is sent, because both overloads send nothing while devKey is null. The tracker id is read from
 * the environment once at class load, and each call fetches the GoogleAnalytics instance and
 * creates a new tracker.
 */
package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.FillrEnv;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Tracking using GA class that sends the browser dev key with every hit
 *
 *
 */

public class FillrGASDKAnalyticsHelper {

	private final static String UA_TRACKER_ID = FillrEnv.env.getUABrowserSDK();
	private static GoogleAnalytics analytics;
	private static Tracker tracker;

    // set through init and shared across all usage
    private static String devKey = null;

    /**
     * Sets the dev key to be used in the analytics tracking
     * @param key
     */

    public static void init(String key){
        devKey = key;
    }
	
	public static void sendTrackingInfo(Context context, String screenName, String category, String action, String label) {
		
		if (FillrEnv.env.getTrackingStatus()) {
			analytics = GoogleAnalytics.getInstance(context);
			if (analytics != null && devKey != null) {				
				tracker = analytics.newTracker(UA_TRACKER_ID);
				
				if (tracker != null) {
					tracker.setScreenName(screenName);
					tracker.enableExceptionReporting(true);
					// This overload turns advertising id collection off and sends no event value;
					// the overload taking a value turns it on.
					tracker.enableAdvertisingIdCollection(false);
					tracker.setAppName("Fillr");
					
					// &cs and &cn are the Measurement Protocol campaign source and campaign name
					// parameters, and &t is the hit type.
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
                            .set("&cs", devKey)
                            .set("&cn", "browsersdk")
                            .set("&t", "event")
					.setLabel(label)
                    .build());
				}
			} else {
				Log.e(FillrGASDKAnalyticsHelper.class.toString(), "Check Analytics Key");
			}
		}
	}
	
	public static void sendTrackingInfo(Context activity, String screenName, String category, String action, String label, int value) {
		
		if (FillrEnv.env.getTrackingStatus()) {
			analytics = GoogleAnalytics.getInstance(activity);
			if (analytics != null && devKey != null) {				
				tracker = analytics.newTracker(UA_TRACKER_ID);
				
				if (tracker != null) {
					tracker.setScreenName(screenName);
					tracker.enableExceptionReporting(true);
					tracker.enableAdvertisingIdCollection(true);
					tracker.setAppName("Fillr");
					
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
                    .setValue(value)
                            .set("&cs", devKey)
                            .set("&cn", "browsersdk")
                            .set("&t", "event").build()
                    );
				}
                else{
                    // In this overload the error is logged only when no tracker is created; a
                    // missing instance or dev key is silent.
                    Log.e(FillrGASDKAnalyticsHelper.class.toString(), "Check Analytics Key");
                }
			}
		}
	}
}
