/*
 * Fill screen analytics that use both backends: initScreen sends only a browser SDK Google
 * Analytics hit, trackSignUpFill sends that hit plus a Mixpanel event, and the two fill codes send
 * only Mixpanel events. Every Mixpanel event carries Fill_ACTIVITY_DEFAULT as its AB_TEST_TYPE
 * property. The GA hits need FillrGASDKAnalyticsHelper.init to have set a dev key.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrAnalyticsConst;
import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;

public class FillrFormApproveScreenAnalytics extends FillrBaseAnalytics {

    /**
     * Event codes for sendEvent. Each constant shares its name with the private method it
     * dispatches to, except trackFirstTimeFill, which calls trackFillFirstTimeFill.
     */
    public static final int initScreen = 0;
    public static final int trackSignUpFill = 1;
    public static final int trackFill = 2;
    public static final int trackFirstTimeFill = 3;

    private final String mSDKFillScreen = "SDK-SignUp-Fill Screen";
    private final String mActivityDefault = "Fill_ACTIVITY_DEFAULT";

    public FillrFormApproveScreenAnalytics(Context context) {
        super(context);
    }

    private void initScreen(){

        String value = "Fill Initiated";

        FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, "Fill View", FillrAnalyticsConst.EXT, FillrAnalyticsConst.FILL, value);
    }

    private void trackSignUpFill(){

        String value = "Sign Up Fill";

        // The same string is the GA action, the GA label and the Mixpanel event name.
        FillrGASDKAnalyticsHelper.sendTrackingInfo(mContext, mSDKFillScreen, mActivityDefault, value, value);
        sendMixPanelEvent(mActivityDefault, value);
    }

    private void trackFill()
    {
        sendMixPanelEvent(mActivityDefault, "Web Form Filled");
    }

    private void trackFillFirstTimeFill()
    {
        sendMixPanelEvent(mActivityDefault, "Web Form Filled - 1st Time.");
    }

    @Override
    public void sendEvent(int analyticsContext) {
        switch (analyticsContext) {
            case initScreen:
                initScreen();
                break;
            case trackSignUpFill:
                trackSignUpFill();
                break;
            case trackFill:
                trackFill();
                break;
            case trackFirstTimeFill:
                trackFillFirstTimeFill();
                break;
            default:
                Log.e(getClass().getSimpleName(),
                        "Error - Please check analytics method");
                break;
        }
    }

}
