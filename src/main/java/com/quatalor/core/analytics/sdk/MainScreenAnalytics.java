/*
 * Tracks the PIN creation modal shown from the browser SDK main activity: sendEvent maps
 * PinModalCreatePin and PinModalSkip to the Mixpanel events Pin Modal Create and Pin Modal Skip.
 * The originating view given at construction decides whether the event carries an originating_view
 * property.
 */
package com.quatalor.core.analytics.sdk;

import android.util.Log;

import com.quatalor.browsersdk.activity.FESDKMainActivity;
import com.quatalor.core.analytics.FillrBaseAnalytics;

import java.util.HashMap;

public class MainScreenAnalytics extends FillrBaseAnalytics {

	private String originatingView;

	public MainScreenAnalytics(FESDKMainActivity fesdkMainActivity, String originatingActivity) {
		super(fesdkMainActivity);
		originatingView = originatingActivity;
	}

	public static final int PinModalCreatePin = 0;
	public static final int PinModalSkip = 1;

	@Override
	public void sendEvent(int analyticsContext) {
		switch (analyticsContext) {
			case PinModalCreatePin:
				trackPinModalCreatePin();
				break;
			case PinModalSkip:
				trackPinModalSkip();
				break;
			default:
				Log.e(getClass().getSimpleName(),
						"Error - Please check analytics method");
				break;
		}
	}

	private void trackPinModalSkip(){
		// Any non-blank originatingView, such as " x ", adds originating_view with the fixed value
		// settings. A null, empty or whitespace-only value sends the event with no properties.
		if(originatingView != null && !originatingView.trim().equals("")){
			HashMap<String, String> val = new HashMap<String, String>();
			val.put("originating_view", "settings");
			sendMixPanelEvent("Pin Modal Skip", val);
		}
		else
			sendMixPanelEvent("Pin Modal Skip");
	}

	private void trackPinModalCreatePin(){
		if(originatingView != null && !originatingView.trim().equals("")){
			HashMap<String, String> val = new HashMap<String, String>();
			val.put("originating_view", "settings");
			sendMixPanelEvent("Pin Modal Create", val);
		}
		else
			sendMixPanelEvent("Pin Modal Create");
	}

}
