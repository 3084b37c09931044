/*
 * Toolbar analytics: sendEvent maps FILLR_TOOLBAR_ON and FILLR_TOOLBAR_OFF to the Mixpanel events
 * "Fillr Turned On" and "Fillr Turned Off", with no properties. Because only Mixpanel is used,
 * nothing is tracked until a receiver is set through setMixPanelAnalyticsReceiver.
 */
package com.quatalor.core.analytics.sdk;

import android.app.Activity;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;

public class AnalyticsFillrToolbar extends FillrBaseAnalytics {

    public static final int FILLR_TOOLBAR_ON = 0;
    public static final int FILLR_TOOLBAR_OFF = 1;

    /**
     * Takes an Activity, which is kept as the base class context.
     */
    public AnalyticsFillrToolbar(Activity activity) {
        super(activity);
    }

    @Override
    public void sendEvent(int analyticsContext) {
        switch (analyticsContext) {
            case FILLR_TOOLBAR_ON:
                trackFillrToolbarOn();
                break;
            case FILLR_TOOLBAR_OFF:
                trackFillrToolbarOff();
                break;
            // Unknown codes are only logged.
            default:
                Log.e(getClass().getSimpleName(),
                        "Error - Please check analytics method");
                break;
        }
    }

    private void trackFillrToolbarOn()
    {
        sendMixPanelEvent("Fillr Turned On");
    }

    private void trackFillrToolbarOff()
    {
        sendMixPanelEvent("Fillr Turned Off");
    }

}
