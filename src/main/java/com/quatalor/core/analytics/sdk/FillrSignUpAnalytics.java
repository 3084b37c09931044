/*
 * Sign-up screen analytics: initialisationView sends a browser SDK GA hit for step 1 of the launch
 * sign-up flow. trackNewSignUp sends a GA hit plus a Mixpanel event named User Signed Up, tagged
 * Signup_ACTIVITY_DEFAULT. GA hits need a dev key set through FillrGASDKAnalyticsHelper.init.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;

public class FillrSignUpAnalytics extends FillrBaseAnalytics {

    public static final int initialisationView = 0;
    public static final int trackNewSignUp = 1;

    private static final String SIGN_UPSCREEN = "SDK-SignUp SignUp Screen";

    public FillrSignUpAnalytics(Context context) {
        super(context);
    }

    private void initialisationView() {
        FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, "Signup Screen",
                "FILLAPP_LAUNCH", "SIGN_UP", "Step 1");
    }

    private void trackNewSignUp() {
        String eventName = "User Signed Up";
        // Uses screen SDK-SignUp SignUp Screen with the event name as both action and label; the
        // five-argument helper sends no value.
        FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, SIGN_UPSCREEN,
                "Signup_ACTIVITY_DEFAULT", eventName, eventName);
        sendMixPanelEvent("Signup_ACTIVITY_DEFAULT", eventName);
    }

    @Override
    public void sendEvent(int analyticsContext) {
        switch (analyticsContext) {
            case initialisationView:
                initialisationView();
                break;
            case trackNewSignUp:
                trackNewSignUp();
                break;
            // Other codes are only logged.
            default:
                Log.e(getClass().getSimpleName(),
                        "Error - Please check analytics method");
                break;
        }
    }

}
