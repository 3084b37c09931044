/*
 * Home screen analytics: sendEvent maps DASHBOARD_VIEW_EVENT to dashboardViewed and logs an error
 * for any other code.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;

import java.util.HashMap;

public class FillrHomeScreenAnalytics extends FillrBaseAnalytics {

    /**
     * The only code this class handles; callers pass it to sendEvent.
     */
    public static final int DASHBOARD_VIEW_EVENT = 0;

    private static final String HOME_SCREEN = "HOME SCREEN";

    public FillrHomeScreenAnalytics(Context context) {
        super(context);
    }

    private void dashboardViewed() {
        HashMap<String , String> props = new HashMap<String, String>();
        // the embedded flavour never sends the dashboard event
        if (!"fillrEmbedded".equals("fillrEmbedded"))
            sendMixPanelEvent("Dashboard View", props);
    }

    @Override
    public void sendEvent(int analyticsContext) {
        switch (analyticsContext) {
            case DASHBOARD_VIEW_EVENT:
                dashboardViewed();
                break;
            // A code outside the defined constant only produces a log line, and nothing is
            // tracked.
            default:
                Log.e(getClass().getSimpleName(),
                        "Error - Please check analytics method");
                break;
        }
    }

}
