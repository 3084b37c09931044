/*
 * Sync screen analytics: sendEvent turns SYNC_IMPORT or SYNC_EXPORT into an app Google Analytics
 * hit on SYNC SCREEN. The hit has category SYNC, action IMPORT or EXPORT, an empty label and a
 * value of 0. No Mixpanel is used, so it works without a receiver.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGAAnalyticsManager;

public class FillrSyncScreenAnalytics extends FillrBaseAnalytics{

    private static final String SCREEN = "SYNC SCREEN";

    public static final int SYNC_IMPORT = 0;
    public static final int SYNC_EXPORT = 1;

    public FillrSyncScreenAnalytics(Context context) {
        super(context);
    }

    private void syncImport() {
        FillrGAAnalyticsManager.sendTrackingInfo(mContext, SCREEN, "SYNC", "IMPORT", "");
    }

    private void syncExport() {
        FillrGAAnalyticsManager.sendTrackingInfo(mContext, SCREEN, "SYNC", "EXPORT", "");
    }

    @Override
    public void sendEvent(int analyticsContext) {
        switch(analyticsContext){
            case SYNC_IMPORT:
                syncImport();
                break;
            case SYNC_EXPORT:
                syncExport();
                break;
            // Any other code, including a constant added later but not handled here, is only
            // logged.
            default:
                Log.e(getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }

}
