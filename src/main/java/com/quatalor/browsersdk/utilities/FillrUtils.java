/*
 * Two device lookups for analytics: the Settings.Secure ANDROID_ID, and whether a package is
 * installed, which is found by asking PackageManager for its info and treating
 * NameNotFoundException as not installed.
 */
package com.quatalor.browsersdk.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * What the toolbar's analytics know of the device.
 */
public class FillrUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
