/*
 * PIN screen analytics: sendEvent maps five codes to browser SDK Google Analytics hits, and the
 * three sign-up PIN codes also send a Mixpanel event tagged PIN_ACTIVITY_DEFAULT. The
 * authentication store given at construction is read only by pinScreenAuth, to choose the PIN_ON
 * or PIN_OFF label. GA hits are dropped until FillrGASDKAnalyticsHelper.init has set a dev key,
 * and Mixpanel events are dropped until a receiver is set.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrAnalyticsConst;
import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;

import net.nordedex.preferences.AuthenticationStore_;

public class FillrPinScreenAnalytics extends FillrBaseAnalytics {

	AuthenticationStore_ mAuthStore = null; // used to see if pin on, or off

	/**
	 * pinScreenInit and pinScreenAuth use the SDK Pin Screen name; codes 2 to 4 use the sign-up
	 * screen name and also send each hit to Mixpanel.
	 */
	public static final int pinScreenInit = 0;
	public static final int pinScreenAuth = 1;

	public static final int pinScreenInitSDK = 2;
	public static final int create1stPin = 3;
	public static final int createConfirmPin = 4;

	private static final String mActivityDefault = "PIN_ACTIVITY_DEFAULT";
	private static final String mSDKSignUpScreen = "SDK-SignUp Pin Screen";

	private static final String screenName = "SDK Pin Screen";

	public FillrPinScreenAnalytics(Context context, AuthenticationStore_ authStore) {
		super(context);
		mAuthStore = authStore;
	}

	private void pinScreenInit(){
		FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext,
				screenName,
				"PIN_ACTIVITY",
				FillrAnalyticsConst.LOGIN, "SDK SignUp Screen");
	}

	private void pinScreenAuth(){
		// The label is PIN_ON only when a store is given and holds an encrypted PIN. In every
		// other case it is PIN_OFF.
		FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, screenName, FillrAnalyticsConst.APP_AUTH, FillrAnalyticsConst.LOGIN, mAuthStore != null && mAuthStore.getEncryptedPin() != null ? FillrAnalyticsConst.PIN_ON : FillrAnalyticsConst.PIN_OFF);
	}

	private void pinScreenInitSDK(){

		String value = "Pin Entry View";

		// For example, this sends GA screen SDK-SignUp Pin Screen with category
		// PIN_ACTIVITY_DEFAULT and action and label Pin Entry View. It then sends the Mixpanel
		// event Pin Entry View with AB_TEST_TYPE PIN_ACTIVITY_DEFAULT.
		FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, mSDKSignUpScreen, mActivityDefault, value, value);
		sendMixPanelEvent(mActivityDefault, value);
	}

	private void create1stPin(){
		String value = "Pin Entry Event 1";

		FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, mSDKSignUpScreen, mActivityDefault, value, value);
		sendMixPanelEvent(mActivityDefault, value);
	}

	private void createConfirmPin(){

		String value = "Pin Entry Event 2";

		FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, mSDKSignUpScreen, mActivityDefault, value, value);
		sendMixPanelEvent(mActivityDefault, value);
	}

	@Override
	public void sendEvent(int analyticsContext) {
		switch(analyticsContext){
		case pinScreenInit:
			pinScreenInit();
			break;
		case pinScreenAuth:
			pinScreenAuth();
			break;
		case pinScreenInitSDK:
			pinScreenInitSDK();
			break;
		case create1stPin:
			create1stPin();
			break;
		case createConfirmPin:
			createConfirmPin();
			break;
		// Unknown codes are only logged.
		default:
			Log.e(getClass().getSimpleName(), "Error - Please check analytics method");
			break;
		}
	}
}
