/*
 * Gathers device details through an activity: the app's version name from the package manager, and
 * the active network kind from the connectivity service. Each lookup returns null when its
 * information cannot be found.
 */
package com.quatalor.infopages;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.nordedex.ProfileStore;

public class Feedback {
    private Activity mActivity = null;
    private ProfileStore mProfileStore;

    public Feedback(Activity act, ProfileStore profileStore) {
        mActivity = act;
        mProfileStore = profileStore;
    }

    /**
     * Returns the versionName. It returns null if the package lookup fails.
     */
    @SuppressWarnings("unused")
    private String getVersionName() {
        String versionName = null;
        try {

            // The null checks on the package manager and package info leave versionName null when
            // either is missing.
            PackageManager packManager = mActivity.getPackageManager();
            if (packManager != null) {
                PackageInfo packInfo = packManager.getPackageInfo(
                        mActivity.getPackageName(), 0);
                if (packInfo != null) {

                    versionName = packInfo.versionName;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

            // A missing package is logged and the method falls through to return null, as it does
            // for any other exception caught below.
            Log.e("", e.getMessage());
        } catch (Exception e) {

            e.printStackTrace();
        }

        return versionName;
    }

    @SuppressWarnings("unused")
    private String getNetworkType() {
        String networkType = null;
        ConnectivityManager conManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires more than one entry in the network info list. Otherwise the result stays null
        // and neither mobile nor Wi-Fi state is checked.
        if (conManager != null
                && conManager.getAllNetworkInfo() != null
                && conManager.getAllNetworkInfo().length > 1) {
            NetworkInfo.State mobileData = null, wifiData = null;
            NetworkInfo connectionType = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (connectionType != null) {
                mobileData = connectionType.getState();
            }

            if (conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                wifiData = conManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            }
            // Mobile is checked first, so when both mobile and Wi-Fi are connected or connecting,
            // the result is Cellular. When neither is, the result is null.
            if (mobileData == NetworkInfo.State.CONNECTED
                    || mobileData == NetworkInfo.State.CONNECTING) {
                networkType = "Cellular";
            } else if (wifiData == NetworkInfo.State.CONNECTED
                    || wifiData == NetworkInfo.State.CONNECTING) {
                networkType = "WIFI";
            }
        }
        return networkType;
    }
}
