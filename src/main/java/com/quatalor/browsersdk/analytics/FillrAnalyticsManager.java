/*
 * Sends usage events to Mixpanel. trackEvent maps each FillrAnalyticsEvents value to a fixed event
 * name. Before each event, setBaseProps identifies the people profile by device id and registers
 * dev_key and fillr_installed as super properties, so Mixpanel attaches them to this and later
 * events. flushEvents pushes any queued events right away.
 */
package com.quatalor.browsersdk.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.browsersdk.utilities.FillrUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrAnalyticsManager {

	private MixpanelAPI mMixpanelAPI = null;

	private String mFillrDevKey = null;

	private Context mContext = null;

	public FillrAnalyticsManager(Context context, String fillrDevKey) {
		mMixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
		this.mContext = context;
		this.mFillrDevKey = fillrDevKey;
	}

	/**
	 * A JSONException is logged, and the object is returned with whatever was put before the
	 * failure. identify runs first, so it happens even when adding the properties fails. The same
	 * properties are also written to the people profile.
	 */
	private JSONObject setBaseProps() {
		JSONObject props = new JSONObject();
		try {
			mMixpanelAPI.getPeople().identify(FillrUtils.getDeviceId(mContext));
			props.put("dev_key", mFillrDevKey);
			// The property records whether the package "com.quatalor" is installed on this device.
			props.put("fillr_installed", FillrUtils.isPackageInstalled("com.quatalor", mContext));

			mMixpanelAPI.registerSuperProperties(props);
			mMixpanelAPI.getPeople().set(props);

		} catch (JSONException e) {
			Log.e(FillrAnalyticsManager.class.getSimpleName(), "Unable to add properties to JSONObject", e);
		}
		return props;
	}

	public void flushEvents() {
		if(mMixpanelAPI != null) {
			mMixpanelAPI.flush();
		}
	}

	public void trackEvent(FillrAnalyticsEvents eventType) {
		trackEvent(eventType, -1);
	}

	/**
	 * An event without a case logs an error instead of throwing. Each tracking method skips
	 * silently when the Mixpanel instance is null.
	 */
	public void trackEvent(FillrAnalyticsEvents eventType, int count) {
		switch (eventType) {
			case FillrBarShown:
				trackFillbarClick();
				break;
			case FillrUseSecureButton:
				trackSecureButtonClick();
				break;
			case FillrToolbarEnabled:
				trackFillrToolbarEnabled();
				break;
			case FillrToolbarDisabled:
				trackFillrToolbarDisabled();
				break;
			case FillrToolbarDismissed:
				trackFillrToolbarDismissed();
				break;
			default:
				Log.e(FillrAnalyticsManager.class.getSimpleName(), "No event detected");
				break;
		}
	}

	private void trackFillbarClick() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Bar Shown");
		}
	}

	private void trackSecureButtonClick() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Secure Autofill Button");
		}
	}

	private void trackFillrToolbarEnabled() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Turned On");
		}
	}

	private void trackFillrToolbarDisabled() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Turned Off");
		}
	}

	private void trackFillrToolbarDismissed() {
		if(mMixpanelAPI != null) {
			setBaseProps();
			mMixpanelAPI.track("Fillr Keyboard Dismissed");
		}
	}

}
